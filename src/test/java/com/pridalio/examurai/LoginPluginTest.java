/*
 * Drives the login plugin through native-command links and page navigations against the loopback
 * server. It checks the values stored through UtilPlugin, the recorded server calls, and the
 * dialogs that show and take the model-change code. Server calls finish off the UI thread, so
 * their results are awaited with waitFor. server.calls records each call in order as path and form
 * body.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.junit.Test;

public class LoginPluginTest extends AppTest {
    @Test
    public void signUpStoresTheIssuedCodeAndOpensRegistration() throws Exception {
        signUp();
        String udid = UtilPlugin.getItem("key_login_udid");
        // Sign-up sends only the udid as its first call; the uid and pass stored afterwards come
        // back from that call.
        assertEquals("/customers/login_post data[Customer][udid]=" + udid, server.calls.get(0));
        assertNotNull(UtilPlugin.getItem("key_login_uid"));
        assertNotNull(UtilPlugin.getItem("key_login_pass"));
    }

    @Test
    public void entranceLogsInWithTheStoredUidAndKeepsTheSessionCookie() throws Exception {
        signUp();
        // true means the plugin took over the navigation instead of letting the page load.
        assertTrue(navigate(page("/customers/login_entrance")));
        waitFor(() -> loaded().endsWith("/customers/index"));

        assertEquals("/customers/login_post data[Customer][uid]=" + UtilPlugin.getItem("key_login_uid")
                + "&data[Customer][udid]=" + UtilPlugin.getItem("key_login_udid"), server.calls.get(1));
        // The session cookie from the login answer is kept in CookieManager for the base URL.
        assertTrue(CookieManager.getInstance().getCookie(UtilPlugin.getBaseUrl()).contains("SESSION="));
    }

    @Test
    public void entranceGoesToLoginSelectWhenRefusedOrWithoutUid() throws Exception {
        navigate(page("/customers/login_entrance"));
        assertEquals(page("/customers/login_select"), loaded());
        // With no stored uid, the entrance goes to login_select without asking the server.
        assertTrue(server.calls.isEmpty());

        UtilPlugin.setItem("key_login_uid", "unknown");
        // Loading the top page first changes the last loaded URL, so the wait below cannot be met
        // by the earlier login_select.
        webView.loadUrl(page("/"));
        navigate(page("/customers/login_entrance"));
        waitFor(() -> loaded().endsWith("/customers/login_select"));
        assertEquals(1, server.calls.size());
    }

    @Test
    public void showsTheStoredCodeWhoseFirstButtonOpensTheInput() throws Exception {
        signUp();
        assertTrue(navigate("native-command://model-change-get"));
        AlertDialog shown = dialog();
        assertEquals("[id]: " + UtilPlugin.getItem("key_login_uid") + "\n[pass]: " + UtilPlugin.getItem("key_login_pass"),
                shadowOf(shown).getMessage().toString());

        // The button tagged 1 in the code dialog opens the input dialog.
        tap(shown, "1");
        assertEquals("機種移行コード入力", title(dialog()));
    }

    @Test
    public void showsNoCodeWhenNoneIsStored() {
        assertTrue(navigate("native-command://model-change-get"));
        assertNull(dialog());
    }

    @Test
    public void aRightCodeMovesTheCustomerHere() throws Exception {
        signUp();
        String uid = UtilPlugin.getItem("key_login_uid");
        String pass = UtilPlugin.getItem("key_login_pass");
        // Another phone: a new install without any code.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();

        // The preferences were cleared above, so the code is entered as on a fresh install.
        enterCode(uid, pass);
        waitFor(() -> dialog() != null && title(dialog()).equals("機種移行コード入力成功"));
        assertEquals(uid, UtilPlugin.getItem("key_login_uid"));
        assertEquals(pass, UtilPlugin.getItem("key_login_pass"));
        assertTrue(server.calls.get(1).endsWith("&data[Customer][udid]=" + UtilPlugin.getItem("key_login_udid")));

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page("/customers/index"), loaded());
    }

    @Test
    public void aWrongOrEmptyCodeShowsTheFailure() throws Exception {
        signUp();
        enterCode(UtilPlugin.getItem("key_login_uid"), "wrong");
        waitFor(() -> dialog() != null && title(dialog()).equals("機種移行コード入力失敗"));
        assertEquals(2, server.calls.size());

        // Empty fields fail at once without a server call, so the count stays at 2 and no wait is
        // needed.
        enterCode("", "");
        assertEquals("機種移行コード入力失敗", title(dialog()));
        assertEquals(2, server.calls.size());
    }

    /**
     * Opens the input dialog and fills its text fields in view order, the first with uid and the
     * second with pass, then presses OK.
     */
    private void enterCode(String uid, String pass) {
        navigate("native-command://model-change-set");
        AlertDialog input = dialog();
        List<EditText> fields = new ArrayList<EditText>();
        collect(shadowOf(input).getView(), fields);
        fields.get(0).setText(uid);
        fields.get(1).setText(pass);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A depth-first walk, so fields come out in their layout order.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
