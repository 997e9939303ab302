/*
 * Drives an ID card scan-and-verify flow between a scanning model, three network requests and a
 * view. Attaching resumes scanning and, while no process id is held, reads the partner id from the
 * arguments and asks the server for permission. The returned process id, together with the model
 * reporting itself initialized, lets tryStartScan begin the front side. Each scan callback records
 * analytics, keeps the latest bitmap and its side, and hands the bitmap to the view; uploadCard
 * sends that bitmap, and startVerify commits and passes a VerifyResult to the view. Release
 * cancels the requests and recycles the held bitmap.
 */
package com.xiaomi.finance.identity.presenter;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.finance.common.mvp.BasePresenter;
import com.xiaomi.finance.common.net.ErrorInfo;
import com.xiaomi.finance.common.net.HttpClient;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.analytics.AnalyticsManager;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.Response;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.model.ScanIdCardModel;
import com.xiaomi.finance.identity.net.RequestConstants.ErrorCode;
import com.xiaomi.finance.identity.net.request.CommitRequest;
import com.xiaomi.finance.identity.net.request.GetPermissionRequest;
import com.xiaomi.finance.identity.net.request.UploadRequest;

import java.util.HashMap;
import java.util.Map;

public class VerifyIdentityPresenter extends BasePresenter<VerifyIdentityContract.View> implements VerifyIdentityContract.Presenter {
    /**
     * Created in onInit; the other methods dereference it without a null check, so they rely on
     * onInit having run first.
     */
    private ScanIdCardModel mScanIdCardModel;
    /**
     * Set by the observer once the model reports initialization and never cleared; it is one of
     * the two conditions tryStartScan waits for.
     */
    private boolean mScanModelInitialized;
    private String mPartnerId;
    /**
     * Empty until a permission response succeeds; while it is empty, onAttach re-reads the
     * arguments and asks for permission again, and tryStartScan will not start a scan.
     */
    private String mProcessId;
    private boolean mIsBind;
    private String mLogId;
    private GetPermissionRequest mGetPermissionRequest;
    private UploadRequest mUploadRequest;
    private CommitRequest mCommitRequest;
    /**
     * Side and bitmap of the most recent successful scan; uploadCard sends this pair. The bitmap
     * is owned here and recycled when replaced or on release.
     */
    private CardSide mCurCardSide;
    private Bitmap mCurImage;

    /**
     * Callbacks from the scanning model; each success path stores the bitmap through guardBitmap
     * before the view shows it.
     */
    private ScanIdCardModel.ScanStatusObserver mScanStatusObserver = new ScanIdCardModel.ScanStatusObserver() {
        @Override
        public void onInitialized(boolean value) {
            // The reported value is not consulted; any initialization callback marks the model
            // ready, and scanning starts at once if the process id is already known.
            mScanModelInitialized = true;
            tryStartScan();
        }

        @Override
        public void onFrontScanned(Bitmap bitmap) {
            AnalyticsManager.get().recordEvent("identity",
                    "scanning renxiang_success",
                    getCommonAnalyticsParams());
            guardBitmap(bitmap);
            mCurCardSide = CardSide.FRONT;
            getView().showScannedFrontResult(bitmap);
        }

        @Override
        public void onBackScanned(Bitmap bitmap) {
            AnalyticsManager.get().recordEvent("identity",
                    "scanning guohui_success",
                    getCommonAnalyticsParams());
            guardBitmap(bitmap);
            mCurCardSide = CardSide.BACK;
            getView().showScannedBackResult(bitmap);
        }

        @Override
        public void OnScanFailed(CardSide idSide, String failedReason) {
            LogUtils.e("VerifyIdentityPresenter OnScanFailed idSide:" + idSide + ", reason:" + failedReason);
            String event;
            // Any side other than FRONT, including null, is recorded with the back-side event
            // name.
            if (idSide == CardSide.FRONT) {
                event = "scanning renxiang_false";
            } else {
                event = "scanning guohui_false";
            }
            AnalyticsManager.get().recordEvent("identity",
                    event,
                    getCommonAnalyticsParams());
            getView().showScannedError(idSide, failedReason);
        }
    };

