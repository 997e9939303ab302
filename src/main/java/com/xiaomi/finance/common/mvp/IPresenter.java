/*
 * Presenter lifecycle that BaseFragment drives: init on create, attach on resume, detach on pause,
 * release on destroy.
 */
package com.xiaomi.finance.common.mvp;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

public interface IPresenter<T extends IView> extends Serializable {
    void init(Context context, Bundle args);

    void attach(T view);

    void detach();

    void release();
}
