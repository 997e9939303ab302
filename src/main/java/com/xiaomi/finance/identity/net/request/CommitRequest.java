/*
 * Builds the POST that finishes an identity process, sending the process id, the partner id and a
 * bind flag. ImageCapturePresenter creates it in commit() from its stored fields, and the parsed
 * Response becomes the VerifyResult shown to the view.
 */
package com.xiaomi.finance.identity.net.request;

import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_IS_BIND;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_PARTNER_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_PROCESS_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PATH_COMMIT;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.identity.data.Response;

public class CommitRequest extends AuthRequest<Response> {

    public CommitRequest(String processId, String partnerId, boolean isBind, RequestCallback<Response> callback) {
        // POST, as for the permission and upload requests; the identity query uses GET.
        super(Method.POST, PATH_COMMIT, TypeToken.get(Response.class), callback);
        // The boolean is sent as text, so isBind true sends isBind=1 and false sends isBind=0.
        addParams(PARAM_PROCESS_ID, processId)
                .addParams(PARAM_PARTNER_ID, partnerId)
                .addParams(PARAM_IS_BIND, String.valueOf(isBind ? 1 : 0));
    }


}
