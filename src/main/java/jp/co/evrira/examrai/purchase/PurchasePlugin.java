package jp.co.evrira.examrai.purchase;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

import jp.co.evrira.examrai.party.PartyPlugin;
import jp.co.evrira.examrai.purchase.util.IabHelper;
import jp.co.evrira.examrai.purchase.util.IabResult;
import jp.co.evrira.examrai.purchase.util.Inventory;
import jp.co.evrira.examrai.purchase.util.Purchase;
import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

/**
 * 課金を行うクラス
 */
public class PurchasePlugin extends CordovaPlugin {
    /** 自分のオブジェクト */
    private PurchasePlugin self;
    /** iabライブラリ内のクラス */
    private IabHelper helper;

    /** 課金コイン枚数 */
    private int chargeCoin;
    /** 無料コイン枚数 */
    private int freeCoin;
    /** 購入コイン枚数 */
    private int costCoin;
    /** 購入APIのURL */
    private String paymentAction;

    /**
     * プラグインを初期化し、課金のための設定を行う
     */
    @Override
    protected void pluginInitialize() {
        // Setup is asynchronous, so a purchase can only start once billingInit has created helper;
        // requestBilling does nothing while it is still null.
        billingInit();
    }

    /**
     * Webviewのリクエストを受けて処理を行う
     * @param URLString リクエストURL
     * @return Cordovaのレスポンス
     */
    @Override
    public boolean onOverrideUrlLoading(String URLString) {
        String protocol = "native-command://";

        // Any other URL returns false at the end and is left to the WebView.
        if (URLString.startsWith(protocol)) {
            String[] commandList = URLString.substring(protocol.length()).split("/", 0);
            String commandName = commandList[0];
            if (commandName.equals("payment_ask")) {
                String controllerName = commandList[1];
                String paymentInfoId = commandList[2];
                String token = commandList[3];
                // Fewer than eight segments throws ArrayIndexOutOfBoundsException, and a
                // non-numeric count throws NumberFormatException, before any dialog is shown.
                chargeCoin = Integer.parseInt(commandList[4]);
                freeCoin = Integer.parseInt(commandList[5]);
                costCoin = Integer.parseInt(commandList[6]);
                String direct_use = commandList[7];

                String tokenElementName;
                // The controller chooses both the form field that receives the token and the
                // endpoint later loaded by PurchaseDialogAsk, e.g. Cards with id 12 and direct_use
                // 1 gives "/cards/payment_fin/12/1".
                if (controllerName.equals("Cards")) {
                    // 問題のAPI
                    tokenElementName = "data[Card][lot_fin]";
                    paymentAction = "/cards/payment_fin/" + paymentInfoId + "/" +  direct_use;
                } else if (controllerName.equals("Shops")) {
                    // アイテムのAPI
                    tokenElementName = "data[Shop][buy_conf]";
                    paymentAction = "/shops/payment_fin/" + paymentInfoId + "/" +  direct_use;
                } else {
                    // An unknown controller is still reported as handled, so the native-command
                    // URL is not loaded, but no dialog opens.
                    return true;
                }

                // トークンをWebView内のフォームにセット
                String jsLine1 = "var els = document.getElementsByName('" + tokenElementName +"');";
                // JSONObject.quote turns the token into a quoted and escaped JavaScript string
                // literal, so quotes in the token cannot end the script.
                String jsLine2 = "for(var i = 0; i < els.length; i++){els.item(i).value = " + JSONObject.quote(token) + ";}";
                String jsString = "{" + jsLine1 + jsLine2 + "}";

                // evaluateJavascript exists only from KitKat onwards; older WebViews run the same
                // script through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsString, null);
                } else {
                    webView.loadUrl("javascript:" + jsString);
                }

                // Example: 30 paid plus 10 free gives 40, which is less than a cost of 50, so the
                // coin dialog opens. An owned total exactly equal to the cost opens the confirm
                // dialog.
                if (chargeCoin + freeCoin >= costCoin) {
                    // コインを所持していたら
                    showDialogAsk();
                } else {
                    // コインを所持していなければ。
                    showDialogCoin();
                }

                // Returning true tells Cordova the URL was handled, so the WebView does not try to
                // navigate to it.
                return true;
            } else if (commandName.equals("payment_test")) {
            }
        }

