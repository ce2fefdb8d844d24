/*
 * Exercises the native menu bar laid over the web view and the dialogs it opens. Buttons are found
 * by their tags, menu1 to menu7, in the web view's parent. Navigations go through Cordova's
 * WebViewClient. Results are read from dialogs, started intents and the server's recorded calls.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import jp.co.evrira.examrai.push.PushPlugin;
import jp.co.evrira.examrai.util.UtilPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class MenuPluginTest extends AppTest {
    private View button(int number) {
        return ((ViewGroup) webView.getParent()).findViewWithTag("menu" + number);
    }

    @Test
    public void mainPageShowsTheButtonsThatLeadToTheirPages() throws Exception {
        // The main page is not intercepted, yet loading it shows all seven buttons.
        assertFalse(navigate(page("/customers/main")));
        for (int i = 1; i <= 7; i++) {
            assertTrue(button(i).isShown());
        }
        // Buttons 2 to 6 load these pages in order; button 1 goes back, and button 7 opens the
        // menu dialog.
        String[] pages = {"/customers/main", "/mypages", "/quests/index", "/cards/lot", "/teams/index"};
        for (int i = 0; i < pages.length; i++) {
            button(i + 2).performClick();
            idle();
            assertEquals(page(pages[i]), loaded());
        }
        // The web view is marked able to go back, so one goBack call is expected from button 1.
        shadowOf(webView).setCanGoBack(true);
        button(1).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        button(7).performClick();
        assertEquals("メニュー", title(dialog()));

        ImageView pressed = (ImageView) button(3);
        long now = SystemClock.uptimeMillis();
        // Pressing a button tints it with a color filter, and a cancelled touch removes the tint.
        pressed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(pressed.getColorFilter());
        pressed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertNull(pressed.getColorFilter());

        Canvas canvas = new Canvas();
        ((View) button(1).getParent().getParent()).draw(canvas);
        // The bar's container, two levels above the button, draws the menu_background drawable.
        assertTrue(ShadowCanvas.visualize(canvas).contains("menu_background"));
    }

    @Test
    public void asksForAReviewOnTheSixthMainPage() {
        // Five visits to the main page show nothing; the sixth shows the review prompt.
        for (int i = 0; i < 5; i++) {
            navigate(page("/customers/main"));
        }
        assertNull(dialog());
        navigate(page("/customers/main"));
        AlertDialog review = dialog();
        assertEquals("レビューをしていただけませんか？", title(review));

        tap(review, "reviewButtonTag");
        // The review button opens the app's Play store page and closes the prompt.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.pridalio.examurai", store.getDataString());
        assertFalse(review.isShowing());
    }

    @Test
    public void asksForAReviewOnlyOncePerInstall() throws Exception {
        for (int i = 0; i < 6; i++) {
            navigate(page("/customers/main"));
        }
        AlertDialog review = dialog();
        tap(review, "closeButtonTag");
        assertFalse(review.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The counters are reset and the activity is relaunched as a new process would have them.
        // After twelve more visits the latest dialog is still the old prompt, so no new prompt was
        // shown.
        newProcess();
        relaunch();
        for (int i = 0; i < 12; i++) {
            navigate(page("/customers/main"));
        }
        assertSame(review, dialog());
    }

    @Test
    public void settingsTogglePushAndShowTheCode() throws Exception {
        signUp();
        navigate(page("/customers/main"));
        // Waits until a push token is stored, since registration finishes off the UI thread.
        waitFor(() -> UtilPlugin.getItem("key_push_token") != null);

        button(7).performClick();
        AlertDialog settings = dialog();
        ToggleButton push = (ToggleButton) settings.getWindow().getDecorView().findViewWithTag("pushSwitchTag");
        assertTrue(push.isChecked());
        push.performClick();
        // Closing the settings dialog applies the toggle: the third server call reports
        // active_flag=0 with device_token=notActive.
        tap(settings, "closeButtonTag");
        waitFor(() -> !PushPlugin.checkActive());
        assertEquals("/callbacks/push_token platform=android&uid=" + UtilPlugin.getItem("key_login_uid")
                + "&active_flag=0&device_token=notActive", server.calls.get(2));

        button(7).performClick();
        settings = dialog();
        push = (ToggleButton) settings.getWindow().getDecorView().findViewWithTag("pushSwitchTag");
        assertFalse(push.isChecked());
        push.performClick();
        // Leaving through the code button also applies the toggle, giving a fourth call with
        // active_flag=1, and the code dialog is shown.
        tap(settings, "deviceButtonTag");
        assertEquals("機種移行コード表示", title(dialog()));
        waitFor(() -> server.calls.size() == 4);
        assertTrue(server.calls.get(3).contains("&active_flag=1&device_token="));
    }

    @Test
    public void theBackKeyAppliesThePushToggleToo() throws Exception {
        signUp();
        navigate(page("/customers/main"));
        waitFor(() -> UtilPlugin.getItem("key_push_token") != null);

        button(7).performClick();
        AlertDialog settings = dialog();
        settings.getWindow().getDecorView().findViewWithTag("pushSwitchTag").performClick();
        // Leaving with the back key turns push off, as the close button does.
        settings.onBackPressed();
        waitFor(() -> !PushPlugin.checkActive());
    }
}
