/*
 * Sets up a Robolectric device and a minimal CloudAdvancedSettingsBase subclass for one account
 * and authority. It offers the helpers CloudAdvancedSettingsBaseTest shares, used in the order
 * prepareDevice, start, click. Its own run test opens the screen with two SIMs and prints each
 * row's state. It then clicks the main row and prints the rows again with the automatic-sync flag
 * and sync request count.
 */
package miui.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.IContentService;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example of the sync settings screen: a program's subclass started for one account and
 * authority, its main row clicked once. Run with
 * mvn -B -ntp test -Dtest=SyncSettingsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsExample {
    /**
     * Passed to the screen as the "authority" extra, and used by the tests to read sync flags and
     * to build the per-SIM key.
     */
    static final String AUTHORITY = "com.example.notes";

    /** The subclass a program writes: its preferences and the keys of their rows. */
    public static class Settings extends CloudAdvancedSettingsBase {
        @Override
        protected boolean canSync(boolean checked, String authority) {
            return true;
        }

        @Override
        protected String getMainSyncPreferenceKey() {
            return "sync_main";
        }

        @Override
        protected String getSim1SyncPreferenceKey() {
            return "sync_sim1";
        }

        @Override
        protected String getSim2SyncPreferenceKey() {
            return "sync_sim2";
        }

        @Override
        protected int getPreferencesResourceId() {
            // The literal stands for the preference XML named in the comment and is not read from
            // R, so it must match that resource's generated id.
            return 0x7f050010; // R.xml.sync_settings_example
        }
    }

    /**
     * The phone before the screen opens: the signed-in account, master sync on, and the given
     * SIM slots filled. The host has no sync service, so a bare one takes the status listeners.
     */
    static Account prepareDevice(int sims) {
        // createNullProxy answers every IContentService call with null or a zero value.
        ShadowServiceManager.addBinderService("content", IContentService.class,
                ReflectionHelpers.createNullProxy(IContentService.class));
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("user@example.com", "com.xiaomi");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ContentResolver.setMasterSyncAutomatically(true);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Two modem slots are always reported, and sims sets how many are READY, slot 0 first:
        // sims=1 gives slot 0 READY and slot 1 ABSENT.
        shadowOf(tm).setActiveModemCount(2);
        for (int slot = 0; slot < 2; slot++) {
            shadowOf(tm).setSimState(slot, slot < sims ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        }
        return account;
    }

    static Settings start(Account account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class)
                .putExtra("authority", AUTHORITY);
        // The account extra is left out for null, which is how CloudAdvancedSettingsBaseTest makes
        // the screen throw IllegalStateException.
        if (account != null) {
            intent.putExtra("account", account);
        }
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, intent);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs whatever was posted meanwhile, before the caller inspects rows.
        Settings activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the row in the screen's list, as a tap does. */
    static void click(Settings activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListView list = activity.getListView();
        // Finds the row's position in the root adapter and clicks the list there with a freshly
        // made row view; the loop does not stop, so every row with the key is clicked and a key
        // with no row clicks nothing.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idling again lets work posted by the click finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Settings activity, String when) {
        for (String key : new String[] {"sync_main", "sync_sim1", "sync_sim2"}) {
            // A removed SIM row gives null here and is printed as removed.
            SyncStatePreference row = (SyncStatePreference) activity.findPreference(key);
            System.out.println(when + " " + key + ": " + (row == null ? "removed"
                    : "checked=" + row.isChecked() + " enabled=" + row.isEnabled() + " summary=" + row.getSummary()));
        }
    }

    @Test
    public void run() {
        Account account = prepareDevice(2);
        Settings activity = start(account);
        print(activity, "before");
        click(activity, "sync_main");
        print(activity, "after");
        System.out.println("sync automatically: " + ContentResolver.getSyncAutomatically(account, AUTHORITY)
                + ", sync requests: " + ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }
}
