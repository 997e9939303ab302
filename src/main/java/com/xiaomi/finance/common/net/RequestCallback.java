package com.xiaomi.finance.common.net;

/**
 * Result of a request, called on the main thread.
 */
public interface RequestCallback<T> {
    void onResponse(T data);

    void onFailed(ErrorInfo err);
}