        return false;
    }

    /**
     * 購入確認ダイアログを表示
     */
    public void showDialogAsk() {
        // The dialog receives the field values as they are right now, so they must have been set
        // by a payment_ask URL first.
        new PurchaseDialogAsk(this, paymentAction, chargeCoin, freeCoin, costCoin)
            .show(cordova.getActivity().getFragmentManager(), "dialog");
    }

    /**
     * コイン購入ダイアログを表示
     */
    public void showDialogCoin() {
        new PurchaseDialogCoin(this, chargeCoin, freeCoin, costCoin)
            .show(cordova.getActivity().getFragmentManager(), "dialog");
    }

    /**
     * 課金のための設定を行う
     */
    private void billingInit() {
        // The listeners and callbacks below reach the plugin through self, so it has to be set
        // before any of them can run.
        self = this;
        // Guards against creating a second helper; once onDestroy clears helper, a later call
        // would create a new one.
        if (helper == null) {
            // 公開鍵の取得
            String rsa_key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            // 初期化
            self.helper = new IabHelper(self.cordova.getActivity(), rsa_key);
            // Setup finishes asynchronously. Only a successful result goes on to query the
            // inventory; a failure is only logged.
            self.helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               // 初期化が失敗した場合
                                               Log.e("purchasePlugin", "purchase init error " + result);
                                           } else {
                                               // onDestroy may have disposed and cleared helper
                                               // before this callback arrives.
                                               if (self.helper != null) {
                                                   // 未消費のトランザクションはあるか?
                                                   self.helper.queryInventoryAsync(self.gotInventoryListener);
                                               }
                                           }
                                       }
                                   }
            );
        }
    }

    /** 未消費のトランザクションの確認のリスナー */
    private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after startSetup succeeds; the null check covers a helper disposed in the meantime.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (self.helper == null)
                return;

            if (result.isFailure()) {
                // 失敗した場合
                Log.e("purchasePlugin", "purchase gotInventory error " + result);
            } else {
                // 成功した場合
                List<Purchase> purchaseList = inventory.getAllPurchases();
                // Each owned purchase is sent to the server again, so one that was never consumed
                // in an earlier session is checked and can be consumed now.
                for (Purchase purchase: purchaseList) {
                    self.calcPurchase(purchase);
                }
            }
        }
    };

    /**
     * コインの購入処理を行う
     * @param productID コインの種類
     */
    public void requestBilling(String productID) {
        // No purchase starts until billing setup has created helper.
        if (self.helper != null) {
            // Registers this plugin for the activity result, so the store's reply reaches
            // onActivityResult and from there the helper.
            self.cordova.setActivityResultCallback(self);

            // 購入メソッドを呼び、購入リスナーをセット
            self.helper.launchPurchaseFlow(
                self.cordova.getActivity(),
                productID,
                10000,
                self.purchaseFinishedListener
            );
        }
    }

    /** 購入終了時のリスナー */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            // Receives the purchase result passed on by helper.handleActivityResult in
            // onActivityResult.
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (self.helper == null)
                    return ;

                if (result.isFailure()) {
                    // 失敗した場合
                    Log.e("purchasePlugin", "purchase purchaseFinished error " + result);
                } else{
                    // 成功した場合
                    String prefix = "com.pridalio.examurai.product_coin_";
                    String productId = purchase.getSku();
                    // The count is read from the SKU after the fixed prefix, e.g. "..._coin_1000"
                    // gives 1000. A SKU without a numeric suffix after the prefix throws
                    // NumberFormatException here.
                    int coinCount = Integer.parseInt(productId.substring(prefix.length()));

                    // These yen amounts repeat the price list in PurchaseDialogCoin. Any other
                    // count sends nothing to PartyPlugin, but the purchase is still verified
                    // below.
                    if (coinCount == 100) {
                        // 100コイン
                        PartyPlugin.payment(productId, 120);
                    } else if (coinCount == 500) {
                        // 500コイン
                        PartyPlugin.payment(productId, 600);
                    } else if (coinCount == 1000) {
                        // 1000コイン
                        PartyPlugin.payment(productId, 1200);
                    } else if (coinCount == 2000) {
                        // 2000コイン
                        PartyPlugin.payment(productId, 2400);
                    } else if (coinCount == 4000) {
                        // 4000コイン
                        PartyPlugin.payment(productId, 4800);
                    } else if (coinCount == 5000){
                        // 5000コイン
                        PartyPlugin.payment(productId, 6000);
                    }

                    // Reporting to PartyPlugin happens before server verification and whatever the
                    // server answers.
                    self.calcPurchase(purchase);
                }
            }
        };

    /**
     * 購入情報をAPIで検証を行う
     * @param purchase トランザクション
     */
    private void calcPurchase(Purchase purchase) {
        // The uid is the value stored under "key_login_uid" and is sent to the server with the
        // purchase.
        String uid = UtilPlugin.getItem("key_login_uid");
        // The signature's '+' and '/' become '-' and '_', the URL-safe Base64 characters, because
        // in a form body a raw '+' would be read as a space.
        final String body = "platform=google&uid=" + uid + "&signed_data=" + purchase.getOriginalJson() + "&signature=" + purchase.getSignature().replace('+', '-').replace('/', '_');
        UtilPlugin.httpRequest("/callbacks/payment_native", body, new UtilPlugin.httpRequestCallback() {
            public void run(String buff) {
                try {
                    // A null response does nothing, so the purchase stays unconsumed and is sent
                    // again by the next inventory query.
                    if (buff != null) {
                        JSONObject json     = new JSONObject(buff);
                        String     result   = json.getString("result");
                        // getString throws JSONException when a key is missing, and the catch
                        // below only prints the stack trace.
                        String     consume  = json.getString("consume");
                        // 検証結果は現在使用していない
                        if (result.equals("OK")) {
                        } else if (result.equals("NG")) {
                        }

                        // Only the consume flag decides consumption, e.g. result "NG" with consume
                        // "OK" still consumes the purchase.
                        if (consume.equals("OK")) {
                            // consumeAsync is posted to the activity's UI thread instead of being
                            // called directly from the HTTP callback.
                            self.cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // コインの消費
                                    self.helper.consumeAsync(purchase, self.consumeFinishedListener);
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** コイン消費終了時のリスナー */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Consumption failures are only logged, so the purchase stays owned and goes through
        // calcPurchase again after the next inventory query.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (self.helper == null)
                return;

            if (result.isSuccess()) {
            }else{
                // 失敗した場合
                Log.e("purchasePlugin", "purchase consumeFinished error " + result);
            }
        }
    };

    /**
     * コイン購入終了時に呼ばれるメソッド
     * @param requestCode Cordovaリクエストコード
     * @param resultCode 結果コード
     * @param data 戻りデータ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a helper the result is dropped, and the base class does not get it either.
        if (self.helper != null) {
            // handleActivityResult returns false for requests it did not start; those go to the
            // Cordova default handling.
            if (!self.helper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * コンテキスト破棄時
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing helper makes every pending listener return early instead of using a disposed
        // helper.
        if (self.helper != null) {
            self.helper.dispose();
            self.helper = null;
        }
    }
}
