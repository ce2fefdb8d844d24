/*
 * Holds one purchase. The raw JSON and the signature are kept unchanged for the server's check,
 * while productId and purchaseToken are read out to give the SKU and the token for consuming.
 */
package jp.co.evrira.examrai.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金サービスが返したトランザクションを表すクラス
 */
public class Purchase {
    /** 購入情報のJSON (サーバーでの検証にそのまま送る) */
    private String originalJson;
    /** 購入情報の署名 */
    private String signature;
    /** コインの種類 */
    private String sku;
    /** 消費に使うトークン */
    private String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        // Parsing comes first, so bad JSON or a missing key throws before any field is set.
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return token;
    }
}
