/*
 * Runs the on-screen identity card scan as the view side of a presenter. Each step's show method
 * updates the finder overlay and status texts, then, often after a short handler delay, asks the
 * presenter for the next step: front scan, front upload, back scan, back upload, verify, and
 * finally a result activity whose answer, with the stored verify result, goes back to the caller.
 * During each scan a twenty-second handler countdown runs; when it fires it pauses scanning and
 * offers a camera capture or a rescan. The handler, animator and presenter are shared by all these
 * callbacks, and every pending handler task is dropped on destroy.
 */
package com.xiaomi.finance.identity.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.finance.common.mvp.IPresenter;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.analytics.AnalyticsManager;
import com.xiaomi.finance.identity.animator.TranslateAnimator;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.presenter.VerifyIdentityContract;
import com.xiaomi.finance.identity.presenter.VerifyIdentityPresenter;
import com.xiaomi.finance.identity.ui.widget.PreviewMaskView;
import com.xiaomi.finance.identity.ui.widget.SimpleDialogFragment;
import com.xiaomi.finance.identity.util.IdentityConstants;
import com.xiaomi.finance.identity.util.UiUtils;

public class VerifyIdentityFragment extends BaseIdentityFragment implements
        VerifyIdentityContract.View {
    /**
     * Delays in milliseconds for Handler.postDelayed, keeping each status message on screen before
     * the next presenter step begins.
     */
    private static final int SCAN_BACK_SIDE_DELAYED_TIME = 600;
    private static final int FRONT_UPLOAD_DELAYED_TIME = 400;
    private static final int BACK_UPLOAD_DELAYED_TIME = 600;
    private static final int VERIFY_RESULT_DELAYED_TIME = 400;
    /**
     * Request codes that let onActivityResult tell the photo capture activity apart from the
     * result activity.
     */
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
    private static final int REQUEST_CODE_RESULT = 2;

    /**
     * 20 * 1000 = 20000 ms, the time one card side may scan before the timeout dialog appears.
     */
    private static final int SCAN_TIMEOUT = 20 * 1000;

    private VerifyIdentityPresenter mPresenter;
    /**
     * Created in doCreate with no looper argument, so its tasks run on the thread that created the
     * fragment; it runs the delayed steps and the scan timeout.
     */
    private Handler mHandler;

    private PreviewMaskView mPreviewMaskView;

    private TextView mScanResultTitleTextView;
    private ImageView mScanResultImageView;

    private TextView mScanResultReason;

    private View mScanResultLayout;

    private ImageView mFinderBorder;

    private TranslateAnimator mTranslateAnimator;

    private VerifyResult mVerifyResult;

    /**
     * Set when the timeout fires while the fragment is not resumed, and cleared in onResume, so
     * each missed timeout yields at most one dialog.
     */
    private boolean mScanTimeoutMissed;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mHandler = new Handler();
        mTranslateAnimator = new TranslateAnimator(mContext);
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
    public void onResume() {
        super.onResume();
        // A timeout that fell due while the screen was away shows its dialog now.
        if (mScanTimeoutMissed) {
            mScanTimeoutMissed = false;
            showScanTimeoutDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending task: uploads, the back-side start, the result launch
        // and the timeout. Without this they could touch views and the presenter after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        mTranslateAnimator.endAnimator();
        super.onDestroy();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("VerifyIdentityFragment doInflateView");
        View view = inflater.inflate(R.layout.verify_identity_layout, container, false);
        mPreviewMaskView = (PreviewMaskView) view.findViewById(R.id.previewMask);
        // The mask view reports the finder frame it draws, and the presenter gets it as the scan
        // rectangle, so scanning covers the same area the user sees.
        mPreviewMaskView.setPreviewMaskViewListener(new PreviewMaskView.PreviewMaskViewListener() {
            @Override
            public void onFinderFrameCreate(RectF finderFrameRect) {
                mPresenter.setScanRect(finderFrameRect);
            }
        });
        mScanResultTitleTextView = (TextView) view.findViewById(R.id.scan_result_title);
        mFinderBorder = (ImageView) view.findViewById(R.id.finder_border);
        mScanResultLayout = view.findViewById(R.id.scan_result_layout);
        mScanResultImageView = (ImageView) view.findViewById(R.id.scan_result_iv);
        mScanResultReason = (TextView) view.findViewById(R.id.scan_result_reason);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo capture ends this flow: its result code and data go to the caller unchanged and
        // the fragment finishes.
        if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == REQUEST_CODE_RESULT) {
            // result codes returned by ResultActivity
            switch (resultCode) {
                // Cancel, complete and close all end the flow the same way, reporting the stored
                // verify result.
                case Activity.RESULT_CANCELED:
                case ResultFragment.RESULT_CODE_COMPLETE:
                case ResultFragment.RESULT_CODE_CLOSE:
                    Intent resultIntent = new Intent();
                    // mVerifyResult is set just before ResultActivity starts and kept in the saved
                    // state, so it is filled when this request code comes back.
                    resultIntent.putExtra("verifyResult", mVerifyResult);
                    // For example, a successful result gives RESULT_OK and a failed one gives
                    // RESULT_VERIFY_FAILED; the intent carries the result in both cases.
                    setResult(mVerifyResult.isSuccess() ? Activity.RESULT_OK
                            : IdentityConstants.RESULT_VERIFY_FAILED, resultIntent);
                    finish();
                    break;
                case ResultFragment.RESULT_CODE_RETRY:
                    // retry: start over with the front side
                    mPresenter.scanFrontSide();
                    break;
                // Any other code is ignored and the fragment stays open.
                default:
                    break;
            }
        }
    }

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new VerifyIdentityPresenter();
        return mPresenter;
    }

    @Override
    public void showScanFrontLayout() {
        AnalyticsManager.get().recordEvent("identity", "visit_scanning renxiang", getCommonAnalyticsParams());
        // Each side gets its own full countdown; starting it also cancels any countdown still
        // pending.
        startCountdownScanTimeout();
        // Clears the captured image left over from an earlier attempt, such as after a retry.
        mPreviewMaskView.setResultImage(null);
        mFinderBorder.setImageResource(R.drawable.id_card_front_mask);
        mScanResultLayout.setVisibility(View.VISIBLE);
        mScanResultTitleTextView.setVisibility(View.VISIBLE);
        mScanResultImageView.setVisibility(View.GONE);
        mScanResultTitleTextView.setText(R.string.scan_card_front_title);
        mScanResultReason.setText("");
        setScanResultLayoutTopMargin(R.dimen.identity_result_layout_margin_top_big);
    }

    @Override
    public void showScanBackLayout() {
        AnalyticsManager.get().recordEvent("identity", "visit_scanning guohui", getCommonAnalyticsParams());
        startCountdownScanTimeout();
        // The back-side texts are set in the animator's out callback rather than at once, so the
        // front success message stays until the layout moves out.
        mTranslateAnimator.setTranslateAnimatorListener(new TranslateAnimator.TranslateAnimatorListener() {
            @Override
            public void translateOutLeft() {
                mPreviewMaskView.setResultImage(null);
                mFinderBorder.setImageResource(R.drawable.id_card_back_mask);
                mScanResultImageView.setVisibility(View.GONE);
                mScanResultReason.setVisibility(View.VISIBLE);
                mScanResultReason.setText("");
                mScanResultTitleTextView.setVisibility(View.VISIBLE);
                mScanResultTitleTextView.setText(R.string.scan_card_back_title);
                setScanResultLayoutTopMargin(R.dimen.identity_result_layout_margin_top_big);
            }

            @Override
            public void translateInRight() {

            }
        });
        mTranslateAnimator.startAnimator(mScanResultLayout);
    }

    @Override
    public void showScannedFrontResult(Bitmap bitmap) {
        // The scan succeeded, so the timeout is cancelled; the countdown covers only the scanning
        // stage, not the upload.
        mHandler.removeCallbacks(mShowScanTimeoutRunnable);
        mPreviewMaskView.setResultImage(bitmap);
        mScanResultLayout.setVisibility(View.VISIBLE);
        mScanResultTitleTextView.setVisibility(View.VISIBLE);
        mScanResultImageView.setVisibility(View.GONE);
        mScanResultReason.setText(R.string.upload_process_msg);
        // Upload starts 400 ms later, leaving the captured image and the processing text visible
        // first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.uploadCard();
            }
        }, FRONT_UPLOAD_DELAYED_TIME);
    }

    @Override
    public void showUploadFrontResult() {
        mScanResultTitleTextView.setVisibility(View.GONE);
        mScanResultReason.setText(R.string.upload_success_msg);
        mScanResultImageView.setVisibility(View.VISIBLE);
        mScanResultImageView.setImageResource(R.drawable.upload_success);

        // The small top margin goes with the success icon; the scanning layouts use the big one.
        setScanResultLayoutTopMargin(R.dimen.identity_result_layout_margin_top_small);
        // Moves on to the back side 600 ms after the front success message, linking the two sides.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.scanBackSide();
            }
        }, SCAN_BACK_SIDE_DELAYED_TIME);
    }

    @Override
    public void showScannedBackResult(Bitmap bitmap) {
        // Cancelled here for the same reason as on the front side.
        mHandler.removeCallbacks(mShowScanTimeoutRunnable);
        mPreviewMaskView.setResultImage(bitmap);
        mScanResultLayout.setVisibility(View.VISIBLE);
        mScanResultTitleTextView.setVisibility(View.VISIBLE);
        mScanResultImageView.setVisibility(View.GONE);
        mScanResultReason.setVisibility(View.VISIBLE);
        mScanResultReason.setText(R.string.upload_process_msg);
        setScanResultLayoutTopMargin(R.dimen.identity_result_layout_margin_top_big);
        // Back upload waits 600 ms instead of the front side's 400 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.uploadCard();
            }
        }, BACK_UPLOAD_DELAYED_TIME);
    }

    @Override
    public void showUploadBackResult() {
        mScanResultTitleTextView.setVisibility(View.GONE);
        mScanResultReason.setText(R.string.upload_success_msg);
        mScanResultImageView.setVisibility(View.VISIBLE);
        mScanResultImageView.setImageResource(R.drawable.upload_success);
        setScanResultLayoutTopMargin(R.dimen.identity_result_layout_margin_top_small);
        // Unlike the front side, verification starts at once, with no delay after the success
        // message.
        mPresenter.startVerify();
    }

    @Override
    public void showScannedError(CardSide idSide, String failedReason) {
        // The card side is ignored, so both sides show errors the same way.
        showScannedError(failedReason);
    }

    @Override
    public void showPermissionDenied(String errMsg) {
        UiUtils.showToast(mContext, errMsg);
        // A denied permission ends the flow at once with its own result code.
        setResult(IdentityConstants.RESULT_PERMISSION_DENIED);
        finish();
    }

    @Override
    public void showUploadFailedAlert() {
        // Not cancelable, so the user must choose re-upload or close.
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setMessage(getString(R.string.verify_upload_failed))
                .setCancelable(false)
                .create();

        dialog.setPositiveButton(R.string.re_upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-uploads through uploadCard, the same call the delayed upload steps make.
                mPresenter.uploadCard();
            }
        });
        dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing reports the default error code and ends the flow.
                setResult(IdentityConstants.RESULT_DEFAULT_ERROR);
                finish();
            }
        });

        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void showVerifyResult(final VerifyResult verifyResult) {
        // A second listener replaces the back-side one: the out callback shows the verifying
        // state, and the in callback schedules the result screen.
        mTranslateAnimator.setTranslateAnimatorListener(new TranslateAnimator.TranslateAnimatorListener() {
            @Override
            public void translateOutLeft() {
                mScanResultTitleTextView.setVisibility(View.GONE);
                mScanResultReason.setText(R.string.verify_process);
                mScanResultImageView.setVisibility(View.VISIBLE);
                mScanResultImageView.setImageResource(R.drawable.verifying);
            }

            @Override
            public void translateInRight() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stored just before launch so onActivityResult and the saved state can
                        // read it when the result activity answers.
                        mVerifyResult = verifyResult;

                        Intent intent = new Intent();
                        intent.setClass(mContext, ResultActivity.class);
                        intent.putExtra("verifyResult", verifyResult);
                        // REQUEST_CODE_RESULT sends the answer to the result-code switch in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_RESULT);
                    }
                }, VERIFY_RESULT_DELAYED_TIME);
            }
        });
        mTranslateAnimator.startAnimator(mScanResultLayout);
    }

    @Override
    protected void doBackPressed() {
        // Any side other than FRONT is logged as the back side.
        String text = mPresenter.getCardSide() == CardSide.FRONT ? "click_scanning renxiang_return" : "click_scanning guohui_return";
        AnalyticsManager.get().recordEvent("identity", text, getCommonAnalyticsParams());
        super.doBackPressed();
    }

    /**
     * Only the layout visibility and the reason text change; the title and icon keep their current
     * state.
     */
    private void showScannedError(String errorReason) {
        mScanResultLayout.setVisibility(View.VISIBLE);
        mScanResultReason.setText(errorReason);
    }

    private void startCountdownScanTimeout() {
        // Removing first keeps only one timeout pending. For example, a rescan 20 s into a side
        // gets a fresh 20 s, rather than an older countdown firing early.
        mHandler.removeCallbacks(mShowScanTimeoutRunnable);
        mHandler.postDelayed(mShowScanTimeoutRunnable, SCAN_TIMEOUT);
    }

    private Runnable mShowScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // No dialog can be shown once the state is saved, so a screen not resumed waits.
            if (isResumed()) {
                showScanTimeoutDialog();
            } else {
                mScanTimeoutMissed = true;
            }
        }
    };

    private void showScanTimeoutDialog() {
        // Scanning stays paused while the dialog is open; only the rescan button resumes it.
        mPresenter.pauseScan();
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.scan_failed)).setMessage(getString(R.string.scan_failed_desc))
                .setCancelable(false).create();
        dialog.setPositiveButton(R.string.open_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = mPresenter.getCardSide() == CardSide.FRONT ? "click_button_renxiang_take photo" : "click_button_guohui_take photo";
                AnalyticsManager.get().recordEvent("identity", text, getCommonAnalyticsParams());
                Intent intent = new Intent();
                intent.setClass(mContext, ImageCaptureActivity.class);
                // The presenter's extras go to the capture activity, whose result is later passed
                // to the caller unchanged.
                intent.putExtras(mPresenter.getExtras());
                startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
            }
        });
        dialog.setNegativeButton(R.string.rescan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = mPresenter.getCardSide() == CardSide.FRONT ? "click_button_renxiang_retry scanning" : "click_button_guohui_retry scanning";
                AnalyticsManager.get().recordEvent("identity", text, getCommonAnalyticsParams());
                // The countdown is restarted before scanning resumes, so the new attempt gets the
                // full 20 s.
                startCountdownScanTimeout();
                mPresenter.resumeScan();
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    private void setScanResultLayoutTopMargin(int id) {
        // The cast needs the parent layout to supply margin-capable layout params, or it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mScanResultLayout.getLayoutParams();
        marginLayoutParams.topMargin = getResources().getDimensionPixelOffset(id);
    }
}
