package com.xiaomi.finance.identity.animator;

import android.view.View;

/**
 * 定义动画效果的基类
 */
public interface BaseAnimator {

    /**
     * 动画开始
     *
     * @param view 需要动画效果的view
     */
    public void startAnimator(View view);

    /**
     * 动画结束
     */
    public void endAnimator();
}
