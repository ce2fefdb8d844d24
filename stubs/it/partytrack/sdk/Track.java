/*
 * Stand-in for the install-tracking SDK (an ad-tracking service that can't be had here). It sends
 * nothing anywhere: it logs each call with its values, so a run shows what was tracked.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    private static final String TAG = "Track";

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + context.getPackageName() + " " + appId + " " + appKey);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
    }
}
