package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;

public class AppStartTest extends AppTest {
    @Test
    public void startsCordovaWithThePluginsOnTheTopPageAndTheMenuBarHidden() throws Exception {
        Map<String, CordovaPlugin> plugins = startedPlugins();
        String[][] expected = {{"Util", "util.UtilPlugin"}, {"Login", "login.LoginPlugin"}, {"Menu", "menu.MenuPlugin"},
                {"Push", "push.PushPlugin"}, {"Purchase", "purchase.PurchasePlugin"}, {"Party", "party.PartyPlugin"},
                {"Sound", "sound.SoundPlugin"}};
        for (String[] plugin : expected) {
            assertEquals("jp.co.evrira.examrai." + plugin[1], plugins.get(plugin[0]).getClass().getName());
        }
        assertEquals(server.getUrl() + "/", loaded());

        View menu1 = ((ViewGroup) webView.getParent()).findViewWithTag("menu1");
        assertNotNull(menu1);
        assertFalse(menu1.isShown());
    }
}
