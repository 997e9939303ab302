// Stands in for the card-scanner SDK's quality check. It runs no model: it judges the region of
// interest of a frame by its brightness and contrast.
package com.megvii.idcardquality;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import com.megvii.idcardquality.bean.IDCardAttr;

import java.util.ArrayList;
import java.util.List;

public class IDCardQualityAssessment {
    private static final int BRIGHTNESS_MAX = 220;
    private static final int BRIGHTNESS_MIN = 40;
    /**
     * A region whose luma spreads less than this shows no card, only a plain surface.
     */
    private static final int CONTRAST_MIN = 12;

    /**
     * Returns whether a model was given; this stand-in does not use it.
     */
    public boolean init(Context context, byte[] model) {
        return model != null && model.length > 0;
    }

    /**
     * Checks the region roi of an NV21 frame of width x height.
     */
    public IDCardQualityResult getQuality(byte[] nv21, int width, int height,
            IDCardAttr.IDCardSide side, Rect roi) {
        IDCardAttr attr = new IDCardAttr();
        attr.side = side;
        List<IDCardQualityResult.IDCardFailedType> fails = new ArrayList<>();
        if (roi.isEmpty() || roi.left < 0 || roi.top < 0 || roi.right > width
                || roi.bottom > height) {
            fails.add(IDCardQualityResult.IDCardFailedType.QUALITY_FAILED_TYPE_OUTSIDETHEROI);
            return new IDCardQualityResult(attr, fails, null, 0, 0);
        }

        int cardWidth = roi.width();
        int cardHeight = roi.height();
        int[] cardPixels = new int[cardWidth * cardHeight];
        long sum = 0;
        long squareSum = 0;
        for (int y = 0; y < cardHeight; y++) {
            for (int x = 0; x < cardWidth; x++) {
                // The first width * height bytes of NV21 are the luma plane.
                int luma = nv21[(roi.top + y) * width + roi.left + x] & 0xff;
                cardPixels[y * cardWidth + x] = Color.rgb(luma, luma, luma);
                sum += luma;
                squareSum += luma * luma;
            }
        }
        int count = cardPixels.length;
        double mean = (double) sum / count;
        double deviation = Math.sqrt(Math.max(0, (double) squareSum / count - mean * mean));

        if (mean > BRIGHTNESS_MAX) {
            fails.add(IDCardQualityResult.IDCardFailedType.QUALITY_FAILED_TYPE_BRIGHTNESSTOOHIGH);
        } else if (mean < BRIGHTNESS_MIN) {
            fails.add(IDCardQualityResult.IDCardFailedType.QUALITY_FAILED_TYPE_BRIGHTNESSTOOLOW);
        } else if (deviation < CONTRAST_MIN) {
            fails.add(IDCardQualityResult.IDCardFailedType.QUALITY_FAILED_TYPE_NOIDCARD);
        }
        return new IDCardQualityResult(attr, fails, cardPixels, cardWidth, cardHeight);
    }

    /**
     * Nothing to free: this stand-in holds no native state.
     */
    public void release() {
    }
}
