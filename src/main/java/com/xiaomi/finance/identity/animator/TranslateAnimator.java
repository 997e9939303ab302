/*
 * Plays a two-step horizontal slide on a view: it first slides out to the left by the screen
 * width, then slides back in from the right edge to its resting place. The two animators and the
 * set that chains them are built on the first startAnimator call and stay bound to that first
 * view, so later calls replay on the same view. Listener callbacks fire when an update lands
 * exactly on an end value. endAnimator drops the listener and cancels the set.
 */
package com.xiaomi.finance.identity.animator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * 切换View平移动画效果
 */
public class TranslateAnimator implements BaseAnimator {

    private AnimatorSet mAnimatorSet;
    private ObjectAnimator mTranslateInRightAnimator;
    private ObjectAnimator mTranslateOutLeftAnimator;
    //平移动画时长
    private static final int ANIMATOR_DURATION = 500;
    private TranslateAnimatorListener mListener;
    //屏幕宽度元素
    private float mScreenWidth;

    public TranslateAnimator(Context context) {

        // Screen width in pixels from the default display, used as the slide distance in both
        // directions.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        mScreenWidth = point.x;
    }

    public TranslateAnimator(Context context, TranslateAnimatorListener listener) {
        this(context);
        mListener = listener;
    }

    public void setTranslateAnimatorListener(TranslateAnimatorListener listener) {
        mListener = listener;
    }

    @Override
    public void startAnimator(View targetView) {
        if (mTranslateInRightAnimator == null) {
            mTranslateInRightAnimator = ObjectAnimator.ofFloat(targetView, View.TRANSLATION_X, mScreenWidth, 0f).setDuration(ANIMATOR_DURATION);
            mTranslateInRightAnimator.setInterpolator(new DecelerateInterpolator());
        }
        // Listeners are cleared before being re-added so repeated starts don't stack duplicate
        // callbacks.
        mTranslateInRightAnimator.removeAllUpdateListeners();
        mTranslateInRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The in-slide ends at 0f, so this reports the view back in place; the check uses
                // exact float equality.
                if (mListener != null && (Float) animation.getAnimatedValue() == 0f) {
                    mListener.translateInRight();
                }
            }
        });
        if (mTranslateOutLeftAnimator == null) {
            mTranslateOutLeftAnimator = ObjectAnimator.ofFloat(targetView, View.TRANSLATION_X, 0f, -mScreenWidth).setDuration(ANIMATOR_DURATION);
            mTranslateOutLeftAnimator.setInterpolator(new AccelerateInterpolator());
        }
        mTranslateOutLeftAnimator.removeAllUpdateListeners();
        mTranslateOutLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The out-slide ends at -mScreenWidth, for example -1080 on a 1080-pixel-wide
                // screen.
                if (mListener != null && (Float) animation.getAnimatedValue() == -mScreenWidth) {
                    mListener.translateOutLeft();
                }
            }
        });
        if (mAnimatorSet == null) {
            mAnimatorSet = new AnimatorSet();
            // Out-left plays before in-right; this order is fixed when the set is first created.
            mAnimatorSet.playSequentially(mTranslateOutLeftAnimator, mTranslateInRightAnimator);
        }
        mAnimatorSet.start();
    }

    public void endAnimator() {
        // Cleared before cancel, so any later update finds no listener to call.
        mListener = null;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    public interface TranslateAnimatorListener {
        void translateInRight();

        void translateOutLeft();
    }
}
