/*
 * Checks push registration as the app's main page drives it: the first visit to the main page
 * after sign-up stores a device token under key_push_token and posts it to the server's push_token
 * callback, while a failed registration or missing Play services leaves both the store and the
 * server untouched, and resuming the activity clears shown notifications.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.junit.Test;

public class PushPluginTest extends AppTest {
    @Test
    public void firstMainPageRegistersTheDeviceForPush() throws Exception {
        signUp();
        navigate(page("/customers/main"));
        waitFor(() -> UtilPlugin.getItem("key_push_token") != null);

        String token = UtilPlugin.getItem("key_push_token");
        assertTrue(token.length() > 0);
        // Index 1 is the post that follows the one call made during sign-up.
        assertEquals("/callbacks/push_token platform=android&uid=" + UtilPlugin.getItem("key_login_uid")
                + "&active_flag=1&device_token=" + token, server.calls.get(1));
    }

    @Test
    public void aFailedRegistrationSendsAndStoresNothing() throws Exception {
        signUp();
        navigate(page("/customers/main"));
        waitFor(() -> UtilPlugin.getItem("key_push_token") != null);
        String token = UtilPlugin.getItem("key_push_token");

        newProcess();
        relaunch();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        navigate(page("/customers/main"));
        // Nothing signals a failure, so background work gets about 500 ms of sleeps and idles to
        // act before the checks.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
        // Two is the sign-up call plus the first push_token post; the offline visit must add none.
        assertEquals(2, server.calls.size());
        assertEquals(token, UtilPlugin.getItem("key_push_token"));
    }

    @Test
    public void withoutPlayServicesAsksToInstallThemAndDoesNotRegister() throws Exception {
        signUp();
        // Without this package the availability check answers SERVICE_MISSING, which counts as
        // recoverable and brings up the install dialog.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        newProcess();
        relaunch();
        assertTrue(title(dialog()).startsWith("Google Play"));

        navigate(page("/customers/main"));
        Thread.sleep(200);
        idle();
        // Only the sign-up call reaches the server.
        assertEquals(1, server.calls.size());
    }

    @Test
    public void resumingClearsTheNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }
}
