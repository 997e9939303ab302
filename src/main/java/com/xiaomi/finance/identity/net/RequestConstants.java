/*
 * Holds the form parameter names, endpoint paths and result codes used by the identity request
 * classes and the capture presenter. The paths have no leading slash, matching host strings that
 * end in one.
 */
package com.xiaomi.finance.identity.net;

public interface RequestConstants {

    String PARAM_PARTNER_ID = "partnerId";
    String PARAM_PROCESS_ID = "processId";
    String PARAM_IMAGE = "image";
    String PARAM_IMAGE_TYPE = "imageType";
    String PARAM_IS_BIND = "isBind";
    String PARAM_LOG_ID = "logId";
    String PARAM_DATA = "data";
    String PARAM_USER_ID = "userId";

    String PATH_GET_PERMISSION = "idcard/getPermissionSDK";
    String PATH_CARD_UPLOAD = "idcard/uploadSDK";
    String PATH_COMMIT = "idcard/commitSDK";
    String PATH_QUERY_IDENTITY_INFO = "query/queryIdentityInfo";

    /**
     * The presenter compares against none of these except NETWORK_ERROR, which it builds locally
     * in commit's failure path when no response body arrived.
     */
    interface ErrorCode {
        int SUCCESS = 200;
        int NETWORK_ERROR = -1;
        int REQUEST_PARAMS_ERROR = 100001;
        int SYSTEM_SERVICE_EXCEPTION = 100002;
        int INVALID_REQUEST = 100003;
        int FRONT_DETECT_ERROR = 100007;
        int USER_INFO_NOT_MATCH = 100006;
        int BACK_DETECT_ERROR = 100008;
        int XIAOMI_ID_HAS_BOUND_OTHER = 100009;
        int IDENTITY_HAS_BOUND_OTHER = 100010;
    }
}
