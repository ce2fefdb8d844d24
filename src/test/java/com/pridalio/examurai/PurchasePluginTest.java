/*
 * Tests coin purchases through the purchase plugin. payment_ask links open the buy or coin
 * dialogs, and coin buttons run IabHelper's flow against the billing service bound in the fixture.
 * The store's answer is handed to onActivityResult by the test, and success shows as the purchase
 * leaving the service's unconsumed list after the server call.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class PurchasePluginTest extends AppTest {
    private static final String SKU = "com.pridalio.examurai.product_coin_500";

    private boolean owned() throws Exception {
        // True while the service still lists a purchase as unconsumed.
        return !billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    /**
     * Builds purchase JSON holding just the two keys that Purchase reads.
     */
    private String purchaseJson(String token) {
        return "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /** The store's answer to a bought purchase: test code only, since the stand-in sells nothing. */
    private void buy(String token) throws Exception {
        billing.own(purchaseJson(token), "c2ln+/");
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson(token)).putExtra("INAPP_DATA_SIGNATURE", "c2ln+/");
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_OK, bought);
        idle();
    }

    private AlertDialog coinDialog() {
        navigate("native-command://payment_ask/Cards/42/tok/10/0/50/0");
        return dialog();
    }

    @Test
    public void enoughCoinsAskBeforeBuyingWithTheTokenInTheForm() {
        assertTrue(navigate("native-command://payment_ask/Cards/42/to\"ken/30/20/50/1"));
        // The token is written into the form as a JavaScript string literal, so its quote arrives
        // escaped.
        assertEquals("{var els = document.getElementsByName('data[Card][lot_fin]');"
                + "for(var i = 0; i < els.length; i++){els.item(i).value = \"to\\\"ken\";}}",
                shadowOf(webView).getLastEvaluatedJavascript());
        AlertDialog ask = dialog();
        assertEquals("所持:50コイン\n価格:50コイン\nアイテムを購入しますか?", shadowOf(ask).getMessage().toString());

        tap(ask, "1");
        // Button 1 confirms the purchase and loads the card payment page for id 42.
        assertEquals(page("/cards/payment_fin/42/1"), loaded());
    }

    @Test
    public void shopAskOpensTheCoinDialogAndTooFewCoinsGoStraightThere() {
        navigate("native-command://payment_ask/Shops/7/tok/100/0/50/0");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("data[Shop][buy_conf]"));
        tap(dialog(), "2");
        assertEquals("コイン購入", title(dialog()));
        dialog().dismiss();

        // These numbers go straight to the coin dialog without the confirmation.
        assertEquals("コイン購入", title(coinDialog()));
    }

    @Test
    public void anotherControllerIsHandledWithoutADialog() {
        assertTrue(navigate("native-command://payment_ask/Quests/1/tok/100/0/50/0"));
        assertNull(dialog());
        // An unknown controller is still intercepted, but it runs no script and shows no dialog.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aBoughtCoinIsTrackedVerifiedAndConsumed() throws Exception {
        signUp();
        tap(coinDialog(), "coin500");
        ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10000, flow.requestCode);
        flow.send();
        // Sending the captured intent sender starts an activity carrying the chosen SKU.
        assertEquals(SKU, shadowOf(app).getNextStartedActivity().getStringExtra("sku"));

        buy("token-1");
        waitFor(() -> !owned());
        assertEquals("/callbacks/payment_native platform=google&uid=" + UtilPlugin.getItem("key_login_uid")
                + "&signed_data=" + purchaseJson("token-1") + "&signature=c2ln-_", server.calls.get(1));
        assertEquals("payment " + SKU + " 600.0 JPY 1", ShadowLog.getLogsForTag("Track").get(1).msg);
    }

    @Test
    public void aCancelledPurchaseSendsNothing() {
        tap(coinDialog(), "coin500");
        // A cancelled screen with null data ends the purchase as a failure, so nothing reaches the
        // server.
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void aPurchaseTheServerRefusesStaysUnconsumed() throws Exception {
        tap(coinDialog(), "coin500");
        buy("token-2");
        waitFor(() -> server.calls.size() == 1);
        // The pause and idle give a consume time to finish, had one started, before checking the
        // purchase is still owned.
        Thread.sleep(200);
        idle();
        assertTrue(owned());
    }

    @Test
    public void withoutTheStoreACoinButtonStartsNothing() {
        // Binding is refused, so setup fails after relaunch and a coin button launches no purchase
        // flow.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        relaunch();
        tap(coinDialog(), "coin500");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void legalNoticeLoadsItsPage() {
        tap(coinDialog(), "low");
        assertEquals(page("/shops/low"), loaded());
    }

    @Test
    public void anUnconsumedPurchaseIsSentAndConsumedAtStart() throws Exception {
        signUp();
        // The purchase is owned before relaunch, so the query at start finds it, sends it and
        // consumes it.
        billing.own(purchaseJson("token-3"), "c2ln");
        relaunch();
        waitFor(() -> !owned());
        assertTrue(server.calls.get(1).startsWith("/callbacks/payment_native platform=google"));
    }
}
