/*
 * Gson-mapped reply that adds partner, user and process id strings to the common response fields,
 * with plain getters and no checks beyond the inherited ones.
 */
package com.xiaomi.finance.identity.data;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.finance.common.data.CommonResponseInfo;

public class Response extends CommonResponseInfo {
    @SerializedName("partnerId")
    private String mPartnerId;

    @SerializedName("userId")
    private String mUserId;

    @SerializedName("processId")
    private String mProcessId;

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getProcessId() {
        return mProcessId;
    }
}
