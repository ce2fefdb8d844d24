package com.pridalio.examurai;

import android.os.Bundle;
import android.webkit.CookieSyncManager;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaActivity;

/**
 * The app's activity: Cordova with the plugins of res/xml/config.xml, showing the game's top page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins and the page start anew here, so the dialogs they showed are not restored.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        // UtilPlugin syncs the login cookie through CookieSyncManager, which needs creating first.
        CookieSyncManager.createInstance(this);
        super.init();
        loadUrl(UtilPlugin.getBaseUrl() + "/");
    }
}
