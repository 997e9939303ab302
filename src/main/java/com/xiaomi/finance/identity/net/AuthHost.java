/*
 * Returns fixed staging and online base addresses and the service id "identity-api" through the
 * three Host getters. This class returns both addresses and leaves the choice between them to its
 * callers.
 */
package com.xiaomi.finance.identity.net;

import com.xiaomi.finance.common.net.Host;

public class AuthHost extends Host {

    private static final String SERVICE_ID = "identity-api";

    private static final String SERVER_ONLINE = "https://online.auth.example/";
    private static String SERVER_STAGING = "http://staging.auth.example/";

    @Override
    public String getStagingHost() {
        return SERVER_STAGING;
    }

    @Override
    public String getOnlineHost() {
        return SERVER_ONLINE;
    }

    @Override
    public String getServiceId() {
        return SERVICE_ID;
    }
}
