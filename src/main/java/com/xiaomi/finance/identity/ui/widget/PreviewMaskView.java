/*
 * Holds the finder view and a border view inflated from identity_mask_content. It feeds the finder
 * its style attributes and, on the first layout, the border's bounds. A listener then learns the
 * window's position as fractions of the finder view's size. setResultImage swaps the border for a
 * captured image.
 */
package com.xiaomi.finance.identity.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;

public class PreviewMaskView extends FrameLayout {
    private RectF mFinderLayoutRect;
    private PreviewMaskFinderView mPreviewMaskFinderView;
    private View mFinderBorder;

    private int mMaskColor;
    private int mFinderFrameStrokeColor;
    private int mFinderFrameRadius;
    private int mFinderFrameStroke;

    private PreviewMaskViewListener mPreviewMaskViewListener;

    public PreviewMaskView(Context context) {
        this(context, null);
    }

    public PreviewMaskView(Context context, AttributeSet attrs) {
        // Attributes not set in XML come from the theme's maskStyle, then from DefaultMaskStyle.
        this(context, attrs, R.attr.maskStyle);
    }

    public PreviewMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewMaskView,
                defStyle, R.style.DefaultMaskStyle);
        // Missing values default to 0.
        mMaskColor = a.getColor(R.styleable.PreviewMaskView_maskBackground, 0);
        mFinderFrameStrokeColor = a.getColor(R.styleable.PreviewMaskView_finderStrokeColor, 0);
        mFinderFrameRadius = a.getDimensionPixelSize(R.styleable.PreviewMaskView_finderRadius, 0);
        mFinderFrameStroke = a.getDimensionPixelSize(R.styleable.PreviewMaskView_finderStroke, 0);
        a.recycle();
        // init runs after the attributes are read, so the finder view has its stroke before its
        // rect is computed.
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.v("PreviewMaskView onLayout left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom);
        // This runs only on the first layout, and later layouts keep that first rect. A listener
        // must be set before the first layout to receive onFinderFrameCreate.
        if (mFinderLayoutRect == null && mPreviewMaskFinderView != null) {
            // The border's own edges, in its parent's coordinates, become the outer rect of the
            // ring.
            mFinderLayoutRect = new RectF(mFinderBorder.getLeft(), mFinderBorder.getTop(), mFinderBorder.getRight(), mFinderBorder.getBottom());
            mPreviewMaskFinderView.setFinderLayoutRect(mFinderLayoutRect);
            if (mPreviewMaskViewListener != null) {
                mPreviewMaskViewListener.onFinderFrameCreate(mPreviewMaskFinderView.getFinderRelativePosition());
            }
        }
    }

    public void setPreviewMaskViewListener(PreviewMaskViewListener previewMaskViewListener) {
        mPreviewMaskViewListener = previewMaskViewListener;
    }

    public void setResultImage(Bitmap resultImage) {
        // The border is hidden while an image is shown and shown again when the image is cleared
        // with null.
        mFinderBorder.setVisibility(resultImage != null ? INVISIBLE : VISIBLE);
        mPreviewMaskFinderView.setResultImage(resultImage);
    }

    public RectF getMaskRelativePosition() {
        // These are the same fractions sent to the listener, and they are valid only after the
        // first layout.
        return mPreviewMaskFinderView.getFinderRelativePosition();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.identity_mask_content, this);
        mPreviewMaskFinderView = (PreviewMaskFinderView) findViewById(R.id.finder_view);
        mFinderBorder = findViewById(R.id.finder_border);
        mPreviewMaskFinderView.setMaskColor(mMaskColor);
        mPreviewMaskFinderView.setFinderFrameStrokeColor(mFinderFrameStrokeColor);
        mPreviewMaskFinderView.setFinderFrameStroke(mFinderFrameStroke);
        mPreviewMaskFinderView.setFinderFrameRadius(mFinderFrameRadius);
    }

    public interface PreviewMaskViewListener {
        void onFinderFrameCreate(RectF finderRect);
    }
}
