/*
 * Parcelable holder of a commit's error code and description; only code 200 counts as success.
 */
package com.xiaomi.finance.identity.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer to a commit, handed to the result screen as the extra "verifyResult".
 */
public class VerifyResult implements Parcelable {
    private static final int CODE_SUCCESS = 200;

    private final int mErrorCode;
    private final String mErrorDesc;

    public VerifyResult(int errorCode, String errorDesc) {
        mErrorCode = errorCode;
        mErrorDesc = errorDesc;
    }

    /**
     * Must read in writeToParcel's order, int then string; changing one side alone would misread
     * every restored result.
     */
    protected VerifyResult(Parcel in) {
        mErrorCode = in.readInt();
        mErrorDesc = in.readString();
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == CODE_SUCCESS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its exact public static name when it rebuilds the object from a
     * Parcel.
     */
    public static final Creator<VerifyResult> CREATOR = new Creator<VerifyResult>() {
        @Override
        public VerifyResult createFromParcel(Parcel in) {
            return new VerifyResult(in);
        }

        @Override
        public VerifyResult[] newArray(int size) {
            return new VerifyResult[size];
        }
    };
}
