/*
 * Fragment base that gates a login on the accounts permission. doLogin asks for GET_ACCOUNTS under
 * its own request code; once granted, it starts the add-account flow only if no named account is
 * present, and if denied it closes via finish. The account manager is created in doCreate, so
 * hasLogin and login need that step to have run first. The completion callback checks again for an
 * account and calls onLoginSuccess or onLoginFailed, both empty for subclasses to fill.
 */
package com.xiaomi.finance.common.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.xiaomi.finance.common.account.AccountManagerFactory;
import com.xiaomi.finance.common.account.IAccountManager;
import com.xiaomi.finance.common.mvp.BaseFragment;
import com.xiaomi.finance.common.util.LogUtils;

public class LoginFragment extends BaseFragment {
    public static final int PERMISSION_REQUEST_CODE_LOGIN = 32;

    private IAccountManager mAccountManager;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mAccountManager = AccountManagerFactory.createAccountManager();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode, String[] permissions) {
        super.onAllPermissionsGranted(requestCode, permissions);

        // Other request codes get only the base behaviour, so permissions requested for other
        // reasons never start a login.
        if (requestCode == PERMISSION_REQUEST_CODE_LOGIN && !hasLogin()) {
            login(null);
        }
    }

    protected boolean hasLogin() {
        Account account = mAccountManager.getAccount(mContext);
        LogUtils.d("hasLogin");

        // An account whose name is null counts as not logged in.
        return account != null && account.name != null;
    }

    @Override
    protected void onPermissionsDenied(int requestCode, String[] permissions) {
        if (requestCode == PERMISSION_REQUEST_CODE_LOGIN) {
            finish();
        }
    }

    protected boolean needLogin() {
        return true;
    }

    protected void login(final AccountManagerCallback callback) {
        // A null callback falls back to the shared default callback below.
        mAccountManager.addAccount(mActivity, (callback == null) ? mAccountManagerCallback : callback);
    }

    private AccountManagerCallback mAccountManagerCallback = new AccountManagerCallback() {
        @Override
        public void run(AccountManagerFuture future) {
            LogUtils.d("AccountManagerCallback called");
            // The future's result is not read; success is judged only by whether an account exists
            // afterwards, without the name check hasLogin makes.
            Account account = mAccountManager.getAccount(mContext);
            if (account != null) {
                onLoginSuccess();
            } else {
                LogUtils.d("login failed: no xiaomi account");
                onLoginFailed();
            }
        }
    };

    protected void onLoginSuccess() {
    }

    protected void onLoginFailed() {
    }

    public void doLogin() {
        requestPermissions(PERMISSION_REQUEST_CODE_LOGIN, Manifest.permission.GET_ACCOUNTS);
    }
}
