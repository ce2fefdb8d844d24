/*
 * Collects the purchases that a query parsed, in the service's order. getAllPurchases returns the
 * list itself.
 */
package jp.co.evrira.examrai.purchase.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 未消費のトランザクションの一覧を表すクラス
 */
public class Inventory {
    private List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
