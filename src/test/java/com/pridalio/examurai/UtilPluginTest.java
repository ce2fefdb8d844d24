/*
 * Checks the utility plugin's calls: items saved with setItem outlive a new process, loadURL turns
 * a path into a page of the server and loads it in the newest WebView, and httpRequest posts a
 * form with the WebView's user agent and session cookie, calling back on the main looper with the
 * body, or with null when the server refuses.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.junit.Test;

public class UtilPluginTest extends AppTest {
    @Test
    public void keepsItemsAcrossRestarts() throws Exception {
        UtilPlugin.setItem("key_test", "kept");
        newProcess();
        relaunch();
        assertEquals("kept", UtilPlugin.getItem("key_test"));
    }

    @Test
    public void loadsIntoTheNewestWebViewAfterARelaunch() {
        relaunch();
        // After relaunch the earlier WebView is stale, so the URL must land in the one relaunch
        // created.
        UtilPlugin.loadURL("/mypages");
        idle();
        assertEquals(page("/mypages"), loaded());
    }

    @Test
    public void postsWithTheWebViewsUserAgentAndCookieAndAnswersOnTheUiThread() throws Exception {
        signUp();
        final AtomicReference<String> answer = new AtomicReference<String>();
        final AtomicReference<Boolean> onUiThread = new AtomicReference<Boolean>();
        // The server answers NG here because uid nobody belongs to no customer.
        UtilPlugin.httpRequest("/callbacks/push_token", "uid=nobody", new UtilPlugin.httpRequestCallback() {
            public void run(String buff) {
                onUiThread.set(Looper.myLooper() == Looper.getMainLooper());
                answer.set(buff);
            }
        });
        waitFor(() -> answer.get() != null);

        assertEquals("{\"result\":\"NG\"}", answer.get());
        assertTrue(onUiThread.get());
        assertEquals("/callbacks/push_token uid=nobody", server.calls.get(server.calls.size() - 1));
        assertEquals(webView.getSettings().getUserAgentString(), server.lastHeaders.getFirst("User-Agent"));
        // The SESSION cookie is the one the server set on the successful login made during
        // sign-up.
        assertTrue(server.lastHeaders.getFirst("Cookie").contains("SESSION="));
    }

    @Test
    public void handsBackNullForARefusedCall() throws Exception {
        // A non-null start value tells an answer of null apart from no answer yet.
        final AtomicReference<String> answer = new AtomicReference<String>("none yet");
        // The server sends a 404 for any unknown path.
        UtilPlugin.httpRequest("/no/such/page", "", new UtilPlugin.httpRequestCallback() {
            public void run(String buff) {
                answer.set(buff);
            }
        });
        waitFor(() -> !"none yet".equals(answer.get()));
        assertNull(answer.get());
    }
}
