// Stands in for the phone framework's android.provider.MiuiSettings (its VirtualSim part): the
// platform has no virtual SIM, so none is ever enabled.
package android.provider;

import android.content.Context;

public class MiuiSettings {
    public static class VirtualSim {
        public static boolean isVirtualSimEnabled(Context context) {
            return false;
        }

        public static int getVirtualSimType(Context context) {
            return 0;
        }

        public static int getVirtualSimSlotId(Context context) {
            return -1;
        }
    }
}
