/*
 * Base fragment that fixes the order of lifecycle work and leaves the variable parts to
 * overridable do* hooks and callbacks. The final onCreate creates the presenter once through
 * getPresenter and onCreatePresenter, calls its init, then runs doCreate. When there is a
 * presenter, it is attached on each onResume, detached on each onPause and released in onDestroy.
 * requestPermissions and onRequestPermissionsResult together end in onAllPermissionsGranted or
 * onPermissionsDenied for a request code.
 */
package com.xiaomi.finance.common.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.common.util.PermissionUtils;

import java.util.List;

import miui.app.Fragment;
import miui.app.ProgressDialog;

public class BaseFragment extends Fragment implements IView, FragmentCompat.OnRequestPermissionsResultCallback {
    /**
     * Resolved from the runtime class, so log lines name the concrete subclass.
     */
    private final String TAG = getClass().getSimpleName();
    protected IPresenter mPresenter;
    protected Context mContext;
    protected Activity mActivity;
    protected ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.v(TAG + " onCreate");
        super.onCreate(savedInstanceState);
        // Application context, used by requestPermissions to check which permissions are missing.
        mContext = getActivity().getApplication();
        mProgressDialog = new ProgressDialog(getActivity());
        // Creating the presenter here means mPresenter, if a subclass supplies one, is already set
        // when onResume and later callbacks read the field directly.
        IPresenter presenter = getPresenter();
        if (null != presenter) {
            presenter.init(getActivity(), getArguments());
        }
        // Runs after presenter init so that subclass setup can rely on an initialized presenter.
        doCreate(savedInstanceState);
    }

    protected void doCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        LogUtils.v(TAG + " onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        LogUtils.v(TAG + " onResume");
        super.onResume();
        if (null != mPresenter) {
            mPresenter.attach(this);
        }
    }

    /**
     * The view is leaving the foreground; the presenter gets detached.
     */
    @Override
    public void onPause() {
        LogUtils.v(TAG + " onPause");
        if (null != mPresenter) {
            mPresenter.detach();
        }
        super.onPause();
    }

    /**
     * A view of Activity will not show to user called this method.
     */
    @Override
    public void onStop() {
        LogUtils.v(TAG + " onStop");
        super.onStop();
    }

    /**
     * A view of Activity will be terminated called this method
     */
    @Override
    public void onDestroy() {
        LogUtils.v(TAG + " onDestroy");
        if (null != mPresenter) {
            mPresenter.release();
        }
        super.onDestroy();
    }

    @Override
    public final View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        LogUtils.v(TAG + " onInflateView");
        return doInflateView(inflater, container, bundle);
    }

    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return this.doOptionsItemSelected(item);
    }

    /**
     * Only the home item is consumed; it goes through doBackPressed, which by default finishes the
     * host activity.
     */
    public boolean doOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            doBackPressed();
            consumed = true;
        }
        return consumed;
    }

    protected void doBackPressed() {
        finish();
    }

    public void finish() {
        mActivity.finish();
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public final void setResult(int resultCode, Intent data) {
        if (null != mActivity) {
            mActivity.setResult(resultCode, data);
        }
    }

    /**
     * Returns true only when nothing is missing, and then calls onAllPermissionsGranted at once
     * with the full list. Otherwise only the missing permissions are requested, and the outcome
     * arrives later in onRequestPermissionsResult. Example: CAMERA and RECORD_AUDIO with CAMERA
     * granted requests RECORD_AUDIO alone and returns false.
     */
    protected boolean requestPermissions(int requestCode, String... permissions) {
        LogUtils.d(TAG + " requestPermissions requestCode:" + requestCode);
        List<String> deniedPermissionList = PermissionUtils.getDeniedPermissions(mContext, permissions);
        if (!deniedPermissionList.isEmpty()) {
            String[] deniedPermissions = new String[deniedPermissionList.size()];
            FragmentCompat.requestPermissions(this, deniedPermissionList.toArray(deniedPermissions), requestCode);
            return false;
        } else {
            onAllPermissionsGranted(requestCode, permissions);
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions here are the subset that was requested, so after a dialog
        // onAllPermissionsGranted receives only those, not the list originally passed to
        // requestPermissions.
        List<String> deniedPermissionList = PermissionUtils.getDeniedPermissions(permissions, grantResults);
        if (deniedPermissionList.isEmpty()) {
            onAllPermissionsGranted(requestCode, permissions);
        } else {
            onPermissionsDenied(requestCode, deniedPermissionList.toArray(new String[deniedPermissionList.size()]));
        }
    }

    protected void onAllPermissionsGranted(int requestCode, String[] permissions) {
        LogUtils.d("onAllPermissionsGranted requestCode:" + requestCode);
    }

    protected void onPermissionsDenied(int requestCode, String[] permissions) {
        LogUtils.d("user not granted permissions");
    }

    protected IPresenter onCreatePresenter() {
        return null;
    }

    protected IPresenter getPresenter() {
        // Caches the first non-null presenter; while onCreatePresenter returns null, it is asked
        // again on each call.
        if (null == mPresenter) {
            mPresenter = onCreatePresenter();
        }
        return mPresenter;
    }

    protected boolean isFragmentValid() {
        // True only while the fragment is attached to an activity that is not finishing and is
        // neither being removed nor detached.
        return getActivity() != null && !getActivity().isFinishing() && !isRemoving() && !isDetached();
    }
}
