/*
 * Sends analytics to the MiStat SDK and skips all event and calculate records while Host.isStaging
 * is set. The three public recordEvent overloads funnel into one private recordEvent, which copies
 * the caller's map, adds the common device parameters, and picks either a count event or a string
 * property event. Page start and end go straight to the SDK with no staging check. init registers
 * the app id and key with the SDK and sets its upload policy.
 */
package com.xiaomi.finance.identity.analytics;

import android.content.Context;

import com.xiaomi.finance.common.net.Host;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Map;

public class MiStatStrategy implements AnalyticsManager.IAnalyticsStrategy {

    private static final String APP_ID = "YOUR_MI_STAT_APP_ID";
    private static final String APP_KEY = "YOUR_MI_STAT_APP_KEY";

    @Override
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null!");
        }
        // A null Context fails fast above, before the SDK sees it.
        MiStatInterface.initialize(context,
                APP_ID,
                APP_KEY,
                null);
        // The second argument evaluates to 10 * 60 * 1000 = 600000, ten minutes in milliseconds.
        MiStatInterface.setUploadPolicy(4, 10 * 60 * 1000L);
    }

    @Override
    public void recordPageStart(Context context, String pageName) {
        MiStatInterface.recordPageStart(context, pageName);
    }

    @Override
    public void recordPageEnd() {
        MiStatInterface.recordPageEnd();
    }

    @Override
    public void recordEvent(String actionType, String actionKey) {
        // A null value and a null map select a count event that carries only the common
        // parameters.
        recordEvent(actionType, actionKey, null, null);
    }

    public void recordEvent(String actionType, String actionKey, Map<String, String> map) {
        recordEvent(actionType, actionKey, null, map);
    }

    public void recordEvent(String actionType, String actionKey, Object actionValue) {
        recordEvent(actionType, actionKey, actionValue, null);
    }

    @Override
    public void recordCalculateEvent(String actionType, String actionKey, long value, Map<String, String> map) {
        // Unlike recordEvent, no common device parameters are added here; the caller's map is
        // copied into a fresh HashMap before it is handed to the SDK.
        if (!Host.isStaging) {
            Map<String, String> params = new HashMap<String, String>();
            if (map != null) {
                params.putAll(map);
            }
            MiStatInterface.recordCalculateEvent(actionType, actionKey, value, params);
        }
    }

    private void recordEvent(String type, String actionKey, Object actionValue, Map<String, String> map) {
        if (!Host.isStaging) {
            Map<String, String> params = new HashMap<String, String>();
            if (map != null) {
                params.putAll(map);
            }
            AnalyticsManager.buildCommonParams(params);
            // A null value records a count event with params; any other value is turned into text
            // with String.valueOf, so 42 becomes "42", and is recorded as a string property
            // without params, including the common ones.
            if (actionValue == null) {
                MiStatInterface.recordCountEvent(type, actionKey, params);
            } else {
                MiStatInterface.recordStringPropertyEvent(type, actionKey,
                        String.valueOf(actionValue));
            }
        }
    }

}
