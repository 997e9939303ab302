/*
 * Posts the log id and partner id to ask for permission to start a verification. On success the
 * presenter takes the process id from the Response and sends it with every later upload and
 * commit.
 */
package com.xiaomi.finance.identity.net.request;

import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_LOG_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_PARTNER_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PATH_GET_PERMISSION;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.identity.data.Response;

public class GetPermissionRequest extends AuthRequest<Response> {

    public GetPermissionRequest(String logId, String partnerId,
                                RequestCallback<Response> callback) {
        super(Method.POST, PATH_GET_PERMISSION, TypeToken.get(Response.class), callback);

        // The log id equals the partner id when the arguments carried no separate logId.
        addParams(PARAM_LOG_ID, logId)
                .addParams(PARAM_PARTNER_ID, partnerId);

    }
}
