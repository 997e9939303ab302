package com.xiaomi.finance.common.net;

/**
 * A parsed response body. It counts as successful when the body gave a result.
 */
public class Response<T> {
    public T mResult;

    public static <T> Response<T> success(T result) {
        Response<T> response = new Response<>();
        response.mResult = result;
        return response;
    }

    public boolean isSuccess() {
        return mResult != null;
    }
}
