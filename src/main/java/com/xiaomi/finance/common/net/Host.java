package com.xiaomi.finance.common.net;

import android.text.TextUtils;

/**
 * Base URL of a group of requests. Subclasses give the staging and online hosts and the service id
 * whose auth token their requests carry.
 */
public abstract class Host {
    /**
     * Java system property that, when set, replaces every host, e.g. "http://127.0.0.1:8090/" to
     * send all requests to a server on this machine.
     */
    public static final String PROPERTY_HOST = "finance.host";

    /**
     * Sends requests to the staging hosts; analytics record nothing while it is set.
     */
    public static boolean isStaging = false;

    public String getHost() {
        String host = System.getProperty(PROPERTY_HOST);
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return isStaging ? getStagingHost() : getOnlineHost();
    }

    public abstract String getStagingHost();

    public abstract String getOnlineHost();

    public abstract String getServiceId();
}
