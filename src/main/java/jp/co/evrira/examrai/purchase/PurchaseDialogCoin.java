/*
 * Coin pack dialog. onCreateDialog lays out six pack buttons in a three-by-two table from two
 * parallel arrays, then adds a text showing free and paid coin counts, a legal notice button and a
 * cancel button. onClick turns a button's tag into an action: a pack tag becomes a product ID
 * passed to PurchasePlugin.requestBilling, the legal tag loads a fixed path in the WebView, and
 * cancel does nothing more. Every click then dismisses the dialog. PurchasePlugin reads the coin
 * count back from the end of the product ID to report the yen amount, so the IDs, these arrays and
 * its price table must agree.
 */
package jp.co.evrira.examrai.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.evrira.examrai.util.UtilPlugin;

/**
 * コイン購入確認のダイアログを表すクラス
 * 値段の表示、コインの購入を行う
 */
public class PurchaseDialogCoin extends DialogFragment implements View.OnClickListener {
    /** ダイアログのクラス */
    private AlertDialog dialog;

    /** 親プラグインのオブジェクト */
    private PurchasePlugin parent;
    /** 課金コイン枚数 */
    private int chargeCoin;
    /** 無料コイン枚数 */
    private int freeCoin;
    /** 購入コイン枚数 */
    private int costCoin;

    /**
     * コンストラクター
     * @param parent 親プラグインのオブジェクト
     * @param chargeCoin 課金コイン枚数
     * @param freeCoin 無料コイン枚数
     * @param costCoin 購入コイン枚数
     */
    public PurchaseDialogCoin(PurchasePlugin parent, int chargeCoin, int freeCoin, int costCoin) {
        this.parent = parent;
        this.chargeCoin = chargeCoin;
        this.freeCoin = freeCoin;
        this.costCoin = costCoin;
    }

    /**
     * ダイアログを作成
     * @param savedInstanceState アプリのライフサイクルを経由して復帰したときの状態
     * @return ダイアログのクラス
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // コインの種類の値段の値
        int[] coinList     = new int[]{ 100,  500, 1000, 2000, 4000,  5000};
        // Entry i of coinList matches entry i of this list, e.g. index 2 is 1000 coins for 1200
        // yen. Every price here is 1.2 times its coin count, and both arrays need at least six
        // entries to fill the table below.
        int[] priceListTax = new int[]{ 120,  600, 1200, 2400, 4800,  6000};

        // Vertical container for the table, the description and the two bottom buttons, set as the
        // dialog's custom view.
        LinearLayout linearVertical = new LinearLayout(getActivity());
        linearVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearVertical.setOrientation(LinearLayout.VERTICAL);

        // コインの種類分だけボタンを表示
        TableLayout table = new TableLayout(getActivity());
        table.setGravity(Gravity.CENTER);
        // The index y*2+x walks 0 to 5 row by row: row 0 shows 100 and 500, row 1 shows 1000 and
        // 2000, and row 2 shows 4000 and 5000.
        for (int y = 0; y < 3; y++) {
            TableRow row = new TableRow(getActivity());
            row.setGravity(Gravity.CENTER);
            for (int x = 0; x < 2; x ++) {
                int coin     = coinList[y*2+x];
                int priceTax = priceListTax[y*2+x];

                Button coinButton = new Button(getActivity());
                // The tag is "coin" plus the count, e.g. "coin1000", and onClick compares it
                // exactly. A new count added to coinList without a matching branch there only
                // dismisses the dialog.
                coinButton.setTag("coin" + coin);
                // The label combines both arrays, e.g. "1000コイン 1200円".
                coinButton.setText(coin + "コイン " + priceTax +"円");
                coinButton.setOnClickListener(this);
                row.addView(coinButton);
            }
            table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
        linearVertical.addView(table);

        // 説明文
        TextView description = new TextView(getActivity());
        // Free and paid counts are shown apart here, while the title message below shows only
        // their sum.
        description.setText(
            "所持コイン無料付与分×" + freeCoin + "個\n" +
            "所持コイン有料購入分×" + chargeCoin + "個\n" +
            "有償コインから優先して使われます。"
        );
        linearVertical.addView(description);

        // 法的表記ボタンを表示
        Button legalButton = new Button(getActivity());
        // onClick matches this exact tag to load the legal notice page.
        legalButton.setTag("low");
        legalButton.setText("法的表記");
        legalButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        legalButton.setOnClickListener(this);
        linearVertical.addView(legalButton);

        // キャンセルボタンを表示
        Button cancelButton = new Button(getActivity());
        cancelButton.setTag("cancel");
        cancelButton.setText("キャンセル");
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelButton.setOnClickListener(this);
        linearVertical.addView(cancelButton);

        // ダイアログにセット
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("コイン購入");
        // Same owned total and price as the confirm dialog, e.g. 30 paid plus 10 free against a
        // price of 50 shows 40 owned and 50 as the price.
        builder.setMessage("所持:" + (chargeCoin + freeCoin) + "コイン\n" + "価格:" + costCoin + "コイン\n" +  "コインを購入しますか?");
        builder.setView(linearVertical);
        dialog = builder.create();
        return dialog;
    }

    /**
     * ダイアログのボタンを押したときの処理
     * @param v ダイアログのボタン
     */
    @Override
    public void onClick(View v) {
        // All buttons in this dialog carry string tags, set in onCreateDialog.
        String action = v.getTag().toString();

        // The chain compares tags one by one, and each pack branch passes a product ID ending in
        // the same coin count as its tag, so a tag that matches nothing just falls through to the
        // dismiss.
        if (action.equals("cancel")) {
            // なにもしない
        } else if (action.equals("low")) {
            // 法的表記
            UtilPlugin.loadURL("/shops/low");
        } else if (action.equals ("coin100")) {
            // 100コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_100");
        } else if (action.equals("coin500")) {
            // 500コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_500");
        } else if (action.equals("coin1000")) {
            // 1000コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_1000");
        } else if (action.equals("coin2000")) {
            // 2000コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_2000");
        } else if (action.equals("coin4000")) {
            // 4000コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_4000");
        } else if (action.equals("coin5000")) {
            // 5000コイン
            parent.requestBilling("com.pridalio.examurai.product_coin_5000");
        }

        // Runs after every branch, including after requestBilling starts the store purchase flow.
        dialog.dismiss();
        dialog = null;
    }
}
