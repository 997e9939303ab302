/*
 * Draws a dimmed mask over the preview with a rounded transparent window, outlines the window with
 * a colored ring, and can show a captured image inside it. The owner sets colors, radius and
 * stroke first, then the layout rect, and the window rect is derived from that. setResultImage and
 * getFinderRelativePosition both need that rect to exist.
 */
package com.xiaomi.finance.identity.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.finance.common.util.ImageUtils;

public class PreviewMaskFinderView extends View {
    private int mMaskColor;
    private int mStrokeColor;
    private final Paint mPaint;
    private RectF mFinderFrameRect;
    private RectF mFinderLayoutRect;
    private int mFinderFrameRadius;
    private PorterDuffXfermode mPorterDuff;
    private Bitmap mResultImage;
    /**
     * The ring width must be set before setFinderLayoutRect, which uses it to inset the window.
     */
    private int mFinderFrameStroke;

    public PreviewMaskFinderView(Context context) {
        this(context, null);
    }

    public PreviewMaskFinderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewMaskFinderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // needed for PorterDuff.Mode.CLEAR
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPorterDuff = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a layout rect has been set.
        if (mFinderFrameRect != null) {
            canvas.drawColor(mMaskColor);
            //draw round
            mPaint.setXfermode(null);
            // The ring is drawn with a plain xfermode, which is reset just above because each pass
            // leaves the paint in CLEAR mode.
            mPaint.setColor(mStrokeColor);
            canvas.drawRoundRect(mFinderLayoutRect, mFinderFrameRadius, mFinderFrameRadius, mPaint);
            //cut out the finder frame
            mPaint.setXfermode(mPorterDuff);
            // CLEAR erases the inner rect back to transparent and leaves only a ring of the stroke
            // color between the two rects.
            canvas.drawRoundRect(mFinderFrameRect, mFinderFrameRadius, mFinderFrameRadius, mPaint);

            if (mResultImage != null) {
                canvas.drawBitmap(mResultImage, null, mFinderFrameRect, null);
            }
        }
    }

    public void setMaskColor(int maskColor) {
        mMaskColor = maskColor;
    }

    public void setFinderFrameStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
    }

    public void setFinderFrameRadius(int finderFrameRadius) {
        mFinderFrameRadius = finderFrameRadius;
    }

    public void setFinderFrameStroke(int finderFrameStroke) {
        mFinderFrameStroke = finderFrameStroke;
    }

    public void setFinderLayoutRect(RectF finderLayoutRect) {
        mFinderLayoutRect = finderLayoutRect;
        // create Rect
        mFinderFrameRect = new RectF(finderLayoutRect);
        // For example, a layout rect (0, 0, 300, 200) with stroke 4 gives the window (4, 4, 296,
        // 196).
        mFinderFrameRect.inset(mFinderFrameStroke, mFinderFrameStroke);
    }

    public void setResultImage(Bitmap resultImage) {
        // The previous clipped bitmap is recycled because this view created it. The bitmap passed
        // in is only read and is not recycled here.
        if (mResultImage != null) {
            mResultImage.recycle();
            mResultImage = null;
        }
        if (resultImage == null) {
            mResultImage = null;
        } else {
            // This needs setFinderLayoutRect to have run first. The image is clipped to the
            // window's size and corner radius, for example 292 by 192 for the rect above.
            mResultImage = ImageUtils.clipToRoundRectBitmap(
                    resultImage,
                    (int) (mFinderFrameRect.right - mFinderFrameRect.left),
                    (int) (mFinderFrameRect.bottom - mFinderFrameRect.top),
                    mFinderFrameRadius);
        }
        invalidate();
    }

    public RectF getFinderRelativePosition() {
        RectF relativePosRect = new RectF();
        // Each edge becomes a fraction of the view's size, so left 4 in a 400-px-wide view gives
        // 0.01. Call this only after layout and after the layout rect is set.
        relativePosRect.left = mFinderFrameRect.left / getWidth();
        relativePosRect.top = mFinderFrameRect.top / getHeight();
        relativePosRect.right = mFinderFrameRect.right / getWidth();
        relativePosRect.bottom = mFinderFrameRect.bottom / getHeight();
        return relativePosRect;
    }
}
