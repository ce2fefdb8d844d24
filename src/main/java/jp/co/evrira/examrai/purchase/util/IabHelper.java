/*
 * Wraps the Play in-app billing service. startSetup binds to it and stores the bound interface in
 * service, which every later call reads, so setup must succeed before any query, purchase or
 * consume. Queries and consumes take a snapshot of service, make the remote call on a new thread
 * and post the listener back through handler. A purchase comes in two parts: launchPurchaseFlow
 * stores the request code and listener, and the activity must pass its result to
 * handleActivityResult to finish it. dispose unbinds and forgets both the service and any pending
 * purchase.
 */
package jp.co.evrira.examrai.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/**
 * Google Playの課金サービス (In-app Billing API version 3) とのやり取りを行うクラス
 * サービスへの接続、未消費のトランザクションの取得、購入、消費を行う
 * リスナーはすべてUIスレッドで呼ばれる
 */
public class IabHelper {
    /**
     * The service's own codes are passed through as they come. The helper itself reports 1 for a
     * non-OK activity result carrying no error code, 3 when no service is bound, and 6 when a call
     * or parse throws.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context context;
    /**
     * Bound to the main looper so that listeners reached from worker threads, or after a failed
     * bind, run on the UI thread. onServiceConnected already runs there, so it calls its listener
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /** 接続済みの課金サービス (未接続なら null) */
    private IInAppBillingService service;
    /**
     * Kept so dispose can unbind. It is null when the bind failed or after dispose, so a second
     * dispose skips the unbind.
     */
    private ServiceConnection connection;

    /** 購入中のリクエストコードとリスナー */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * コンストラクター
     * @param context コンテキスト
     * @param publicKey 公開鍵 (署名の検証はサーバーで行うため使わない)
     */
    public IabHelper(Context context, String publicKey) {
        // The application context is held, not the caller's context, so the helper never keeps an
        // activity alive. publicKey is not stored.
        this.context = context.getApplicationContext();
    }

    /**
     * 課金サービスに接続し、課金が使えるかを確認する
     * @param listener 結果を受け取るリスナー
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service");
                } else {
                    try {
                        // The code returned by isBillingSupported is used as it is, so 0 means
                        // in-app billing with API 3 is available.
                        result = new IabResult(service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP), "setup");
                    } catch (Exception e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "setup " + e);
                    }
                }
                if (result.isFailure()) {
                    // A failed setup drops the interface, so later calls hit a null service and
                    // report error 6 through their catch blocks.
                    service = null;
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires on newer
        // Android versions.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            // Posted rather than called at once, so the failure reaches the listener on the UI
            // thread after startSetup has returned, as the success path does.
            handler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service"));
                }
            });
        }
    }

    /**
     * 未消費のトランザクションを別スレッドで取得する
     * @param listener 結果を受け取るリスナー
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The snapshot means a dispose or disconnect during the query does not change the
        // interface this thread uses. A null snapshot makes getPurchases throw, which is reported
        // as 6.
        final IInAppBillingService current = service;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle bundle = current.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    result = new IabResult(bundle.getInt("RESPONSE_CODE"), "getPurchases");
                    if (result.isSuccess()) {
                        List<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signatures are paired by index. A missing list, a shorter
                        // signature list or unparseable JSON throws and gives 6, while the
                        // inventory keeps any purchases added before the failure.
                        for (int i = 0; i < dataList.size(); i++) {
                            inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                        }
                    }
                } catch (Exception e) {
                    // 未接続 (current が null) の場合もここで失敗を返す
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "getPurchases " + e);
                }
                final IabResult inner_result = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(inner_result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * 購入画面を開く。結果は handleActivityResult で受け取る
     * @param activity 購入画面を開くアクティビティ
     * @param sku コインの種類
     * @param requestCode リクエストコード
     * @param listener 結果を受け取るリスナー
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            Bundle bundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            result = new IabResult(bundle.getInt("RESPONSE_CODE"), "getBuyIntent");
            if (result.isSuccess()) {
                PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored only once a buy intent exists, so a
                // failed getBuyIntent leaves no pending purchase.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            // 未接続 (service が null) の場合もここで失敗を返す
            purchaseListener = null;
            // If startIntentSenderForResult throws after the listener was stored, clearing it
            // makes handleActivityResult ignore a stray result with the same code.
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "getBuyIntent " + e);
        }
        // Failures reach the listener synchronously, on the caller's thread, with a null purchase.
        // On success the listener is called later, from handleActivityResult.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * 購入画面の結果を処理する
     * @return 購入画面の結果であれば true
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The result counts as this purchase's only when it carries the code given to
        // launchPurchaseFlow (10000 in the purchase tests) and a listener is pending. Otherwise
        // false lets other handlers take it.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the call, so the same result cannot complete the purchase twice and the
        // listener can start a new flow.
        purchaseListener = null;

        // No data gives 6, and data without RESPONSE_CODE counts as 0. For example, a cancelled
        // screen that returns null data ends as 6, not 1, because the next check only changes a 0.
        int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Bad JSON, or a missing productId or purchaseToken, turns the result into 6 with
                // a null purchase.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (Exception e) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "purchase"), purchase);
        return true;
    }

    /**
     * トランザクションを別スレッドで消費する
     * @param purchase トランザクション
     * @param listener 結果を受け取るリスナー
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService current = service;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The value returned by consumePurchase is the response code. A null snapshot
                    // throws and becomes 6.
                    result = new IabResult(current.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()), "consume");
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "consume " + e);
                }
                final IabResult inner_result = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, inner_result);
                    }
                });
            }
        }).start();
    }

    /**
     * 課金サービスから切断する
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        // Cleared even when no unbind was needed, so later calls fail with 6 and a late purchase
        // result is ignored.
        service = null;
        purchaseListener = null;
    }
}
