// Stands in for the analytics SDK's MiStatInterface: instead of uploading, it writes each call
// and its values to the log under the tag "MiStat".
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MiStatInterface {
    private static final String TAG = "MiStat";

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize package=" + context.getPackageName() + " appId=" + appId
                + " channel=" + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        Log.i(TAG, "setUploadPolicy policy=" + policy + " interval=" + interval);
    }

    public static void recordPageStart(Context context, String pageName) {
        Log.i(TAG, "recordPageStart page=" + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "recordPageEnd");
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        Log.i(TAG, "recordCountEvent category=" + category + " key=" + key + " params=" + params);
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
        Log.i(TAG, "recordStringPropertyEvent category=" + category + " key=" + key
                + " value=" + value);
    }

    public static void recordCalculateEvent(String category, String key, long value,
            Map<String, String> params) {
        Log.i(TAG, "recordCalculateEvent category=" + category + " key=" + key + " value=" + value
                + " params=" + params);
    }
}
