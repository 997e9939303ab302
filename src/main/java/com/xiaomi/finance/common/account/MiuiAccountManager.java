/*
 * Wraps Android's AccountManager for accounts of type com.xiaomi. loadAccountInfo takes the first
 * account from getAccount, blocks on getAuthToken, and parses the token with ExtendedAuthToken. It
 * puts the result, plus a value read from the account's user data, into an AccountInfo. If the
 * token cannot be parsed, it invalidates the token through resetAccount and retries once, counted
 * per thread. A missing account or result, a token still unparsable after the retry, or any of the
 * three caught exceptions yields null.
 */
package com.xiaomi.finance.common.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.finance.common.util.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MiuiAccountManager implements IAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    /**
     * Upper bound on the blocking wait for the token: 30000 ms, or 30 seconds.
     */
    private static final int GET_AUTH_TOKEN_TIMEOUT = 30000;
    private static final String SERVICE_ID = "identity-api";
    /**
     * Invalidate-and-retry rounds allowed for an unparsable token; with 1, a second bad token ends
     * in null.
     */
    private static final int MAX_RETRY_COUNT = 1;

    /**
     * Per-thread so that calls on different threads keep separate counts; each thread starts at 0.
     */
    private ThreadLocal<Integer> mRetryCount = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    @Override
    public AccountInfo loadAccountInfo(Context context) {
        return loadAccountInfo(context, SERVICE_ID);
    }

    /**
     * Get Xiaomi MiuiAccount for the given service. if current context is instance of Activity, AM will popup password dialog if authToken is
     * expired.
     */
    @Override
    public AccountInfo loadAccountInfo(Context context, String serviceId) {
        AccountInfo info = null;
        Account account = getAccount(context);
        if (account != null) {
            info = new AccountInfo();
            AccountManagerFuture<Bundle> future;

            // get auth token synchronously
            if (context instanceof Activity) {
                future = AccountManager.get(context).getAuthToken(account, serviceId, null, (Activity) context, null, null);
            } else {
                // Without an activity, notifyAuthFailure is true, so AccountManager posts a
                // notification instead of showing a prompt when credentials are needed.
                future = AccountManager.get(context).getAuthToken(account, serviceId, null, true, null, null);
            }
            try {
                // Blocks the calling thread; a timeout or cancellation surfaces as
                // OperationCanceledException, which is caught below.
                Bundle result = future.getResult(GET_AUTH_TOKEN_TIMEOUT, TimeUnit.MILLISECONDS);
                if (future.isDone() && null != result) {
                    info.setUserId(result.getString(AccountManager.KEY_ACCOUNT_NAME));

                    // decode AuthToken() and get extra info
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                    info.setAuthToken(authToken);
                    ExtendedAuthToken extendedAuthToken = ExtendedAuthToken.parse(authToken);
                    if (extendedAuthToken != null) {
                        // A good token ends any retry sequence, so a later call on this thread
                        // again gets its full retry.
                        mRetryCount.set(0);

                        info.setServiceToken(extendedAuthToken.authToken);
                        info.setSecurity(extendedAuthToken.security);

                        // get extra info
                        String sidPhString = AccountManager.get(context).getUserData(account, serviceId + "_ph");
                        if (!TextUtils.isEmpty(sidPhString)) {
                            String[] sidPhs = sidPhString.split(",");
                            // Only exactly two comma-separated parts with a non-empty second part
                            // set ph: "a,b" gives "b", while "a" or "a,b,c" leave it unset.
                            if (sidPhs.length == 2 && !TextUtils.isEmpty(sidPhs[1])) {
                                info.setPh(sidPhs[1]);
                            }
                        } else {
                            LogUtils.e("The data of sidPh is empty!!");
                        }
                    } else {
                        // Trace with MAX_RETRY_COUNT 1: the first bad token sees 0, sets 1,
                        // invalidates and recurses; if the recursive call also gets a bad token,
                        // it sees 1, resets to 0 and returns null.
                        if (mRetryCount.get() < MAX_RETRY_COUNT) {
                            LogUtils.d("getAuthToken met an invalid token,so invalidateAuthToken.");
                            mRetryCount.set(mRetryCount.get() + 1);
                            // Invalidating the cached token makes the next getAuthToken fetch a
                            // fresh one rather than return the same value.
                            resetAccount(context, info.getAuthToken());
                            // get token again; the count is reset however the retry ends
                            try {
                                return loadAccountInfo(context, serviceId);
                            } finally {
                                mRetryCount.set(0);
                            }
                        } else {
                            mRetryCount.set(0);
                            LogUtils.w("After invalidating the AuthToken,but result is still invalid.");
                            info = null;
                        }
                    }
                } else {
                    info = null;
                }

            } catch (OperationCanceledException e) {
                LogUtils.e("loadAccountInfo invoke failed with an OperationCanceledException!So return null!", e);
                info = null;
            } catch (AuthenticatorException e) {
                LogUtils.e("loadAccountInfo invoke failed with an AuthenticatorException!So return null!", e);
                info = null;
            } catch (IOException e) {
                LogUtils.e("loadAccountInfo invoke failed with an IOException!So return null!", e);
                info = null;
            }
        }
        return info;
    }

    @Override
    public void resetAccount(Context context, String authToken) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, authToken);
    }

    @Override
    public Account getAccount(Context context) {
        Account account = null;
        // Only the first account of the type is used; an empty array yields null.
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(Activity context, AccountManagerCallback callback) {
        AccountManager am = AccountManager.get(context.getApplicationContext());

        // Passing the activity lets AccountManager launch the add-account screen directly. A null
        // handler makes AccountManager run the callback on the main thread.
        return am.addAccount(ACCOUNT_TYPE, null, null, null, context, callback, null);
    }
}
