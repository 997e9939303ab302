/*
 * Hosts a ResultFragment that displays the verification outcome, passing it this activity's intent
 * extras as arguments; it requests the same dangerous-permission set as MainActivity.
 */
package com.xiaomi.finance.identity.ui;

import android.os.Bundle;

import com.xiaomi.finance.identity.util.UiUtils;

/**
 * 认证结果activity
 */
public class ResultActivity extends BaseIdentityActivity {
    private ResultFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new ResultFragment();
        Bundle bundle = getIntent().getExtras();
        mFragment.setArguments(bundle);
        UiUtils.replaceFragment(this, mFragment, false);
    }

    @Override
    protected String[] getDangerousPermissions() {
        return DANGEROUS_PERMS.toArray(new String[DANGEROUS_PERMS.size()]);
    }
}
