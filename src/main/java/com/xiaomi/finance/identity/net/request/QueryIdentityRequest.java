package com.xiaomi.finance.identity.net.request;

import static com.xiaomi.finance.identity.net.RequestConstants.PATH_QUERY_IDENTITY_INFO;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.identity.data.IdentityResponse;

public class QueryIdentityRequest extends AuthRequest<IdentityResponse> {

    /**
     * GET with no parameters; the body parses as IdentityResponse rather than Response.
     */
    public QueryIdentityRequest(RequestCallback<IdentityResponse> callback) {
        super(Method.GET, PATH_QUERY_IDENTITY_INFO, TypeToken.get(IdentityResponse.class), callback);
    }
}
