/*
 * Checks MiCloudSettings through the provider behind the Robolectric application's content
 * resolver. Typed writes and reads round-trip, and the values are kept apart from Settings.System.
 * Writes to names it does not accept, or to keys the caller is not granted, return false. Text
 * that does not parse gives the default or SettingNotFoundException. Marked keys are read from
 * Settings.System: copied once where the reader may write them, read there each time where it may
 * not.
 */
package com.xiaomi.micloudsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiCloudSettingsTest {
    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void typedValuesGoThroughTheProvider() throws Exception {
        assertTrue(MiCloudSettings.putInt(mCr, "sync_for_sim_0", 7));
        // 1L << 40 is 1099511627776, beyond the int range, so reading the same value back shows
        // the long is not narrowed.
        assertTrue(MiCloudSettings.putLong(mCr, "sync_for_sim_1", 1L << 40));
        assertTrue(MiCloudSettings.putFloat(mCr, "setting_last_time_alert_a", 1.5f));
        assertTrue(MiCloudSettings.putString(mCr, MiCloudSettings.OPEN_PDC_HOST_KEY, "h"));
        assertEquals(7, MiCloudSettings.getInt(mCr, "sync_for_sim_0"));
        assertEquals(1L << 40, MiCloudSettings.getLong(mCr, "sync_for_sim_1"));
        assertEquals(1.5f, MiCloudSettings.getFloat(mCr, "setting_last_time_alert_a"), 0f);
        assertEquals("h", MiCloudSettings.getString(mCr, MiCloudSettings.OPEN_PDC_HOST_KEY));
        // Kept by the provider, not in Settings.System.
        assertNull(Settings.System.getString(mCr, "sync_for_sim_0"));
        // sync_for_sim_9 was never written, so the given default 3 is returned.
        assertEquals(3, MiCloudSettings.getInt(mCr, "sync_for_sim_9", 3));
    }

    @Test
    public void refusedWrites() {
        // Refused: an empty key, a name the provider does not accept, and the bare name
        // sync_for_sim_ with nothing after it; each write returns false rather than throwing.
        assertFalse(MiCloudSettings.putString(mCr, "", "x"));
        assertFalse(MiCloudSettings.putString(mCr, "some_key", "x"));
        assertFalse(MiCloudSettings.putString(mCr, "sync_for_sim_", "x"));
        // Only granted packages write the hosts; a caller of unknown package is not granted.
        assertFalse(MiCloudSettings.putString(mCr, MiCloudSettings.MICLOUD_HOSTS_V2, "x"));
        // A refused write leaves nothing behind, so reading it gives null.
        assertNull(MiCloudSettings.getString(mCr, "some_key"));
        assertNull(MiCloudSettings.getString(mCr, MiCloudSettings.MICLOUD_HOSTS_V2));
    }

    @Test
    public void unparsableTextGivesDefaultOrNotFound() {
        // The text "abc" is stored under an accepted key; each typed getter given a default
        // returns that default, and each one given none throws SettingNotFoundException, as for
        // sync_for_sim_3, which was never written.
        MiCloudSettings.putString(mCr, "sync_for_sim_2", "abc");
        assertEquals(5, MiCloudSettings.getInt(mCr, "sync_for_sim_2", 5));
        assertEquals(6L, MiCloudSettings.getLong(mCr, "sync_for_sim_2", 6L));
        assertEquals(0.5f, MiCloudSettings.getFloat(mCr, "sync_for_sim_2", 0.5f), 0f);
        try {
            MiCloudSettings.getInt(mCr, "sync_for_sim_2");
            fail();
        } catch (MiCloudSettings.SettingNotFoundException expected) {
        }
        try {
            MiCloudSettings.getLong(mCr, "sync_for_sim_3");
            fail();
        } catch (MiCloudSettings.SettingNotFoundException expected) {
        }
        try {
            MiCloudSettings.getFloat(mCr, "sync_for_sim_3");
            fail();
        } catch (MiCloudSettings.SettingNotFoundException expected) {
        }
    }

    @Test
    public void markedKeyIsCopiedFromSystemOnce() {
        // The first read copies "1" from Settings.System; after System changes to "0" the read
        // still gives "1", so later reads use the provider's copy.
        String key = MiCloudSettings.MICLOUD_NETWORK_AVAILABILITY_KEY;
        Settings.System.putString(mCr, key, "1");
        assertEquals("1", MiCloudSettings.getString(mCr, key));
        Settings.System.putString(mCr, key, "0");
        assertEquals("1", MiCloudSettings.getString(mCr, key));
        // A key not marked is never taken from Settings.System.
        Settings.System.putString(mCr, MiCloudSettings.OPEN_PDC_HOST_KEY, "s");
        assertNull(MiCloudSettings.getString(mCr, MiCloudSettings.OPEN_PDC_HOST_KEY));
        // A marked key its reader may not write is returned from Settings.System each time.
        Settings.System.putString(mCr, MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED, "1");
        assertEquals("1", MiCloudSettings.getString(mCr,
                MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED));
        Settings.System.putString(mCr, MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED, "0");
        assertEquals("0", MiCloudSettings.getString(mCr,
                MiCloudSettings.MICLOUD_GDPR_PERMISSION_GRANTED));
    }
}
