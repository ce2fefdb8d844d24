/*
 * Adds a MenuView bar beside the Cordova web view and routes its seven button tags to back
 * navigation, page loads or the settings dialog. URL loads are watched: the bar's buttons appear
 * on the first /customers/main load. On the sixth such load since the class was loaded, a review
 * dialog is shown once unless a flag says it was already shown. view and requestCount are static,
 * so a re-initialised plugin replaces the old bar, and the count carries over between plugin
 * instances.
 */
package jp.co.evrira.examrai.menu;

import android.view.View;
import android.view.ViewGroup;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaPlugin;

public class MenuPlugin extends CordovaPlugin implements View.OnClickListener{
    private static MenuView view;
    private static int requestCount;

    static{
        requestCount = 0;
    }


    @Override
    protected void pluginInitialize() {
        // A bar left by an earlier instance is removed first, so only one bar stays attached to
        // the web view's parent.
        if (view!=null) {
            ViewGroup parentView = (ViewGroup)webView.getParent();
            parentView.removeView(view);
            view = null;
        }


        if (view == null) {
            view = new MenuView(cordova.getActivity(),this);


            ViewGroup parentView = (ViewGroup)webView.getParent();
            parentView.addView(view);
        }
    }


    @Override
    public boolean onOverrideUrlLoading(String URLString) {
        // メインページ読み込み時にボタン表示
        if (URLString.indexOf("/customers/main") >= 0) {
            // 未表示の場合表示
            if (view.isShow == false) {
                view.showButton();
            }

            // 一定回数メインページを開いたらレビュー依頼を一度だけ表示
            if (requestCount++==5) {
                String isRequest = UtilPlugin.getItem("key_menu_request");
                // The flag is written before the dialog is shown, so any later match finds it set
                // and skips the dialog.
                if (isRequest == null) {
                    UtilPlugin.setItem("key_menu_request","done");
                    new MenuDialogReview(this).show(cordova.getActivity().getFragmentManager(), "dialog");
                }
            }
        }

        // Always returns false, so the main page still loads normally.
        return false;
    }


    @Override
    public void onClick(View view) {
        String tag = view.getTag().toString();
        // Tags "menu1" to "menu7" come from MenuView's button index plus one.
        if(tag.equals("menu1")) {
            // 戻る
            webView.goBack();
        }
        else if(tag.equals("menu2")) {
            // 進捗状況
            UtilPlugin.loadURL("/customers/main");
        }
        else if(tag.equals("menu3")) {
            // マイページ
            UtilPlugin.loadURL("/mypages");
        }
        else if(tag.equals("menu4")) {
            // クエスト一覧
            UtilPlugin.loadURL("/quests/index");
        }
        else if(tag.equals("menu5")) {
            // ガチャ箱
            UtilPlugin.loadURL("/cards/lot");
        }
        else if(tag.equals("menu6")) {
            // チーム紹介
            UtilPlugin.loadURL("/teams/index");
        }
        else if(tag.equals("menu7")) {
            // 設定
            new MenuDialogSetting(this).show(cordova.getActivity().getFragmentManager(), "dialog");
        }
    }
}
