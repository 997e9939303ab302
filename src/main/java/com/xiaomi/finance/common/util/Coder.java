package com.xiaomi.finance.common.util;

import android.util.Base64;

public class Coder {

    private Coder() {
    }

    /**
     * Base64 in one line, with no line breaks.
     */
    public static String encodeBase64NoWrap(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
