/*
 * Activity base that logs each lifecycle callback under the subclass's name, hides the action bar
 * on creation, and funnels runtime permission handling into two overridable hooks.
 * requestPermissions checks which permissions are missing; if none are, it calls
 * onAllPermissionsGranted at once, otherwise it asks the system. The system's answer arrives in
 * onRequestPermissionsResult, which routes to the granted or denied hook with the same request
 * code.
 */
package com.xiaomi.finance.common.ui;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.common.util.PermissionUtils;

import java.util.List;

import miui.app.ActionBar;
import miui.app.Activity;

public class BaseActivity extends Activity {
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.v(TAG + " onCreate");
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        // The bar is hidden only when one exists.
        if (ab != null) {
            ab.hide();
        }
    }

    @Override
    protected void onStart() {
        LogUtils.v(TAG + " onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogUtils.v(TAG + " onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.v(TAG + " onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.v(TAG + " onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.v(TAG + " onDestroy");
        super.onDestroy();
    }

    public static final int PERMISSION_REQUEST_CODE_DANGEROUS = 0;

    /**
     * Returns true when nothing needs asking, because the array is null or empty or every
     * permission is already held; false means a system prompt was started and the outcome comes
     * later through onRequestPermissionsResult.
     */
    protected boolean requestPermissions(int requestCode, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        LogUtils.d(TAG + " checkPermissions");
        List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(this, permissions);
        if (!deniedPermissions.isEmpty()) {
            String[] denied = new String[deniedPermissions.size()];
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(denied), requestCode);
            return false;
        } else {
            // In the already-granted case the hook receives getDangerousPermissions rather than
            // the requested array, which is null unless a subclass overrides it.
            onAllPermissionsGranted(requestCode, getDangerousPermissions());
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant-result form of getDeniedPermissions yields at most one name, so the denied
        // hook gets an array of zero or one entries.
        List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(permissions, grantResults);
        if (deniedPermissions.isEmpty()) {
            onAllPermissionsGranted(requestCode, permissions);
        } else {
            onPermissionsDenied(requestCode, deniedPermissions.toArray(new String[deniedPermissions.size()]));
        }
    }

    protected String[] getDangerousPermissions() {
        return null;
    }

    protected void onAllPermissionsGranted(int requestCode, String[] permissions) {
        LogUtils.d(TAG + " onAllPermissionsGranted");
    }

    protected void onPermissionsDenied(int requestCode, String[] permissions) {
        LogUtils.d(TAG + "user not granted permissions");
    }
}