    // Keeps only the latest scanned image, recycling the one it replaces.
    private void guardBitmap(Bitmap resultImage) {
        // Delivering the same bitmap object again leaves it alive, since recycling it would
        // destroy the image that is about to be kept.
        if (mCurImage != null && resultImage != mCurImage) {
            mCurImage.recycle();
        }
        mCurImage = resultImage;
    }

    @Override
    protected void onInit() {
        super.onInit();
        mScanIdCardModel = new ScanIdCardModel(getContext(), mScanStatusObserver);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // Scanning resumes on every attach, while argument parsing and the permission request
        // below happen only until a process id has been obtained.
        resumeScan();
        if (TextUtils.isEmpty(mProcessId)) {
            if (!checkAndParseArgs()) {
                // Reached when there are no arguments or the partner id is empty; in that case the
                // permission request is never made.
                getView().showPermissionDenied(getContext().getString(R.string.permission_exception));
            } else {
                // The model gets the partner id before permission is requested, so it is in place
                // by the time the first scan can start.
                mScanIdCardModel.setPartnerId(mPartnerId);
                getPermission();
            }
        }
    }

    @Override
    protected void onDetach() {
        pauseScan();
        super.onDetach();
    }

    @Override
    protected void onRelease() {
        // Stops the model and cancels any of the three requests that were made, then recycles the
        // held bitmap and clears the reference so uploadCard finds nothing to send.
        mScanIdCardModel.release();
        HttpClient.getInstance(getContext()).cancel(mGetPermissionRequest);
        HttpClient.getInstance(getContext()).cancel(mUploadRequest);
        HttpClient.getInstance(getContext()).cancel(mCommitRequest);
        if (mCurImage != null) {
            mCurImage.recycle();
            mCurImage = null;
        }
        super.onRelease();
    }

    @Override
    public void scanFrontSide() {
        AnalyticsManager.get().recordEvent("identity",
                "frequency_scanning renxiang",
                getCommonAnalyticsParams());
        getView().showScanFrontLayout();
        mScanIdCardModel.scanFrontSide();
    }

    @Override
    public void scanBackSide() {
        AnalyticsManager.get().recordEvent("identity",
                "frequency_scanning guohui",
                getCommonAnalyticsParams());
        getView().showScanBackLayout();
        mScanIdCardModel.scanBackSide();
    }

    @Override
    public void setScanRect(RectF scanArea) {
        mScanIdCardModel.setScanMaskRect(scanArea);
    }

    @Override
    public void uploadCard() {
        Bitmap bitmap = mCurImage;
        // With no scan yet, or with a bitmap already recycled, nothing is uploaded and the view
        // gets no callback.
        LogUtils.d("uploadCard bitmap " + (null == bitmap ? "is null":("is recycled:" + bitmap.isRecycled())));
        if (bitmap != null && !bitmap.isRecycled()) {
            uploadScanResult(mCurCardSide, bitmap);
        }
    }

    @Override
    public void startVerify() {
        // Commits with the stored process id; the server outcome reaches the view only through
        // showVerifyResult.
        commit();
    }

    @Override
    public void resumeScan() {
        mScanIdCardModel.startScan();
    }

    @Override
    public void pauseScan() {
        mScanIdCardModel.stopScan();
    }

    @Override
    public Bundle getExtras() {
        // Any of the strings is null when the arguments lacked it or permission has not yet
        // returned a process id.
        Bundle extras = new Bundle();
        extras.putString("partnerId", mPartnerId);
        extras.putString("processId", mProcessId);
        extras.putString("logId", mLogId);
        extras.putBoolean("isBind", mIsBind);
        return extras;
    }

