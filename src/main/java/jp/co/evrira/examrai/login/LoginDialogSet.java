package jp.co.evrira.examrai.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.evrira.examrai.util.UtilPlugin;

public class LoginDialogSet extends DialogFragment implements DialogInterface.OnClickListener {
    private LoginPlugin parent;
    /**
     * Both fields are created in onCreateDialog and read in onClick, so the OK handler needs the
     * dialog to have been built first.
     */
    private EditText uidEditText;
    private EditText passEditText;


    public LoginDialogSet(LoginPlugin parent) {
        this.parent  = parent;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // カスタムビューオブジェクトインスタンス生成
        TextView uidTextView = new TextView(getActivity());
        uidTextView.setText("user");
        uidEditText = new EditText(getActivity());

        TextView passTextView = new TextView(getActivity());
        passTextView.setText("pass");
        passEditText = new EditText(getActivity());

        // テーブル行生成
        TableRow uidTableRow = new TableRow(getActivity());
        uidTableRow.addView(uidTextView);
        uidTableRow.addView(uidEditText);
        // テーブル行生成
        TableRow passTableRow = new TableRow(getActivity());
        passTableRow.addView(passTextView);
        passTableRow.addView(passEditText);

        // テーブル生成
        TableLayout tableLayout = new TableLayout(getActivity());
        // テーブル行追加
        tableLayout.addView(uidTableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // テーブル行追加
        tableLayout.addView(passTableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        // Column 1 holds the edit fields, so stretching it lets them take the leftover width while
        // the "user" and "pass" labels keep their natural width.
        tableLayout.setColumnStretchable(1,true);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // ビューオブジェクト追加
        layout.addView(tableLayout);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("機種移行コード入力");
        builder.setMessage("コード入力して下さい");
        builder.setView(layout);
        builder.setPositiveButton("OK", this);
        builder.setNegativeButton("キャンセル", this);
        return builder.create();
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only BUTTON_POSITIVE is handled; the "キャンセル" button reaches no case, and AlertDialog
        // closes itself on either button.
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                String uid = uidEditText.getText().toString();
                String pass = passEditText.getText().toString();

                // An empty field skips the server and shows the failure dialog, as if the server
                // had rejected the code.
                if (uid.equals("")||pass.equals("")) {
                    UtilPlugin.loadURL("native-command://model-change-set-failer");
                }
                else{
                    // Both values are non-null here, so loginConnection takes its three-field
                    // branch, whose result URLs are the model-change-set success and failure
                    // commands.
                    parent.loginConnection(uid,pass);
                }
                break;
        }
    }
}
