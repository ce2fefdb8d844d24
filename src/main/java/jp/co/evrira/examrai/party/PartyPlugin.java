/*
 * Starts the tracking library once per process and reports completed coin payments to it.
 * pluginInitialize runs the start call, and PurchasePlugin calls the static payment method after a
 * successful purchase.
 */
package jp.co.evrira.examrai.party;

import it.partytrack.sdk.Track;

import org.apache.cordova.CordovaPlugin;

/**
 * 外部統計ライブラリのパーティトラックとの連動を行うクラス
 */
public class PartyPlugin extends CordovaPlugin {
    /** トラッキング開始のフラグ */
    private static boolean isInit = false;

    /**
     * プラグインを初期化し、パーティトラックのトラッキングを開始
     */
    @Override
    protected void pluginInitialize() {
        // isInit is static, so a second plugin instance in the same process skips Track.start
        // instead of starting tracking again.
        if (!isInit) {
            isInit = true;
            Track.start(cordova.getActivity(), 0, "YOUR_PARTYTRACK_APP_KEY");
        }
    }

    /**
     * URLの読み込みを横取りしない
     */
    @Override
    public boolean onOverrideUrlLoading(String URLString) {
        return false;
    }

    /**
     * 支払い計測を行う
     * @param sku コインの種類
     * @param val 課金額
     */
    public static void payment(String sku, int val) {
        Track.payment(sku, val, "JPY", 1);
    }
}
