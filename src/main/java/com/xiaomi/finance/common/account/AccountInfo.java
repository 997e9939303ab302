/*
 * Mutable holder for one service's account id and token pieces; every field stays null until its
 * setter runs.
 */
package com.xiaomi.finance.common.account;

/**
 * The signed-in account's id and the parts of its auth token for one service.
 */
public class AccountInfo {
    private String mUserId;
    private String mAuthToken;
    private String mServiceToken;
    private String mSecurity;
    private String mPh;

    /**
     * HttpClient sends this value as the userId cookie of auth requests.
     */
    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * HttpClient sends this value as the serviceToken cookie of auth requests.
     */
    public String getServiceToken() {
        return mServiceToken;
    }

    public void setServiceToken(String serviceToken) {
        mServiceToken = serviceToken;
    }

    public void setSecurity(String security) {
        mSecurity = security;
    }

    public void setPh(String ph) {
        mPh = ph;
    }
}
