/*
 * Gson-mapped reply for an identity lookup that adds partner, user and process ids to the common
 * response fields, plus a nested data object holding verification status, card number, card name
 * and verification time. isSuccess tightens the inherited check, so a reply counts as successful
 * only when the data object exists and carries a card name.
 */
package com.xiaomi.finance.identity.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.finance.common.data.CommonResponseInfo;

public class IdentityResponse extends CommonResponseInfo {
    public static class IdentityInfo {
        //验证状态
        @SerializedName("verifyStatus")
        private String mVerifyStatus;

        //身份证号
        @SerializedName("idCardNo")
        private String mIdCardNo;

        //身份证姓名
        @SerializedName("idCardName")
        private String mIdCardName;
        //验证时间
        @SerializedName("verifyTime")
        private String mVerifyTime;

        public String getVerifyStatus() {
            return mVerifyStatus;
        }

        public String getIdCardNo() {
            return mIdCardNo;
        }

        public String getIdCardName() {
            return mIdCardName;
        }

        public String getVerifyTime() {
            return mVerifyTime;
        }
    }

    @SerializedName("partnerId")
    private String mPartnerId;

    @SerializedName("userId")
    private String mUserId;

    @SerializedName("processId")
    private String mProcessId;

    @SerializedName("data")
    private IdentityInfo mIdentityInfo;

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getProcessId() {
        return mProcessId;
    }

    public IdentityInfo getData() {
        return mIdentityInfo;
    }

    /**
     * For example, a reply that passes the base check and has a data object but an empty or null
     * idCardName still returns false, so a caller that reads getData() after a true result always
     * finds a name.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && mIdentityInfo != null && !TextUtils.isEmpty(mIdentityInfo.getIdCardName());
    }
}
