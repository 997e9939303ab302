/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.util.Log;

public class MiCloudRichMediaManager2 {
    private static final String TAG = "MiCloudRichMediaManager";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
