package com.xiaomi.finance.common.util;

import android.util.Log;

/**
 * Every log uses the tag "Identity". Two-argument forms append ".t", so d("Net", msg) logs under
 * "Identity.Net".
 */
public class LogUtils {
    public static final String TAG = "Identity";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String t, String msg) {
        Log.i(TAG + "." + t, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String t, String msg) {
        Log.w(TAG + "." + t, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String t, String msg) {
        Log.d(TAG + "." + t, msg);
    }

    /**
     * Verbose has only the fixed-tag form.
     */
    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
