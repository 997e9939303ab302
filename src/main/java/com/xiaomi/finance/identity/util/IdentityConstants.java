/*
 * Shared intent keys, result codes and server addresses for the identity flow.
 */
package com.xiaomi.finance.identity.util;

import com.xiaomi.finance.common.net.Host;

public interface IdentityConstants {
    /**
     * RESULT_CANCELED and RESULT_OK equal Activity's values of the same names, and the module's
     * own error codes start at 10.
     */
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;
    int RESULT_DEFAULT_ERROR = 10;
    int RESULT_VERIFY_FAILED = 11;
    int RESULT_PERMISSION_DENIED = 12;

    String IS_BIND = "isBind";
    String LOG_ID = "logId";
    String PROCESS_ID = "processId";
    String PARTNER_ID = "partnerId";

    String EXTRA_VERIFY_RESULT = "verifyResult";
    /**
     * The staging or production address is chosen from Host.isStaging once, when these fields are
     * initialized.
     */
    String URL_CLEAR_IDENTITY_INFO = Host.isStaging ? "http://staging.verify.example" : "https://verify.example";
    String URL_CLEAR_IDENTITY_ANONYMOUS = Host.isStaging ? "http://staging.verify.example/anonymous/apply"
            : "https://verify.example/anonymous/apply";
}
