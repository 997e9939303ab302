/*
 * Account operations that callers reach through AccountManagerFactory: find the account,
 * invalidate a token, start adding an account, and load token details for a named service or
 * without a service name.
 */
package com.xiaomi.finance.common.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface IAccountManager {

    Account getAccount(Context context);

    void resetAccount(Context context, String authToken);

    AccountManagerFuture<Bundle> addAccount(Activity context, AccountManagerCallback callback);

    AccountInfo loadAccountInfo(Context context, String serviceName);

    AccountInfo loadAccountInfo(Context context);
}
