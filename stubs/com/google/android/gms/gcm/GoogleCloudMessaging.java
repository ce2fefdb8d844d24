/*
 * Stand-in for Google's push service (GCM). It hands out a registration id for the device, the same
 * one until unregister(), fails as GCM does when the device has no network, and delivers no messages.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final Context context;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (registrationId == null) {
            registrationId = context.getPackageName() + ":" + UUID.randomUUID();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }

    public void close() {
    }
}
