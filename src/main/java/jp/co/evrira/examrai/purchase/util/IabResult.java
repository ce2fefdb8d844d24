/*
 * Pairs a service response code with a short label. Only code 0 counts as success, and toString
 * joins the two for logs.
 */
package jp.co.evrira.examrai.purchase.util;

/**
 * 課金サービスの応答コードと説明を表すクラス
 */
public class IabResult {
    /** 応答コード (0 が成功) */
    private int response;
    /** 説明 */
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
