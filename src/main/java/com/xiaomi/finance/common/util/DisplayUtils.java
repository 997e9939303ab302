/*
 * Pixel width and height come from the context's resource display metrics, so they follow that
 * context's current configuration, such as orientation.
 */
package com.xiaomi.finance.common.util;

import android.content.Context;

public class DisplayUtils {

    private DisplayUtils() {
    }

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
