/*
 * Holds everything a network call needs before and after it runs: the method, a path joined to a
 * host that the subclass supplies, and parameters, cookies and headers gathered through chainable
 * adders. After the exchange, setResponse hands the raw body to the subclass's parseBody and wraps
 * the result as a success, which isSuccess and getResult then read. The request type drives isAuth
 * and isCrypt; it starts as NORMAL and subclasses may raise it.
 */
package com.xiaomi.finance.common.net.request;

import android.text.TextUtils;

import com.xiaomi.finance.common.net.Host;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.net.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> {
    protected Response<T> mResponse;
    protected Host mHost;
    protected RequestType mRequestType;
    private int mMethod = Method.GET;
    /**
     * These maps are handed out directly by their getters, so callers can change them in place; a
     * repeated key overwrites the earlier value.
     */
    private final Map<String, String> mParams = new HashMap<>();
    private final Map<String, String> mCookies = new HashMap<>();
    private final Map<String, String> mHeaders = new HashMap<>();

    private String mPath;
    private RequestCallback<T> mCallback;

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    public enum RequestType {
        NORMAL,
        AUTH,
        PASSPORT
    }

    protected BaseRequest(int method, String path, RequestCallback<T> callback) {
        // onCreateHost is an overridable call made from the base constructor, so a subclass's own
        // fields are not yet set when it runs and the host must not depend on them.
        this.mHost = onCreateHost();
        this.mRequestType = RequestType.NORMAL;

        mMethod = method;
        mPath = path;
        mCallback = callback;
    }

    public BaseRequest<T> addParams(String key, String value) {
        // Null or empty values are dropped, so addParams("page", "") leaves the map unchanged,
        // while addCookie and addHeader store any value.
        if (!TextUtils.isEmpty(value)) {
            mParams.put(key, value);
        }
        return this;
    }

    public void addExtraParams() {

    }

    public BaseRequest<T> addCookie(String key, String value) {
        mCookies.put(key, value);
        return this;
    }

    public BaseRequest<T> addHeader(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public Map<String, String> getCookies() {
        return mCookies;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getUrl() {
        // Plain concatenation, so either the host must end with a slash or the path must start
        // with one.
        return mHost.getHost() + mPath;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    // AUTH and every later request type need authentication
    public boolean isAuth() {
        // With the declared order NORMAL, AUTH, PASSPORT, both AUTH and PASSPORT return true, so
        // reordering the enum changes the result.
        return mRequestType.compareTo(RequestType.AUTH) >= 0;
    }

    public boolean isCrypt() {
        return mRequestType == RequestType.PASSPORT;
    }

    public int getMethod() {
        return mMethod;
    }

    public Response<T> getResponse() {
        return mResponse;
    }

    public T getResult() {
        // Stays null until setResponse has completed once.
        return (mResponse == null) ? null : mResponse.mResult;
    }

    public RequestCallback<T> getCallback() {
        return mCallback;
    }

    public void setCallback(RequestCallback<T> callback) {
        mCallback = callback;
    }

    public void setResponse(String content) throws IOException {
        // If parseBody throws, mResponse keeps its previous value and the IOException reaches the
        // caller.
        mResponse = Response.success(parseBody(content));
    }

    public boolean isSuccess() {
        return mResponse != null && mResponse.isSuccess();
    }

    public Host getHost() {
        return mHost;
    }

    public abstract Host onCreateHost();

    abstract T parseBody(String responseBody) throws IOException;
}
