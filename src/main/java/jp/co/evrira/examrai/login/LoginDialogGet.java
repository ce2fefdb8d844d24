/*
 * Shows the saved device-migration uid and pass in a dialog message, above two stacked buttons.
 * The first button opens LoginDialogSet, with the same LoginPlugin parent, so a code can be
 * entered instead. Both buttons close this dialog. LoginPlugin opens it only when both stored
 * values are non-null.
 */
package jp.co.evrira.examrai.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class LoginDialogGet extends DialogFragment implements View.OnClickListener{
    private LoginPlugin parent;
    private AlertDialog dialog;
    private String uid;
    private String pass;


    public LoginDialogGet(LoginPlugin parent,String uid, String pass) {
        this.parent  = parent;
        this.uid = uid;
        this.pass = pass;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);


        Button button = new Button(getActivity());
        // The tags "1" and "2" are what onClick matches on, so a tag changed here must also change
        // there.
        button.setTag("1");
        button.setText("機種移行コードを入力する");
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(this);
        layout.addView(button);


        button = new Button(getActivity());
        button.setTag("2");
        button.setText("閉じる");
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(this);
        layout.addView(button);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("機種移行コード表示");
        builder.setMessage("[id]: "+uid+"\n[pass]: "+pass);
        builder.setView(layout);
        // The dialog is kept in a field so that onClick can dismiss it, which means onClick relies
        // on onCreateDialog having run first.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        String tag = view.getTag().toString();
        // The entry dialog is shown before this one is dismissed, so the entry dialog opens on top
        // and stays after this dialog closes.
        if (tag.equals("1")){
            new LoginDialogSet(parent).show(getActivity().getFragmentManager(), "dialog");
        }
        else if (tag.equals("2")){
        }

        // Reached for both tags: the close button does nothing beyond this dismissal.
        dialog.dismiss();
        dialog = null;
    }
}
