package com.xiaomi.finance.common.net;

/**
 * Why a request failed: an HTTP status, or one of the own codes below when no status was had.
 */
public class ErrorInfo {
    public static final int CODE_NETWORK_ERROR = -1;
    public static final int CODE_NO_ACCOUNT = -2;
    public static final int CODE_PARSE_ERROR = -3;

    private final int mCode;
    private final String mMessage;

    public ErrorInfo(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + mCode + ", message=" + mMessage + "}";
    }
}
