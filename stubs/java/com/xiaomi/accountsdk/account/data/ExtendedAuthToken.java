// Stands in for the account SDK's ExtendedAuthToken: an account auth token of the form
// "serviceToken,security".
package com.xiaomi.accountsdk.account.data;

import android.text.TextUtils;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /**
     * Null unless the text is two non-empty parts joined by one comma.
     */
    public static ExtendedAuthToken parse(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return null;
        }
        String[] parts = plain.split(",", -1);
        if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            return null;
        }
        return new ExtendedAuthToken(parts[0], parts[1]);
    }
}
