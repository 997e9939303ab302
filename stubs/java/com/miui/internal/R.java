// Stands in for the phone framework's com.miui.internal.R: ids of the three strings it names,
// which the app's res/values/public.xml pins to the same values.
package com.miui.internal;

public final class R {
    public static final class string {
        public static final int sync_one_time_sync = 0x7f070040;
        public static final int no_sim = 0x7f070041;
        public static final int activating = 0x7f070042;
    }
}
