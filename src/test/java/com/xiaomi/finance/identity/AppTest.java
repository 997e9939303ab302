/*
 * Checks that the manifest's Application is App, and that starting it logs exactly two analytics
 * calls: initialization with the package, app id and channel, then the upload policy.
 */
package com.xiaomi.finance.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appFromManifestRunsDelegateWhichStartsAnalytics() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MiStat");
        // The count and order are fixed: the initialize entry comes first and the upload policy
        // second.
        assertEquals(2, logs.size());
        assertEquals("initialize package=com.xiaomi.finance.identity appId=YOUR_MI_STAT_APP_ID"
                + " channel=null", logs.get(0).msg);
        assertEquals("setUploadPolicy policy=4 interval=600000", logs.get(1).msg);
    }
}
