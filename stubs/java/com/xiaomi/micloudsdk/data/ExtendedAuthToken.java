// Stands in for the cloud SDK's ExtendedAuthToken: a service token and the security key that
// signs and encodes requests.
package com.xiaomi.micloudsdk.data;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    public ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }
}
