// Stands in for the card-scanner SDK's IDCardQualityResult: the outcome of checking one frame.
package com.megvii.idcardquality;

import android.graphics.Bitmap;

import com.megvii.idcardquality.bean.IDCardAttr;

import java.util.List;

public class IDCardQualityResult {
    public enum IDCardFailedType {
        QUALITY_FAILED_TYPE_NOIDCARD,
        QUALITY_FAILED_TYPE_BLUR,
        QUALITY_FAILED_TYPE_BRIGHTNESSTOOHIGH,
        QUALITY_FAILED_TYPE_BRIGHTNESSTOOLOW,
        QUALITY_FAILED_TYPE_OUTSIDETHEROI,
        QUALITY_FAILED_TYPE_SIZETOOLARGE,
        QUALITY_FAILED_TYPE_SIZETOOSMALL,
        QUALITY_FAILED_TYPE_SPECULARHIGHLIGHT,
        QUALITY_FAILED_TYPE_TILT,
        QUALITY_FAILED_TYPE_SHADOW,
        QUALITY_FAILED_TYPE_WRONGSIDE
    }

    public List<IDCardFailedType> fails;
    public IDCardAttr attr;

    private int[] mCardPixels;
    private int mCardWidth;
    private int mCardHeight;

    IDCardQualityResult(IDCardAttr attr, List<IDCardFailedType> fails, int[] cardPixels,
            int cardWidth, int cardHeight) {
        this.attr = attr;
        this.fails = fails;
        mCardPixels = cardPixels;
        mCardWidth = cardWidth;
        mCardHeight = cardHeight;
    }

    public boolean isValid() {
        return fails.isEmpty();
    }

    /**
     * The card's region of the frame, null when the check failed.
     */
    public Bitmap croppedImageOfIDCard() {
        if (!isValid()) {
            return null;
        }
        return Bitmap.createBitmap(mCardPixels, mCardWidth, mCardHeight, Bitmap.Config.ARGB_8888);
    }
}
