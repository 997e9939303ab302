/*
 * Entry activity that makes sure a Xiaomi account is signed in, then forwards the request to
 * VerifyIdentityActivity and relays its outcome. Control runs from the dangerous-permission grant
 * into loginMiAccount. That method succeeds at once when an account exists, or asks
 * mAccountManager to add one with an AddAccountCallback. The callback routes to parseIntent on
 * success or to a retry dialog on failure, and parseIntent turns the data Uri's query parameters
 * into extras. The verification activity's result is passed back to this activity's caller, and a
 * permission denial just closes the activity.
 */
package com.xiaomi.finance.identity.ui;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.ui.widget.SimpleDialogFragment;
import com.xiaomi.finance.identity.util.IdentityConstants;

import java.io.IOException;

/**
 * 入口activity：登录小米账户后跳转身份认证页面
 */
public class MainActivity extends BaseIdentityActivity {

    /**
     * Request code for the verification activity; onActivityResult does not check it, so any
     * returned result is relayed.
     */
    protected static final int REQUEST_CODE_VERIFY_IDENTITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode, String[] permissions) {
        // Only the dangerous-permissions request starts the login. Grants for other request codes
        // are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE_DANGEROUS) {
            loginMiAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("MainActivity onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
        // Hands the caller the same result code and data Intent that came back, then closes this
        // activity.
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onPermissionsDenied(int requestCode, String[] permissions) {
        // A denied permission ends the flow without setting a result here.
        finish();
    }

    /**
     * 登录小米账户
     */
    protected void login(AddAccountCallback callback) {
        // With an account already present, the callback's onSuccess runs directly on this thread
        // with no future; otherwise the callback goes to mAccountManager.addAccount and its run
        // method decides.
        if (!hasLogin()) {
            mAccountManager.addAccount(this, callback);
        } else {
            callback.onSuccess();
        }
    }

    @Override
    protected String[] getDangerousPermissions() {
        return DANGEROUS_PERMS.toArray(new String[DANGEROUS_PERMS.size()]);
    }

    /**
     * 解析URL参数并跳转认证Activity
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        Uri paramUri = intent.getData();
        // Without a data Uri the caller receives RESULT_PERMISSION_DENIED and the flow stops.
        if (paramUri == null) {
            LogUtils.e("parseIntent failed, url is null");
            setResult(IdentityConstants.RESULT_PERMISSION_DENIED);
            finish();
            return false;
        } else {
            Intent newIntent = new Intent();
            newIntent.setClass(this, VerifyIdentityActivity.class);

            // Starts from the incoming extras so caller-supplied values travel on; the three URL
            // parameters then overwrite any extras with the same keys.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            // getQueryParameter gives null for a missing parameter, which is stored as a null
            // String.
            bundle.putString("processId", paramUri.getQueryParameter("processId"));
            bundle.putString("partnerId", paramUri.getQueryParameter("partnerId"));
            // parseBoolean yields true only for "true" in any letter case; a missing or other
            // value gives false, e.g. isBind=1 gives false.
            bundle.putBoolean("isBind", Boolean.parseBoolean(paramUri.getQueryParameter("isBind")));

            newIntent.putExtras(bundle);
            // If a VerifyIdentityActivity is already in the task, activities above it are cleared
            // and that instance gets the intent through onNewIntent rather than being recreated.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(newIntent, REQUEST_CODE_VERIFY_IDENTITY);
        }
        return true;
    }

    /**
     * 登录小米账户失败弹框
     */
    private void showAccountLoginFailedDialog() {
        // Not cancelable, so the user must choose: OK runs the whole login again, Cancel closes
        // the activity.
        SimpleDialogFragment sdf = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1).setTitle(getString(R.string.alert_title_add_account_error)).
                setMessage(getString(R.string.alert_msg_add_account_error)).setCancelable(false).create();
        sdf.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginMiAccount();
            }
        });
        sdf.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        sdf.show(getFragmentManager(), null);
    }

    /**
     * 检查是否登录小米账户
     */
    private boolean hasLogin() {
        Account account = mAccountManager.getAccount(this);
        LogUtils.v("has login");
        // Counts as logged in only when an account exists and has a name.
        return (account != null && account.name != null);
    }

    /**
     * 登录小米账户
     */
    private void loginMiAccount() {
        login(new AddAccountCallback() {
            @Override
            void onFailed() {
                showAccountLoginFailedDialog();
            }

            @Override
            void onSuccess() {
                parseIntent();
            }
        });
    }

    /**
     * Turns an AccountManager result into one of two calls: onFailed for a cancelled, failed or
     * empty result or when no account is found afterwards, onSuccess otherwise.
     */
    public abstract class AddAccountCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle result = null;
            try {
                result = future.getResult();
            } catch (OperationCanceledException e) {
                LogUtils.e("login failed: user canceled.", e);
            } catch (IOException e) {
                LogUtils.e("login failed: io exception", e);
            } catch (AuthenticatorException e) {
                LogUtils.e("login failed: authenticator exception", e);
            }
            // result stays null whenever getResult threw, so each caught exception ends here in
            // onFailed.
            if (!future.isDone() || result == null) {
                LogUtils.d("login failed: authentication failed");
                onFailed();
                return;
            }

            // A non-null result is not enough on its own; the account is looked up again and must
            // now exist.
            Account account = mAccountManager.getAccount(MainActivity.this);
            if (account != null) {
                onSuccess();
            } else {
                LogUtils.d("login failed: no xiaomi account");
                onFailed();
            }
        }

        abstract void onFailed();

        abstract void onSuccess();
    }

}
