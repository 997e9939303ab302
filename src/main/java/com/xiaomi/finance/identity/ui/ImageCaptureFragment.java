/*
 * Photo-based capture screen for both sides of an ID card, acting as the view for its presenter.
 * Button clicks record analytics and call the presenter. openCamera asks for camera and storage
 * permission; once both are granted, the system camera writes into the presenter's image file and
 * the outcome goes back to the presenter. Layout methods switch between front and back states,
 * with the next-step buttons enabled only after an upload succeeds. A verify result is stored and
 * shown in a result activity, whose answer either ends the flow with a result for the caller or
 * restarts from the front side.
 */
package com.xiaomi.finance.identity.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.finance.common.mvp.IPresenter;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.analytics.AnalyticsManager;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.presenter.ImageCaptureContract;
import com.xiaomi.finance.identity.presenter.ImageCapturePresenter;
import com.xiaomi.finance.identity.ui.widget.SimpleDialogFragment;
import com.xiaomi.finance.identity.util.IdentityConstants;
import com.xiaomi.finance.identity.util.UiUtils;

public class ImageCaptureFragment extends BaseIdentityFragment implements ImageCaptureContract.View {
    /**
     * Request code for the permission prompt; the other two codes tell the camera result from the
     * result-screen result in onActivityResult.
     */
    private final static int PERM_REQUEST_CODE_IMAGE_CAPTURE = 1;
    private final static int REQUEST_CODE_IMAGE_CAPTURE = 10;
    private final static int REQUEST_CODE_RESULT = 11;

    private ImageView mImageView;
    private View mReTakeFrontButton;
    private View mReTakeBackButton;
    private View mTakeBackSideButton;
    private View mCommitButton;
    private ImageCapturePresenter mPresenter;
    /**
     * Set in showVerifyResult; it is the payload handed back to the caller when the result screen
     * closes.
     */
    private VerifyResult mVerifyResult;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        // A fragment rebuilt while the result screen is open still answers its caller.
        if (savedInstanceState != null) {
            mVerifyResult = savedInstanceState.getParcelable("verifyResult");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("verifyResult", mVerifyResult);
    }

