package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;
import com.xiaomi.micloudsdk.provider.MiCloudSettings;

/**
 * Sync switches of the cloud settings screens: the account-wide automatic sync kept by
 * ContentResolver, and a per-SIM flag kept through MiCloudSettings.
 */
public class CloudSyncUtils {
    private static final String TAG = "CloudSyncUtils";

    /**
     * Messages are the one authority tied to a SIM; its main row stands for the first slot that
     * holds a SIM (slot 0 when none does). Other authorities are not tied to a SIM.
     */
    public static int getSyncPrefDefaultSimIndex(Context context, String authority) {
        if (!"sms".equals(authority)) {
            return -1;
        }
        return !ActivateStatusReceiver.isSimInserted(0) && ActivateStatusReceiver.isSimInserted(1) ? 1 : 0;
    }

    public static void setMiCloudSync(Context context, Account account, String authority, String source, boolean on) {
        Log.i(TAG, "set sync " + on + " for " + authority + " from " + source);
        ContentResolver.setSyncAutomatically(account, authority, on);
    }

    public static void setAutoSyncForSim(ContentResolver resolver, int simIndex, Account account, String authority, boolean on) {
        if (!MiCloudSettings.putInt(resolver, getSimSyncKey(simIndex, account, authority), on ? 1 : 0)) {
            Log.e(TAG, "failed to save sync flag of sim " + simIndex + " for " + authority);
        }
    }

    /**
     * A SIM syncs only when it is activated and its own flag is set.
     */
    public static boolean getSyncEnabledWithActivation(Context context, Account account, String authority, int simIndex) {
        return ActivateStatusReceiver.getActivateStatus(simIndex) == 3
                && MiCloudSettings.getInt(context.getContentResolver(), getSimSyncKey(simIndex, account, authority), 0) != 0;
    }

    public static void analyseActivateSource(Context context, String event, boolean on, String extra, String authority) {
        Log.i(TAG, "event: " + event + ", on: " + on + ", extra: " + extra + ", authority: " + authority);
    }

    /**
     * For example "sync_for_sim_0_user@example.com_sms".
     */
    private static String getSimSyncKey(int simIndex, Account account, String authority) {
        return MiCloudSettings.PREFIX_SYNC_FOR_SIM + simIndex + "_" + account.name + "_" + authority;
    }
}
