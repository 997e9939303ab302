/*
 * Two identity card sides, each holding an integer code: front is 1 and back is 2.
 */
package com.xiaomi.finance.identity.data;

public enum CardSide {
    /**
     * 身份证正面
     */
    FRONT(1),

    /**
     * 身份证反面
     */
    BACK(2);

    private int mType;

    CardSide(int value) {
        mType = value;
    }

    public int getType() {
        return mType;
    }
}
