/*
 * Checks the app's start: which plugins Cordova registered and which page loads first. Then checks
 * that a dialog survives a rotation handled without recreating the activity, and is gone once the
 * activity is recreated.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;

public class AppStartTest extends AppTest {
    @Test
    public void startsCordovaWithThePluginsOnTheTopPageAndTheMenuBarHidden() throws Exception {
        Map<String, CordovaPlugin> plugins = startedPlugins();
        // Service names paired with class names under jp.co.evrira.examrai.
        String[][] expected = {{"Util", "util.UtilPlugin"}, {"Login", "login.LoginPlugin"}, {"Menu", "menu.MenuPlugin"},
                {"Push", "push.PushPlugin"}, {"Purchase", "purchase.PurchasePlugin"}, {"Party", "party.PartyPlugin"},
                {"Sound", "sound.SoundPlugin"}};
        for (String[] plugin : expected) {
            assertEquals("jp.co.evrira.examrai." + plugin[1], plugins.get(plugin[0]).getClass().getName());
        }
        assertEquals(server.getUrl() + "/", loaded());

        View menu1 = ((ViewGroup) webView.getParent()).findViewWithTag("menu1");
        assertNotNull(menu1);
        // The menu bar's first button exists on the top page but is hidden there.
        assertFalse(menu1.isShown());
    }

    @Test
    public void aDialogOutlivesRotationAndIsDroppedWhenTheActivityIsRecreated() {
        navigate("native-command://model-change-set");
        AlertDialog input = dialog();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so the change looks like a real turn to landscape.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The same activity means the rotation was handled in place, which is why the dialog stays
        // shown.
        assertSame(activity, controller.get());
        assertTrue(input.isShowing());

        controller.recreate();
        // After recreate no fragment tagged dialog comes back, because MainActivity removes the
        // saved fragment state before calling super.onCreate.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("dialog"));
    }
}
