/*
 * Hosts a single ImageCaptureFragment and passes the launching intent's extras on as its
 * arguments; permissions and the account manager come from the base activity.
 */
package com.xiaomi.finance.identity.ui;

import android.os.Bundle;

import com.xiaomi.finance.identity.util.UiUtils;

public class ImageCaptureActivity extends BaseIdentityActivity {
    private ImageCaptureFragment mFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = new ImageCaptureFragment();
        mFragment.setArguments(getIntent().getExtras());
        UiUtils.replaceFragment(this, mFragment, false);
    }

}
