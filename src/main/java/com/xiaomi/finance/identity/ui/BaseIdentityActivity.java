/*
 * Base activity for the identity screens that creates an account manager and requests runtime
 * permissions at creation.
 */
package com.xiaomi.finance.identity.ui;

import android.Manifest;
import android.os.Bundle;

import com.xiaomi.finance.common.account.AccountManagerFactory;
import com.xiaomi.finance.common.account.IAccountManager;
import com.xiaomi.finance.common.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseIdentityActivity extends BaseActivity {
    /**
     * Runtime permissions the identity screens need, account access and the camera, filled once in
     * the static block.
     */
    protected final static List<String> DANGEROUS_PERMS = new ArrayList<>();

    static {
        DANGEROUS_PERMS.add(Manifest.permission.GET_ACCOUNTS);
        DANGEROUS_PERMS.add(Manifest.permission.CAMERA);
    }

    protected IAccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account manager is created before the permission request, so subclasses can use it
        // once super.onCreate returns.
        mAccountManager = AccountManagerFactory.createAccountManager();
        // Asks for the permissions on every create.
        requestPermissions(PERMISSION_REQUEST_CODE_DANGEROUS, getDangerousPermissions());
    }

}
