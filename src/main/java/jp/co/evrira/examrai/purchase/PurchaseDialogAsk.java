/*
 * Confirmation dialog shown when the coins the user owns cover the price. onCreateDialog builds
 * the owned total and the price into the message and stacks three buttons whose string tags drive
 * onClick. "1" loads the stored payment URL in the WebView, "2" asks the parent plugin to open the
 * coin purchase dialog, and "3" does nothing further. The dialog is dismissed after every click.
 * All values arrive through the constructor from PurchasePlugin, which builds a new instance for
 * each request.
 */
package jp.co.evrira.examrai.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.evrira.examrai.util.UtilPlugin;

/**
 * 問題を購入するときに表示する確認ダイアログを表すクラス
 * コイン数の確認、購入ボタンの表示を行う
 */
public class PurchaseDialogAsk extends DialogFragment implements View.OnClickListener {
    /** ダイアログのクラス */
    private AlertDialog dialog;

    /** 親プラグインのオブジェクト */
    private PurchasePlugin parent;
    /** 購入APIのURL */
    private String paymentAction;
    /** 課金コイン枚数 */
    private int chargeCoin;
    /** 無料コイン枚数 */
    private int freeCoin;
    /** 購入コイン枚数 */
    private int costCoin;

    /**
     * コンストラクター
     * @param parent 親プラグインのオブジェクト
     * @param paymentAction 購入APIのURL
     * @param chargeCoin 課金コイン枚数
     * @param freeCoin 無料コイン枚数
     * @param costCoin 購入コイン枚数
     */
    public PurchaseDialogAsk(PurchasePlugin parent, String paymentAction, int chargeCoin, int freeCoin, int costCoin) {
        // Values are copied as given, and nothing here checks that chargeCoin + freeCoin covers
        // costCoin; PurchasePlugin makes that choice before creating this dialog.
        this.parent = parent;
        this.paymentAction = paymentAction;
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
        // Vertical container that becomes the dialog's custom view, so the three buttons appear
        // below the message, one per row at full width.
        LinearLayout linearVertical = new LinearLayout(getActivity());
        linearVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearVertical.setOrientation(LinearLayout.VERTICAL);

        // 購入ボタンを表示
        Button payButton = new Button(getActivity());
        // onClick matches this tag, not the button text, so the label can change freely but the
        // tag must stay in step with the "1" branch.
        payButton.setTag("1");
        payButton.setText("購入する");
        payButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        payButton.setOnClickListener(this);
        linearVertical.addView(payButton);

        // コイン購入ボタンを表示
        Button coinButton = new Button(getActivity());
        // Tag "2" routes to parent.showDialogCoin, which lets a user who owns enough coins still
        // buy more.
        coinButton.setTag("2");
        coinButton.setText("コインを購入する");
        coinButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        coinButton.setOnClickListener(this);
        linearVertical.addView(coinButton);

        // キャンセルボタンを表示
        Button cancelButton = new Button(getActivity());
        // No branch in onClick matches "3", so cancel only reaches the shared dismiss.
        cancelButton.setTag("3");
        cancelButton.setText("キャンセル");
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelButton.setOnClickListener(this);
        linearVertical.addView(cancelButton);

        // ダイアログにセット
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("購入確認");
        // The owned total adds paid and free coins, e.g. chargeCoin 30 and freeCoin 20 with
        // costCoin 40 give "所持:50コイン" and "価格:40コイン".
        builder.setMessage("所持:" + (chargeCoin + freeCoin) + "コイン\n" + "価格:" + costCoin + "コイン\n" + "アイテムを購入しますか?");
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
        // Every button gets a tag in onCreateDialog, so getTag is not null for clicks coming from
        // this dialog.
        String action = v.getTag().toString();

        // For "2" the coin dialog is shown before this one is dismissed below; both fragments use
        // the tag "dialog".
        if (action.equals("1")) {
            // 購入するを押した場合
            UtilPlugin.loadURL(paymentAction);
        } else if (action.equals("2")) {
            // コイン購入の場合
            parent.showDialogCoin();
        }

        // Runs for all three buttons, and dialog is cleared afterwards so this fragment keeps no
        // reference to the closed dialog.
        dialog.dismiss();
        dialog = null;
    }
}
