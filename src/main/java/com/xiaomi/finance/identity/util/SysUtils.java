/*
 * Static helpers for checking the current thread and reading device build details.
 */
package com.xiaomi.finance.identity.util;

import android.os.Build;
import android.os.Looper;

public class SysUtils {
    public static boolean isMainThread() {
        // A thread without a looper gets null here, so it reports false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String getDeviceModel() {
        return Build.DEVICE;
    }

    public static String getRomVersion() {
        return Build.VERSION.INCREMENTAL;
    }
}