    @Override
    public CardSide getCardSide() {
        return mCurCardSide;
    }

    private void tryStartScan() {
        // Called from both the model's initialization callback and the permission response, so
        // whichever of the two arrives last starts the front scan; for example, with the model
        // ready first and the process id arriving later, the permission callback triggers it.
        if (mScanModelInitialized && !TextUtils.isEmpty(mProcessId)) {
            scanFrontSide();
        }
    }

    private void getPermission() {
        mGetPermissionRequest = new GetPermissionRequest(mLogId, mPartnerId, new RequestCallback<Response>() {
            @Override
            public void onResponse(Response data) {
                LogUtils.d("getPermission onResponse:" + data);
                if (data.isSuccess()) {
                    // Storing the process id also stops onAttach from requesting permission again
                    // on later attaches.
                    mProcessId = data.getProcessId();
                    tryStartScan();
                } else {
                    String errDesc = data.getErrorDesc();
                    // An empty server description falls back to the generic permission message.
                    if (TextUtils.isEmpty(errDesc)) {
                        errDesc = getContext().getString(R.string.permission_exception);
                    }
                    getView().showPermissionDenied(errDesc);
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

    private void uploadScanResult(CardSide cardSide, Bitmap image) {
        // The callback uses the cardSide captured at call time, not mCurCardSide, so scanning the
        // other side while the upload runs does not change which result is shown.
        mUploadRequest = new UploadRequest(mProcessId, mPartnerId, cardSide, image,
                new RequestCallback<Response>() {
                    @Override
                    public void onResponse(Response data) {
                        LogUtils.d("uploadScanResult " + cardSide + " onResponse:" + data);
                        if (data.isSuccess()) {
                            if (cardSide == CardSide.FRONT) {
                                getView().showUploadFrontResult();
                            } else {
                                getView().showUploadBackResult();
                            }
                        } else {
                            getView().showUploadFailedAlert();
                        }
                    }

                    @Override
                    public void onFailed(ErrorInfo err) {
                        LogUtils.e("uploadScanResult  " + cardSide  + " onFailed:" + err);
                        getView().showUploadFailedAlert();
                    }
                });
        HttpClient.getInstance(getContext()).enqueue(mUploadRequest);
    }

    private void commit() {
        mCommitRequest = new CommitRequest(mProcessId, mPartnerId, mIsBind, new RequestCallback<Response>() {
            @Override
            public void onResponse(Response data) {
                LogUtils.d("commit onResponse:" + data);
                // Success and failure both go through the same VerifyResult, built from the
                // server's error code and description, and the view decides what they mean.
                VerifyResult result = new VerifyResult(data.getErrorCode(), data.getErrorDesc());
                getView().showVerifyResult(result);
            }

            @Override
            public void onFailed(ErrorInfo err) {
                LogUtils.e("commit onFailed:" + err);
                // A transport failure is reported as NETWORK_ERROR with no description.
                getView().showVerifyResult(new VerifyResult(ErrorCode.NETWORK_ERROR, null));
            }
        });
        HttpClient.getInstance(getContext()).enqueue(mCommitRequest);
    }

    private boolean checkAndParseArgs() {
        boolean result = false;
        Bundle args = getArgs();
        if (args != null) {
            mPartnerId = args.getString("partnerId");
            // logId defaults to the partner id: arguments with partnerId "p1" and no logId give
            // mLogId "p1".
            mLogId = args.getString("logId", mPartnerId);
            mIsBind = args.getBoolean("isBind", false);
            // Only a non-empty partner id counts as valid; logId and isBind have defaults.
            result = !TextUtils.isEmpty(mPartnerId);
        }
        return result;
    }

    private Map<String, String> getCommonAnalyticsParams() {
        // A fresh map per event; a null partner id is stored as a null value, which HashMap
        // allows, rather than being left out.
        Map<String, String> map = new HashMap<>();
        map.put("partnerId", mPartnerId);
        return map;
    }


}
