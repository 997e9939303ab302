// Stands in for the phone framework's miui.cloud.content.CloudSyncUtil: the last sync time, read
// from the framework's sync status.
package miui.cloud.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusInfo;
import android.text.format.DateUtils;

public class CloudSyncUtil {
    /**
     * Null when the framework has no successful sync to report.
     */
    public static String getLastSyncTimeSummary(Context context, Account account, String authority) {
        SyncStatusInfo status = ContentResolver.getSyncStatus(account, authority);
        if (status == null || status.lastSuccessTime == 0) {
            return null;
        }
        return DateUtils.formatDateTime(context, status.lastSuccessTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
