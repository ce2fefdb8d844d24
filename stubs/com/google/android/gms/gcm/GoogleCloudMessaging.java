/*
 * Stand-in for Google's push service (GCM). It hands out a registration id for the device, the same
 * one until unregister(), and delivers no messages.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            registrationId = packageName + ":" + UUID.randomUUID();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }

    public void close() {
    }
}
