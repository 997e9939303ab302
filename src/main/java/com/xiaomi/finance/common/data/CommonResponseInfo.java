/*
 * Gson-mapped status part of a server response, filled from the JSON keys errorCode and errorDesc;
 * isSuccess compares the code with 200.
 */
package com.xiaomi.finance.common.data;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every response: the server's error code (200 on success) and its description.
 */
public class CommonResponseInfo {
    private static final int CODE_SUCCESS = 200;

    @SerializedName("errorCode")
    private int mErrorCode;

    @SerializedName("errorDesc")
    private String mErrorDesc;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }

    public boolean isSuccess() {
        // A body without errorCode leaves the int at 0, and 0 counts as failure.
        return mErrorCode == CODE_SUCCESS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errorCode=" + mErrorCode + ", errorDesc=" + mErrorDesc + "}";
    }
}
