// Stands in for the phone framework's miui.telephony.CloudTelephonyManager: the number of SIM
// slots, as the platform's TelephonyManager reports it.
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class CloudTelephonyManager {
    public static int getMultiSimCount() {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getActiveModemCount();
    }
}
