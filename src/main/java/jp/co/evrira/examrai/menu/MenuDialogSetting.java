package jp.co.evrira.examrai.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.evrira.examrai.push.PushPlugin;
import jp.co.evrira.examrai.util.UtilPlugin;

public class MenuDialogSetting extends DialogFragment implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
    private MenuPlugin parent;
    private AlertDialog dialog;
    /**
     * Starts from PushPlugin.checkActive each time the dialog is built and then follows the
     * toggle; it matters only when it is applied on exit.
     */
    private boolean isPush;
    private String uid;
    private String pass;

    public MenuDialogSetting(MenuPlugin parent){
        this.parent = parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);


        //プッシュ通知
        isPush = PushPlugin.checkActive();
        TextView pushText = new TextView(getActivity());
        pushText.setText("push通知設定");

        ToggleButton pushSwitch = new ToggleButton(getActivity());
        pushSwitch.setTextOff("push通知 Off");
        pushSwitch.setTextOn("push通知 On");
        pushSwitch.setTag("pushSwitchTag");
        // The toggle is checked before the listener is attached, so setting its initial state does
        // not reach onCheckedChanged.
        pushSwitch.setChecked(isPush);

        pushSwitch.setOnCheckedChangeListener(this);


        TableRow pushTableRow = new TableRow(getActivity());
        pushTableRow.addView(pushText);
        pushTableRow.addView(pushSwitch);


        TableLayout tableLayout = new TableLayout(getActivity());
        tableLayout.addView(pushTableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // Stretching column 0 widens the label, which pushes the toggle to the right edge.
        tableLayout.setColumnStretchable(0,true);

        layout.addView(tableLayout);


        Button deviceButton = new Button(getActivity());
        deviceButton.setTag("deviceButtonTag");
        deviceButton.setText("機種移行コードを確認する");
        deviceButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        deviceButton.setOnClickListener(this);
        layout.addView(deviceButton);


        Button closeButton = new Button(getActivity());
        closeButton.setTag("closeButtonTag");
        closeButton.setText("閉じる");
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("メニュー");
        builder.setView(layout);
        dialog = builder.create();
        // Touching outside does not close it, so leaving goes through onClick, or onCancel for the
        // back key, and both apply the push setting.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onCheckedChanged(CompoundButton toggleButton, boolean b) {
        String tag = toggleButton.getTag().toString();
        // Only pushSwitchTag exists in this dialog, so that branch is the one that updates state.
        if (tag.equals("bgmSwitchTag")) {
        }
        else if (tag.equals("pushSwitchTag")) {
            isPush = b;
        }
    }


    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals("deviceButtonTag")) {
            // Loading the command opens LoginPlugin's code dialog; the push choice below is still
            // applied and this dialog still closes.
            UtilPlugin.loadURL("native-command://model-change-get");
        }
        else if (tag.equals("closeButtonTag")) {
        }


        // regist or unregist is called on every button press, even when the setting did not
        // change.
        if (isPush) {
            PushPlugin.regist();
        }
        else{
            PushPlugin.unregist();
        }


        dialog.dismiss();
        dialog = null;
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (isPush) {
            PushPlugin.regist();
        }
        else{
            PushPlugin.unregist();
        }
    }
}
