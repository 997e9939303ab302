/*
 * Hosts a VerifyIdentityFragment built from the launching intent's extras.
 */
package com.xiaomi.finance.identity.ui;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.finance.common.ui.BaseActivity;
import com.xiaomi.finance.identity.util.UiUtils;

/**
 * 身份证认证activity
 */
public class VerifyIdentityActivity extends BaseActivity {
    private VerifyIdentityFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new VerifyIdentityFragment();
        Bundle bundle = getIntent().getExtras();
        mFragment.setArguments(bundle);
        UiUtils.replaceFragment(this, mFragment, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets new intents here; storing the intent makes getIntent return the
        // latest one, but the fragment keeps the arguments it was created with.
        setIntent(intent);
    }

}
