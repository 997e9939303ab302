/*
 * Base class for the identity service's JSON requests. It sets the request type to AUTH and points
 * every subclass at AuthHost, and GsonRequest parses the body into T through the TypeToken.
 */
package com.xiaomi.finance.identity.net.request;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.data.CommonResponseInfo;
import com.xiaomi.finance.common.net.Host;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.net.request.BaseRequest;
import com.xiaomi.finance.common.net.request.GsonRequest;
import com.xiaomi.finance.identity.net.AuthHost;

public class AuthRequest<T extends CommonResponseInfo> extends GsonRequest<T> {
    public AuthRequest(int method, String subPath,
                       TypeToken<T> token) {
        this(method, subPath, token, null);
    }

    public AuthRequest(int method, String subPath,
                       TypeToken<T> token, RequestCallback<T> callback) {
        super(method, subPath, token, callback);
        // Set after super() returns, so AUTH overrides any type the GsonRequest constructor may
        // have assigned.
        mRequestType = BaseRequest.RequestType.AUTH;
    }

    @Override
    public Host onCreateHost() {
        return new AuthHost();
    }
}
