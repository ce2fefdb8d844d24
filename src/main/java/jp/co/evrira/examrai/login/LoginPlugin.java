package jp.co.evrira.examrai.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.UUID;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class LoginPlugin extends CordovaPlugin{
    @Override
    protected void pluginInitialize() {

    }


    /**
     * A random UUID is created on the first call and stored under key_login_udid, so every later
     * request sends the same device id.
     */
    private String getUdid(){
        // 端末毎独自のIDを取得
        String udid = UtilPlugin.getItem("key_login_udid");
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            UtilPlugin.setItem("key_login_udid", udid);
        }

        return udid;
    }


    public void loginConnection(String uid, String pass){
        String udid = getUdid();


        // データ作成
        String sendData;
        final String inner_successAction;
        final String inner_failerAction;
        // uidが無い場合は新規登録
        if (uid==null) {
            // With no uid, the request is a registration carrying only the device id, e.g.
            // "data[Customer][udid]=" followed by the stored UUID.
            sendData = "data[Customer][udid]="+udid;
            inner_successAction = "/customers/regist";
            inner_failerAction = "/customers/login_select";
        }
        // passが無いとき
        else if (pass==null) {
            // With a uid but no pass, the request is a login by uid and device id; this is the
            // shape the login_entrance handler uses with the stored uid.
            sendData = "data[Customer][uid]="+uid+"&data[Customer][udid]="+udid;
            inner_successAction = "/customers/index";
            inner_failerAction = "/customers/login_select";
        }
        // 全て揃っているとき
        else{
            // When both uid and pass are given, as LoginDialogSet's OK does, the result is
            // reported through native-command URLs rather than a page.
            sendData = "data[Customer][uid]="+uid+
                    "&data[Customer][pass]="+pass+
                    "&data[Customer][udid]="+udid;
            // These commands come back into onOverrideUrlLoading below, which shows the result
            // dialogs.
            inner_successAction = "native-command://model-change-set-success";
            inner_failerAction = "native-command://model-change-set-failer";
        }


        // サーバーへリクエスト送信
        UtilPlugin.httpRequest("/customers/login_post", sendData, new UtilPlugin.httpRequestCallback(){
            // If buff is null, nothing is loaded at all, so the current page stays and no result
            // dialog appears.
            public void run(String buff){
                boolean isSuccess = false;
                if (buff != null) {
                    try{
                        JSONObject json = new JSONObject(buff);
                        // 本来であれば OK が帰ってくるはず
                        if (json.getString("result").equals("OK")) {
                            isSuccess = true;

                            // uid,passが帰ってきた場合
                            if (json.isNull("uid")==false && json.isNull("pass")==false){
                                UtilPlugin.setItem("key_login_uid", json.getString("uid"));
                                UtilPlugin.setItem("key_login_pass", json.getString("pass"));
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }


                    // The success or failure target is fixed by which request shape was sent,
                    // captured in the final locals above.
                    UtilPlugin.loadURL(isSuccess ? inner_successAction:inner_failerAction);
                }
            }
        });
    }


    /**
     * Returning true tells Cordova the URL was consumed here; false lets normal loading, or other
     * plugins, handle it.
     */
    @Override
    public boolean onOverrideUrlLoading(String URLString) {
        boolean isHandled = true;

        // loginタイトル
        if (URLString.indexOf("/customers/login_entrance") >= 0) {
            // Matches the path anywhere in the URL, so query strings or host prefixes do not
            // prevent the match.
            String uid = UtilPlugin.getItem("key_login_uid");


            // uidがあるとき
            if (uid != null) {
                // A null pass selects the uid-only login shape in loginConnection.
                loginConnection(uid, null);
            }
            // uidが無いとき
            else {
                UtilPlugin.loadURL("/customers/login_select");
            }
        }
        else if (URLString.startsWith("native-command://")) {
            final String prefix = "native-command://";
            String URI_sub = URLString.substring(prefix.length());
            String[] commandList = URI_sub.split("/",0);

            final String name = commandList[0];

            if (name.equals("signup")) {
                loginConnection(null,null);
            }
            // 保存済みの機種移行コードを表示
            else if (name.equals("model-change-get")){
                // 値取得
                final String uid = UtilPlugin.getItem("key_login_uid");
                // If either value is missing, nothing is shown, but the URL is still reported as
                // handled.
                String pass = UtilPlugin.getItem("key_login_pass");

                if (uid!=null && pass!=null) {
                    new LoginDialogGet(this,uid,pass).show(cordova.getActivity().getFragmentManager(), "dialog");
                }
            }
            // 機種移行コードを入力
            else if (name.equals("model-change-set")){
                new LoginDialogSet(this).show(cordova.getActivity().getFragmentManager(), "dialog");
            }
            //機種移行ダイアログセット成功
            else if (name.equals("model-change-set-success")) {
                // An anonymous DialogFragment shows the success message; its button then loads
                // /customers/index.
                new DialogFragment() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("機種移行コード入力成功");
                        builder.setMessage("移行に成功しました");
                        builder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                UtilPlugin.loadURL("/customers/index");
                            }
                        });
                        return builder.create();
                    }
                }.show(cordova.getActivity().getFragmentManager(), "dialog");
            }
            // 機種移行ダイアログセット失敗
            else if (name.equals("model-change-set-failer")) {
                new DialogFragment() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("機種移行コード入力失敗");
                        builder.setMessage("移行に失敗しました");
                        // A null listener means the button only closes the dialog.
                        builder.setPositiveButton("はい", null);
                        return builder.create();
                    }
                }.show(cordova.getActivity().getFragmentManager(), "dialog");
            }
            else {
                // Unknown commands return false so other handlers can still see the URL.
                isHandled = false;
            }
        }
        else{
            isHandled = false;
        }


        return isHandled;
    }
}
