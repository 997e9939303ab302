/*
 * Base fragment for the identity screens, built on the login fragment. It reads the partner id
 * from its arguments, checks login on every resume, and offers dialogs that either retry login or
 * close the screen when login fails or the account has changed.
 */
package com.xiaomi.finance.identity.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.finance.common.ui.LoginFragment;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.ui.widget.SimpleDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class BaseIdentityFragment extends LoginFragment {
    /**
     * Null when arguments are absent or lack "partnerId"; subclasses send it with every analytics
     * event.
     */
    protected String mPartnerId;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mPartnerId = args.getString("partnerId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than only at creation, so the login state is checked again
        // each time the screen returns to the foreground.
        checkLoginStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("BaseIdentityFragment onActivityResult requestCode:" + requestCode +
        ", resultCode:" + resultCode + ", data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onLoginFailed() {
        // Not cancelable, so the user has to choose: OK starts login again and Cancel finishes the
        // screen.
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.alert_title_add_account_error))
                .setMessage(getString(R.string.alert_msg_add_account_error))
                .setCancelable(false)
                .create();
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login(null);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    protected void showAccountChangedDialog() {
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(getString(R.string.error_account_changed))
                .create();
        dialog.setPositiveButton(getString(R.string.alert_button_roger), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skipped once the fragment is detached, when there is no activity to finish.
                if (!isDetached()) {
                    getActivity().finish();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isDetached()) {
                    getActivity().finish();
                }
            }
        });
        // Not cancelable, so back presses do not dismiss it; the cancel listener would finish the
        // activity the same way the button does.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), null);
    }


    /**
     * Built fresh on each call and holds only the partner id.
     */
    protected Map<String, String> getCommonAnalyticsParams() {
        Map<String, String> map = new HashMap<>();
        map.put("partnerId", mPartnerId);
        return map;
    }


    private void checkLoginStatus() {
        // Only screens that need login and lack it show the dialog, and that dialog ends by
        // closing the activity.
        if (needLogin() && !hasLogin()) {
            showAccountChangedDialog();
        }
    }

}
