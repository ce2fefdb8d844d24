/*
 * Review-request dialog that MenuPlugin opens. It has three stacked buttons: review now, review
 * later, and no review. Only the first does anything beyond closing: it opens the Play Store page
 * for this app's package through the plugin's activity. Each button dismisses the dialog.
 */
package jp.co.evrira.examrai.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MenuDialogReview extends DialogFragment implements View.OnClickListener{
    private MenuPlugin parent;
    /**
     * Kept so onClick can dismiss the dialog, which needs onCreateDialog to have run first.
     */
    private AlertDialog dialog;

    public MenuDialogReview(MenuPlugin parent){
        this.parent = parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);


        Button reviewButton = new Button(getActivity());
        reviewButton.setTag("reviewButtonTag");
        reviewButton.setText("レビューする");
        reviewButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        reviewButton.setOnClickListener(this);
        layout.addView(reviewButton);


        Button cancelButton = new Button(getActivity());
        cancelButton.setTag("cancelButtonTag");
        cancelButton.setText("あとでレビューする");
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        cancelButton.setOnClickListener(this);
        layout.addView(cancelButton);


        Button closeButton = new Button(getActivity());
        closeButton.setTag("closeButtonTag");
        closeButton.setText("レビューしない");
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("レビューをしていただけませんか？");
        builder.setMessage("このアプリを気に入っていただけたら是非レビューをお願いいたします。励みになります。");
        builder.setView(layout);
        dialog = builder.create();
        // A tap outside does not close it, so the choice comes from a button, although the back
        // key can still cancel under DialogFragment defaults.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals("reviewButtonTag")) {
            // ストア開く
            String packageName = parent.cordova.getActivity().getPackageName();
            Intent intent =
                new Intent( Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="+packageName ));
            parent.cordova.getActivity().startActivity(intent);
        }
        else if (tag.equals("cancelButtonTag")) {
        }
        else if (tag.equals("closeButtonTag")) {
        }


        // Runs for all three tags after any store intent has been started.
        dialog.dismiss();
        dialog = null;
    }
}
