/*
 * Runs CloudAdvancedSettingsBase through the SyncSettingsExample subclass and its helpers, called
 * in the order prepareDevice, start, click. Clicking the main row switches automatic sync, the
 * per-SIM MiCloudSettings value and the pending sync request together. With master sync off the
 * row is disabled. SIM rows appear only with two SIMs, and start without an account throws.
 */
package miui.cloud;

import static miui.cloud.SyncSettingsExample.AUTHORITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.preference.Preference;

import com.xiaomi.micloudsdk.provider.MiCloudSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CloudAdvancedSettingsBaseTest {
    @Test
    public void clicksOnMainRowTurnSyncOnAndOff() {
        Account account = SyncSettingsExample.prepareDevice(1);
        SyncSettingsExample.Settings activity = SyncSettingsExample.start(account);
        SyncStatePreference main = (SyncStatePreference) activity.findPreference("sync_main");
        String simKey = MiCloudSettings.PREFIX_SYNC_FOR_SIM + "0_" + account.name + "_" + AUTHORITY;
        assertTrue(main.isEnabled());
        assertFalse(main.isChecked());

        SyncSettingsExample.click(activity, "sync_main");
        assertTrue(main.isChecked());
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(1, MiCloudSettings.getInt(activity.getContentResolver(), simKey, -1));
        // One click requests exactly one sync; after the second click the count reads 0 again
        // along with the flag and the stored value.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        SyncSettingsExample.click(activity, "sync_main");
        assertFalse(main.isChecked());
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(0, MiCloudSettings.getInt(activity.getContentResolver(), simKey, -1));
        assertEquals(0, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }

    @Test
    public void masterSyncOffDisablesRow() {
        Account account = SyncSettingsExample.prepareDevice(1);
        // Automatic sync is on for the authority, yet with master sync off the row is both
        // disabled and unchecked.
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        ContentResolver.setMasterSyncAutomatically(false);
        Preference main = SyncSettingsExample.start(account).findPreference("sync_main");
        assertFalse(main.isEnabled());
        assertFalse(((SyncStatePreference) main).isChecked());
    }

    @Test
    public void simRowsFollowSimsAndAccountIsRequired() {
        Account account = SyncSettingsExample.prepareDevice(1);
        SyncSettingsExample.Settings activity = SyncSettingsExample.start(account);
        // With one SIM both SIM rows are removed, not just hidden; prepareDevice(2) only changes
        // the telephony shadow, so the screen must be started again to see two rows.
        assertNull(activity.findPreference("sync_sim1"));
        assertNull(activity.findPreference("sync_sim2"));

        SyncSettingsExample.prepareDevice(2);
        activity = SyncSettingsExample.start(account);
        assertNotNull(activity.findPreference("sync_sim1"));
        assertNotNull(activity.findPreference("sync_sim2"));

        assertThrows(IllegalStateException.class, () -> SyncSettingsExample.start(null));
    }
}
