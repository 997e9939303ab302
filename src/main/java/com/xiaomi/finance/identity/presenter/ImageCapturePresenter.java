/*
 * Runs the card photo flow for the capture screen. On attach it reads the partner id, log id, bind
 * flag and process id from the arguments. If no process id was given it fetches one from the
 * service, and then it has the view show the front layout and open the camera. After the view
 * reports a capture, the photo file for the current side is decoded, scaled to the display size
 * and rotated on a new thread, then shown, kept as the current bitmap and uploaded for that side.
 * commit() sends the final request, and onRelease cancels pending requests and recycles the
 * bitmap.
 */
package com.xiaomi.finance.identity.presenter;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.xiaomi.finance.common.mvp.BasePresenter;
import com.xiaomi.finance.common.net.ErrorInfo;
import com.xiaomi.finance.common.net.HttpClient;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.task.SimpleSubscriber;
import com.xiaomi.finance.common.util.DisplayUtils;
import com.xiaomi.finance.common.util.ImageUtils;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.analytics.AnalyticsManager;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.Response;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.net.RequestConstants.ErrorCode;
import com.xiaomi.finance.identity.net.request.CommitRequest;
import com.xiaomi.finance.identity.net.request.GetPermissionRequest;
import com.xiaomi.finance.identity.net.request.UploadRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ImageCapturePresenter extends BasePresenter<ImageCaptureContract.View>
        implements ImageCaptureContract.Presenter {

    private String mPartnerId;

    /**
     * Falls back to the partner id when the arguments have no logId.
     */
    private String mLogId;

    /**
     * Defaults to false and goes to the server as 1 or 0.
     */
    private boolean mIsBind;

    /**
     * Kept so onRelease can cancel them. Each new call replaces its field, so only the latest
     * request of each kind can be cancelled.
     */
    private GetPermissionRequest mGetPermissionRequest;
    private UploadRequest mUploadRequest;
    private CommitRequest mCommitRequest;

    /**
     * Starts at FRONT. It selects the image file name, the view callback for the result and the
     * side sent with the upload.
     */
    private CardSide mCurCardSide = CardSide.FRONT;

    /**
     * Comes either from the arguments or from a successful permission response.
     */
    private String mProcessId;

    /**
     * The only bitmap this presenter owns. guardBitmap recycles the previous one, and onRelease
     * recycles the last one.
     */
    private Bitmap mCurImage;


    private void guardBitmap(Bitmap bitmap) {
        // Passing the same object again must not recycle it, or the bitmap being kept would become
        // unusable.
        if (mCurImage != null && bitmap != mCurImage) {
            mCurImage.recycle();
        }
        mCurImage = bitmap;
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        parseArguments();
    }

    private void parseArguments() {
        // Does its work only while no partner id is stored. After valid arguments are parsed,
        // later attaches leave the flow where it is. If the arguments lacked a partner id, the
        // field stays empty and the next attach tries again.
        if (TextUtils.isEmpty(mPartnerId)) {
            if (!checkAndParseArgs()) {
                // Missing arguments or an empty partner id stop the flow here with the generic
                // permission message.
                getView().showPermissionDenied(
                        getContext().getString(R.string.permission_exception));
            } else if (TextUtils.isEmpty(mProcessId)) {
                // With no process id, the service is asked for one, and its success path opens the
                // front camera.
                getPermission();
            } else {
                // A process id supplied by the caller skips the permission request.
                takeFrontSide();
            }
        }
    }

    @Override
    protected void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mGetPermissionRequest);
        HttpClient.getInstance(getContext()).cancel(mUploadRequest);
        HttpClient.getInstance(getContext()).cancel(mCommitRequest);
        // The null check covers a release that happens before any photo was decoded.
        if (mCurImage != null) {
            mCurImage.recycle();
            mCurImage = null;
        }
        super.onRelease();
    }

    @Override
    public void takeFrontSide() {
        // The side has to be set before the capture, because getImageFile, the decode and the
        // upload all read it.
        mCurCardSide = CardSide.FRONT;
        getView().showTakeFrontLayout();
        getView().openCamera();
    }

    @Override
    public void takeBackSide() {
        mCurCardSide = CardSide.BACK;
        getView().showTakeBackLayout();
        getView().openCamera();
    }

    @Override
    public void setScanRect(RectF rect) {

    }

    @Override
    public File getImageFile() {
        // Uses one file per side in the app's external pictures directory, named after the enum
        // constant (FRONT or BACK), so retaking a side reuses the same path.
        return new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mCurCardSide.name());
    }

    @Override
    public void onImageCaptured(boolean success) {
        if (!success) {
            getView().showTakePhotoError(mCurCardSide, null);
        } else {
            // Decoding runs on a new thread through subscribeOn, and the result is bound to the
            // presenter before it is subscribed.
            Observable.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    // getImageFile() reads mCurCardSide when this runs, so the side must not
                    // change before the worker finishes.
                    Bitmap image = ImageUtils.compressBitmap(getContext(),
                            Uri.fromFile(getImageFile()),
                            DisplayUtils.getDisplayWidthPixels(getContext()),
                            DisplayUtils.getDisplayHeightPixels(getContext()));
                    // The orientation is read from the file, not from the decoded bitmap. For
                    // example, a degree of 90 rotates the scaled image by 90 before it is shown.
                    int degree = ImageUtils.parseImageDegree(getImageFile().getAbsolutePath());
                    LogUtils.v("image degree:" + degree);
                    if (degree != 0) {
                        image = ImageUtils.rotate(image, degree);
                    }
                    return image;
                }
            }).subscribeOn(Schedulers.newThread())
                    .compose(this.<Bitmap>bindToPresenter())
                    .subscribe(new SimpleSubscriber<Bitmap>() {
                        @Override
                        public void onNext(Bitmap bitmap) {
                            // Logs a success event named for the side, then shows the bitmap in
                            // that side's result area.
                            if (mCurCardSide == CardSide.FRONT) {
                                AnalyticsManager.get().recordEvent(
                                        "identity", "renxiang_take photo_success",
                                        getCommonAnalyticsParams());
                                getView().showFrontResult(bitmap);
                            } else {
                                AnalyticsManager.get().recordEvent(
                                        "identity", "guohui_take photo_success",
                                        getCommonAnalyticsParams());
                                getView().showBackResult(bitmap);
                            }
                            // Must run before uploadCard, which reads mCurImage. In the reverse
                            // order the previous photo, or nothing, would be uploaded.
                            guardBitmap(bitmap);
                            uploadCard();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Reported to the view as a failed capture, as a cancelled camera is.
                            LogUtils.e("error occurred onImageCaptured", e);
                            getView().showTakePhotoError(mCurCardSide, null);
                        }
                    });
        }
    }

    @Override
    public void uploadCard() {
        // The field is read once, so the null check, the recycle check and the upload all use the
        // same bitmap.
        Bitmap bitmap = mCurImage;
        LogUtils.d("uploadCard bitmap " + (bitmap == null ? "is null" : "is recycled:" + bitmap.isRecycled()));
        // A missing or recycled bitmap, for example after onRelease, is skipped and only the log
        // line records it.
        if (bitmap != null && !bitmap.isRecycled()) {
            uploadImageResult(mCurCardSide, bitmap);
        }
    }

    @Override
    public CardSide getCardSide() {
        return mCurCardSide;
    }

    @Override
    public void commit() {
        // Every outcome reaches the view as a VerifyResult. A response passes its own error code
        // and description, success included, while a transport failure uses NETWORK_ERROR with no
        // description.
        mCommitRequest = new CommitRequest(mProcessId, mPartnerId, mIsBind,
                new RequestCallback<Response>() {
                    @Override
                    public void onResponse(Response data) {
                        LogUtils.d("commit onResponse:" + data);
                        VerifyResult result = new VerifyResult(data.getErrorCode(), data.getErrorDesc());
                        getView().showVerifyResult(result);
                    }

                    @Override
                    public void onFailed(ErrorInfo err) {
                        LogUtils.e("commit onFailed:" + err);
                        getView().showVerifyResult(new VerifyResult(ErrorCode.NETWORK_ERROR, null));
                    }
                });
        HttpClient.getInstance(getContext()).enqueue(mCommitRequest);
    }

    private void getPermission() {
        mGetPermissionRequest = new GetPermissionRequest(mLogId, mPartnerId,
                new RequestCallback<Response>() {
                    @Override
                    public void onResponse(Response data) {
                        LogUtils.d("getPermission onResponse:" + data);
                        // The process id is stored before takeFrontSide so that the later uploads
                        // and the commit carry it.
                        if (data.isSuccess()) {
                            mProcessId = data.getProcessId();
                            takeFrontSide();
                        } else {
                            String msg = data.getErrorDesc();
                            // An empty description from the server falls back to the generic
                            // permission message.
                            if (TextUtils.isEmpty(msg)) {
                                msg = getContext().getString(R.string.permission_exception);
                            }
                            getView().showPermissionDenied(msg);
                        }
                    }

                    @Override
                    public void onFailed(ErrorInfo err) {
                        LogUtils.e("getPermission onFailed:" + err);
                        getView().showPermissionDenied(getContext().getString(R.string.permission_exception));
                    }
                });
        HttpClient.getInstance(getContext()).enqueue(mGetPermissionRequest);
    }

    private void uploadImageResult(final CardSide cardSide, Bitmap image) {
        // The side is captured as a final parameter, so the callbacks report the side this image
        // was uploaded for even if mCurCardSide changes before the response.
        mUploadRequest = new UploadRequest(mProcessId, mPartnerId, cardSide, image, new RequestCallback<Response>() {
            @Override
            public void onResponse(Response data) {
                LogUtils.d("uploadImageResult " + cardSide + " onResponse:" + data);
                if (data.isSuccess()) {
                    getView().showUploadSuccess(cardSide);
                } else {
                    getView().showUploadFailedAlert();
                }
            }

            @Override
            public void onFailed(ErrorInfo err) {
                LogUtils.e("uploadImageResult  " + cardSide + " onFailed:" + err);
                getView().showUploadFailedAlert();
            }
        });
        HttpClient.getInstance(getContext()).enqueue(mUploadRequest);
    }

    private boolean checkAndParseArgs() {
        boolean valid = false;
        Bundle args = getArgs();
        if (args != null) {
            mPartnerId = args.getString("partnerId");
            // Bundle returns the default only when the key is absent or maps to null, so a missing
            // logId becomes the partner id.
            mLogId = args.getString("logId", mPartnerId);
            mIsBind = args.getBoolean("isBind", false);
            mProcessId = args.getString("processId");
            // Only the partner id decides validity. A missing processId is allowed, and
            // parseArguments then requests permission.
            valid = !TextUtils.isEmpty(mPartnerId);
        }
        return valid;
    }

    private Map<String, String> getCommonAnalyticsParams() {
        // A new map is built for each event and holds only the partner id.
        Map<String, String> params = new HashMap<>();
        params.put("partnerId", mPartnerId);
        return params;
    }
}
