/*
 * Parses response bodies as JSON into the type held by a TypeToken, using one Gson instance built
 * in the constructor from getGson, and marks every such request as PASSPORT, so isAuth and isCrypt
 * both return true.
 */
package com.xiaomi.finance.common.net.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.data.CommonResponseInfo;
import com.xiaomi.finance.common.net.RequestCallback;

import java.io.IOException;

public abstract class GsonRequest<T extends CommonResponseInfo> extends BaseRequest<T> {
    private Gson mGson;
    private TypeToken<T> mTypeToken;

    public GsonRequest(int method, String path, TypeToken<T> token) {
        this(method, path, token, null);
    }

    public GsonRequest(int method, String path, TypeToken<T> token, RequestCallback<T> callback) {
        super(method, path, callback);

        mGson = getGson();
        mTypeToken = token;

        mRequestType = RequestType.PASSPORT;
    }

    @Override
    public T parseBody(String content) throws IOException {
        try {
            // Any parsing failure, including malformed JSON, is rethrown as an IOException
            // wrapping the cause.
            return mGson.fromJson(content, mTypeToken.getType());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public Gson getGson() {
        return new Gson();
    }
}
