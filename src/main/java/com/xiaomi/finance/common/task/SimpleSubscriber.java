package com.xiaomi.finance.common.task;

import com.xiaomi.finance.common.util.LogUtils;

import rx.Subscriber;

/**
 * A Subscriber whose callbacks do nothing except log errors, so subclasses override only what
 * they need and may call super.
 */
public class SimpleSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.e("SimpleSubscriber onError", e);
    }

    @Override
    public void onNext(T t) {
    }
}