    @Override
    protected void onAllPermissionsGranted(int code, String[] permissions) {
        super.onAllPermissionsGranted(code, permissions);
        // Only the camera request code launches the camera; other granted requests are left to the
        // base class.
        if (code == PERM_REQUEST_CODE_IMAGE_CAPTURE) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            LogUtils.d("ACTION_IMAGE_CAPTURE getImageFile:" + mPresenter.getImageFile().getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string has to match a FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(mContext,
                        "com.xiaomi.finance.identity.provider",
                        mPresenter.getImageFile());
                LogUtils.d("ACTION_IMAGE_CAPTURE EXTRA_OUTPUT:" + photoURI);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPresenter.getImageFile()));
            }
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            // Any result code other than RESULT_OK, including a cancelled camera, is passed as
            // false.
            mPresenter.onImageCaptured(resultCode == Activity.RESULT_OK);
        } else if (requestCode == REQUEST_CODE_RESULT) {
            // Result screen either closes the flow or asks to retake the photos.
            switch (resultCode) {
                // Backing out of the result screen is handled the same way as completing or
                // closing it.
                case Activity.RESULT_CANCELED:
                case ResultFragment.RESULT_CODE_COMPLETE:
                case ResultFragment.RESULT_CODE_CLOSE: {
                    Intent it = new Intent();
                    it.putExtra("verifyResult", mVerifyResult);
                    // mVerifyResult is set in showVerifyResult before the result screen starts,
                    // and kept in the saved state.
                    // The caller gets RESULT_OK only on success, otherwise RESULT_VERIFY_FAILED,
                    // with the result attached either way.
                    setResult(mVerifyResult.isSuccess() ? Activity.RESULT_OK
                            : IdentityConstants.RESULT_VERIFY_FAILED, it);
                    finish();
                    break;
                }
                // Retry starts over from the front side.
                case ResultFragment.RESULT_CODE_RETRY: {
                    mPresenter.takeFrontSide();
                    break;
                }
            }
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_captured_layout, container, false);

        mImageView = (ImageView) view.findViewById(R.id.imageView);

        mTakeBackSideButton = view.findViewById(R.id.shoot_back_button);
        // While this button is disabled its clicks do not fire, so the back photo can only be
        // taken after showUploadSuccess enables it.
        mTakeBackSideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.get().recordEvent("identity",
                        "click_button_take photo of guohui",
                        getCommonAnalyticsParams());
                mPresenter.takeBackSide();
            }
        });

        // Each retake click records its own analytics event before handing off to the presenter.
        mReTakeFrontButton= view.findViewById(R.id.re_shoot_front);
        mReTakeFrontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.get().recordEvent("identity",
                        "click_textlink_re-photographed of renxiang",
                        getCommonAnalyticsParams());
                mPresenter.takeFrontSide();
            }
        });

        mReTakeBackButton = view.findViewById(R.id.re_shoot_back);
        mReTakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.get().recordEvent("identity",
                        "click_textlink_re-photographed of guohui",
                        getCommonAnalyticsParams());
                mPresenter.takeBackSide();
            }
        });

        mCommitButton = view.findViewById(R.id.commit_button);
        // Enabled only by showUploadSuccess, so in this screen commit follows a successful upload.
        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.get().recordEvent("identity",
                        "click_button_guohui_submit",
                        getCommonAnalyticsParams());
                mPresenter.commit();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected IPresenter onCreatePresenter() {
        // Kept in a field so the view callbacks and click listeners can call the presenter
        // directly.
        mPresenter = new ImageCapturePresenter();
        return mPresenter;
    }

    @Override
    protected void doBackPressed() {
        // Any side other than FRONT records the back-side event.
        String event = mPresenter.getCardSide() == CardSide.FRONT ? "click_renxiang photo_return"
                : "click_guohui photo_return";
        AnalyticsManager.get().recordEvent("identity",
                event, getCommonAnalyticsParams());
        super.doBackPressed();
    }

    @Override
    public void showTakeFrontLayout() {
        // Front state shows retake-front and a disabled back-side button and hides commit;
        // showUploadSuccess later enables the back-side button.
        mReTakeFrontButton.setVisibility(View.VISIBLE);

        mTakeBackSideButton.setVisibility(View.VISIBLE);
        mTakeBackSideButton.setEnabled(false);
        mReTakeBackButton.setVisibility(View.GONE);

        mCommitButton.setVisibility(View.GONE);
        mCommitButton.setEnabled(false);
    }

    @Override
    public void showTakeBackLayout() {
        // Back state shows only retake-back and a commit button, which stays disabled until an
        // upload succeeds.
        mReTakeFrontButton.setVisibility(View.GONE);

        mTakeBackSideButton.setVisibility(View.GONE);
        mTakeBackSideButton.setEnabled(false);
        mReTakeBackButton.setVisibility(View.VISIBLE);

        mCommitButton.setVisibility(View.VISIBLE);
        mCommitButton.setEnabled(false);
    }

    @Override
    public void showFrontResult(Bitmap bitmap) {
        LogUtils.d("showFrontResult:" + bitmap);
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void showBackResult(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void showTakePhotoError(CardSide idSide, String failedReason) {

    }

    @Override
    public void showPermissionDenied(String errMsg) {
        UiUtils.showToast(mContext, errMsg);
        setResult(IdentityConstants.RESULT_PERMISSION_DENIED);
        finish();
    }

    @Override
    public void showUploadFailedAlert() {
        // Not cancelable, so the user has to either retry the upload or close the screen.
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setMessage(getString(R.string.verify_upload_failed))
                .setCancelable(false)
                .create();
        dialog.setPositiveButton(R.string.re_upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPresenter.uploadCard();
            }
        });

        dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tells the caller the user gave up after a failed upload.
                setResult(IdentityConstants.RESULT_DEFAULT_ERROR);
                finish();
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void showVerifyResult(VerifyResult verifyResult) {
        mVerifyResult = verifyResult;
        Intent intent = new Intent();
        intent.setClass(mContext, ResultActivity.class);
        intent.putExtra("verifyResult", verifyResult);
        // The result screen's answer comes back in onActivityResult under REQUEST_CODE_RESULT.
        startActivityForResult(intent, REQUEST_CODE_RESULT);
    }

    @Override
    public void openCamera() {
        // Asks for camera and external storage together; once all are granted,
        // onAllPermissionsGranted receives this code and launches the camera.
        requestPermissions(PERM_REQUEST_CODE_IMAGE_CAPTURE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void showUploadSuccess(CardSide idSide) {
        // Enables both next-step buttons whatever the side; only the one visible in the current
        // layout can be pressed, since a GONE view takes no clicks.
        mTakeBackSideButton.setEnabled(true);
        mCommitButton.setEnabled(true);
    }

}
