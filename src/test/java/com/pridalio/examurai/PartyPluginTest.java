/*
 * Checks that relaunching in the same process logs the tracking start under the tag Track just
 * once, since newProcess resets the plugin's isInit flag at each test's start but not on relaunch.
 */
package com.pridalio.examurai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PartyPluginTest extends AppTest {
    @Test
    public void trackingStartsOncePerProcess() {
        relaunch();
        assertEquals(1, ShadowLog.getLogsForTag("Track").size());
        assertEquals("start com.pridalio.examurai 0 YOUR_PARTYTRACK_APP_KEY", ShadowLog.getLogsForTag("Track").get(0).msg);
    }
}
