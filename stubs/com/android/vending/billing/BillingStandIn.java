/*
 * Stand-in for the Play Store's billing service on the phone. It answers unpaid: it owns no
 * purchases, and its buy intent (a store page for the product) makes no sale by itself, so no bought
 * result comes back from it. consumePurchase consumes only a purchase it owns. Only test code gives
 * it one (own) or delivers a bought result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned, unconsumed purchases by token: {purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** The store now holds this purchase, unconsumed. */
    public synchronized void own(String purchaseJson, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[]{purchaseJson, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent storePage = new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
