/*
 * Static wrappers over android.util.Log at the i, e, w, d and v levels, fixing the tag so every
 * message from the app can be filtered together.
 */
package com.xiaomi.finance.common.util;

import android.util.Log;

/**
 * Every log uses the tag "Identity". Two-argument forms append "." and the sub-tag, so
 * d("Net", msg) logs under "Identity.Net".
 */
public class LogUtils {
    public static final String TAG = "Identity";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String subTag, String msg) {
        Log.i(TAG + "." + subTag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Log prints the throwable's stack trace after the message.
     */
    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String subTag, String msg) {
        Log.w(TAG + "." + subTag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String subTag, String msg) {
        Log.d(TAG + "." + subTag, msg);
    }

    /**
     * Verbose has only the single-tag form.
     */
    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
