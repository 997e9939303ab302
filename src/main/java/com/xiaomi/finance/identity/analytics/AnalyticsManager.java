/*
 * Fronts analytics with one shared instance that forwards each record call unchanged to a strategy
 * object, which the constructor always sets to MiStatStrategy. Callers call init with a Context
 * first, then record page starts, page ends and events through the manager. The strategy decides
 * what is actually sent and when. buildCommonParams is the shared helper the strategy uses to
 * stamp the device model and ROM version onto an event's parameter map.
 */
package com.xiaomi.finance.identity.analytics;

import android.content.Context;

import com.xiaomi.finance.identity.util.SysUtils;

import java.util.Map;

public class AnalyticsManager {

    private static volatile AnalyticsManager sInstance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from each creating one.
     */
    public static AnalyticsManager get() {
        if (sInstance == null) {
            synchronized (AnalyticsManager.class) {
                if (sInstance == null) {
                    sInstance = new AnalyticsManager();
                }
            }
        }
        return sInstance;
    }

    private IAnalyticsStrategy mStrategy;

    /**
     * Public, so callers can still build separate managers beside the shared one returned by get.
     */
    public AnalyticsManager() {
        mStrategy = new MiStatStrategy();
    }

    public void init(Context context) {
        mStrategy.init(context);
    }

    public void recordPageStart(Context context, String pageName) {
        mStrategy.recordPageStart(context, pageName);
    }

    public void recordPageEnd() {
        mStrategy.recordPageEnd();
    }

    public void recordEvent(String actionType, String actionKey) {
        mStrategy.recordEvent(actionType, actionKey);
    }

    public void recordEvent(String actionType, String actionKey, Map<String, String> map) {
        mStrategy.recordEvent(actionType, actionKey, map);
    }

    public void recordEvent(String actionType, String actionKey, Object value) {
        mStrategy.recordEvent(actionType, actionKey, value);
    }

    public void recordCalculateEvent(String actionType, String actionKey, long value, Map<String, String> map) {
        mStrategy.recordCalculateEvent(actionType, actionKey, value, map);
    }

    /**
     * Overwrites any model or system_version entry the caller already put in the map, since put
     * replaces existing keys.
     */
    static void buildCommonParams(Map<String, String> params) {
        params.put(AnalyticsConst.EVENT_PARAM_MODEL, SysUtils.getDeviceModel());
        params.put(AnalyticsConst.EVENT_PARAM_SYSTEM_VERSION, SysUtils.getRomVersion());
    }

    /**
     * Contract for an analytics backend; the manager holds exactly one and delegates every call to
     * it.
     */
    interface IAnalyticsStrategy {

        void init(Context context);

        void recordPageStart(Context context, String pageName);

        void recordPageEnd();

        void recordEvent(String actionType, String actionKey);

        void recordEvent(String actionType, String actionKey, Object actionValue);

        void recordEvent(String actionType, String actionKey, Map<String, String> map);

        void recordCalculateEvent(String actionType, String actionKey, long value, Map<String, String> map);

    }
}
