package com.pridalio.examurai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.evrira.examrai.menu.MenuPlugin;
import jp.co.evrira.examrai.party.PartyPlugin;
import jp.co.evrira.examrai.push.PushPlugin;
import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

/**
 * The shared fixture: the game server's stand-in on loopback, a phone with Play services and the
 * billing stand-in, and MainActivity started as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** One for the whole run, since UtilPlugin reads baseURL once. */
    protected static final GameServer server = startServer();

    protected Application app;
    protected BillingStandIn billing;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;

    private static GameServer startServer() {
        try {
            GameServer gameServer = new GameServer();
            System.setProperty("baseURL", gameServer.getUrl());
            return gameServer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpPhone() throws Exception {
        newProcess();
        server.calls.clear();

        app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        billing = new BillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);
        launch();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    /** Starts MainActivity as the launcher does, in the same process. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (CordovaWebView) activity.findViewById(100);
        idle();
    }

    protected void relaunch() {
        closeApp();
        launch();
    }

    /**
     * Robolectric runs every test in one process, so the flags that the plugins keep per process
     * are set as a new process has them wherever a test means a new process: at each test's start.
     */
    protected void newProcess() throws Exception {
        set(PushPlugin.class, "isRegist", false);
        set(PushPlugin.class, "isActive", false);
        set(MenuPlugin.class, "requestCount", 0);
        set(PartyPlugin.class, "isInit", false);
    }

    /** A navigation of the page, handed to Cordova's own WebViewClient as a tapped link is. */
    protected boolean navigate(String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    protected String page(String path) {
        return UtilPlugin.getBaseUrl() + path;
    }

    protected String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, or null. */
    protected AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Taps the button with this tag in the dialog's own view. */
    protected void tap(AlertDialog dialog, String tag) {
        dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    /** Runs the UI thread until done, while the server calls finish on their threads. */
    protected void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected void signUp() throws Exception {
        navigate("native-command://signup");
        waitFor(() -> loaded().endsWith("/customers/regist"));
    }

    /** The plugins that Cordova has started, by service name. */
    @SuppressWarnings("unchecked")
    protected Map<String, CordovaPlugin> startedPlugins() throws Exception {
        Field pluginMap = webView.pluginManager.getClass().getDeclaredField("pluginMap");
        pluginMap.setAccessible(true);
        return (Map<String, CordovaPlugin>) pluginMap.get(webView.pluginManager);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
