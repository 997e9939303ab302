/*
 * String constants for the identity analytics category name and the partner, device model and
 * system version event parameter keys.
 */
package com.xiaomi.finance.identity.analytics;

public interface AnalyticsConst {

    String CATEGORY_IDENTITY = "identity";
    String EVENT_PARAM_PARTNER_ID = "partnerId";
    String EVENT_PARAM_MODEL = "model";
    String EVENT_PARAM_SYSTEM_VERSION = "system_version";
}
