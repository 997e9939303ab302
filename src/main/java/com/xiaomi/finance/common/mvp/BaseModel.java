/*
 * Base for models that keeps only the application context of the given one; a null context fails
 * the constructor's assertion.
 */
package com.xiaomi.finance.common.mvp;

import android.content.Context;

import junit.framework.Assert;

abstract public class BaseModel implements IModel {
    private Context mContext;

    public BaseModel(Context context) {
        Assert.assertNotNull(context);
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
