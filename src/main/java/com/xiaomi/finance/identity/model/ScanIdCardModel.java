/*
 * Guides the capture of the front and then the back of an ID card by wrapping ScanIdCardManager in
 * a small state machine. The manager's init result moves the state from uninitialized to
 * initialized and is passed on to the observer. scanFrontSide and scanBackSide set the matching
 * ongoing state and call startScan, which tells the manager which side to look for and registers
 * result callbacks. A success stops scanning, records the success state, notifies the observer and
 * logs the scan duration with the partner id; failures go straight to the observer.
 */
package com.xiaomi.finance.identity.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.megvii.idcardquality.bean.IDCardAttr;
import com.xiaomi.finance.common.mvp.BaseModel;
import com.xiaomi.finance.identity.analytics.AnalyticsManager;
import com.xiaomi.finance.identity.data.CardSide;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class ScanIdCardModel extends BaseModel {

    private enum ScanState {
        SCAN_UN_INIT, //没有初始化
        SCAN_INIT, //初始化完成
        SCAN_SIDE_FRONT_ONGOING, //正在扫描身份证正面
        SCAN_SIDE_FRONT_SUCCESS,  //扫描完成身份证正面
        SCAN_SIDE_BACK_ONGOING,  //正在扫描身份证反面
        SCAN_SIDE_BACK_SUCCESS //扫描完成身份证反面
    }

    private static final String TAG = "ScanIdCardModel";

    public interface ScanStatusObserver {
        public void onInitialized(boolean success);

        public void onFrontScanned(Bitmap bitmap);

        public void onBackScanned(Bitmap bitmap);

        void OnScanFailed(CardSide side, String failedReason);
    }

    private ScanIdCardManager mScanIdCardManager;
    /**
     * Only the two ongoing values let startScan proceed; init and the scan methods change it.
     */
    private ScanState mScanState;

    private ScanStatusObserver mObserver;
    private String mPartnerId;
    /**
     * Separate from the state: it is true from a started scan until stopScan, so repeated
     * startScan calls do not register callbacks again.
     */
    private boolean mIsScanning;

    public ScanIdCardModel(Context ctx, ScanStatusObserver scanStatusObserver) {
        super(ctx);
        mScanState = ScanState.SCAN_UN_INIT;
        mObserver = scanStatusObserver;
        mScanIdCardManager = new ScanIdCardManager(getContext(), new ScanIdCardManager.ScanInitCallBack() {
            @Override
            public void OnDidScanInit(boolean success) {
                // A failed init returns to the uninitialized state, which makes the assertion in
                // the scan methods fail.
                mScanState = success ? ScanState.SCAN_INIT : ScanState.SCAN_UN_INIT;
                mObserver.onInitialized(success);
            }
        });
        mIsScanning = false;
    }

    public void setPartnerId(String partnerId) {
        mPartnerId = partnerId;
    }

    /**
     * Derived from the state rather than mIsScanning, so it stays true through failure reports and
     * turns false only when a success or init changes the state.
     */
    public boolean isScanning() {
        return (mScanState == ScanState.SCAN_SIDE_BACK_ONGOING || mScanState == ScanState.SCAN_SIDE_FRONT_ONGOING);
    }

    //开始扫描
    public void startScan() {
        // Both conditions must hold. For example, calling scanBackSide while the front scan is
        // still running changes the state, but this check skips the call, so the manager keeps
        // looking for the front until stopScan and a new startScan.
        if (!mIsScanning && (mScanState == ScanState.SCAN_SIDE_FRONT_ONGOING || mScanState == ScanState.SCAN_SIDE_BACK_ONGOING)) {
            // The scan duration is measured from here to the success callback.
            final long scanStartTime = System.currentTimeMillis();
            mIsScanning = true;
            IDCardAttr.IDCardSide side = (mScanState == ScanState.SCAN_SIDE_FRONT_ONGOING ?
                    IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT : IDCardAttr.IDCardSide.IDCARD_SIDE_BACK);
            mScanIdCardManager.setSide(side);
            mScanIdCardManager.start(new ScanIdCardManager.ScanResultInterface() {
                @Override
                public void OnScanSuccess(CardSide idSide, Bitmap bitmap) {
                    // Stopping first detaches the preview callback, so no new frames are fed for
                    // this side.
                    stopScan();
                    long scanDuration = System.currentTimeMillis()-scanStartTime;
                    Map<String, String> params = new HashMap<>();
                    params.put("partnerId", mPartnerId);
                    Log.d(TAG, "scan success side:"+idSide);
                    // The new state follows the side the library reported, not the side that was
                    // requested.
                    if (idSide == CardSide.FRONT) {
                        mScanState = ScanState.SCAN_SIDE_FRONT_SUCCESS;
                        mObserver.onFrontScanned(bitmap);
                        AnalyticsManager.get().recordCalculateEvent("identity", "time_scanning renxiang", scanDuration, params);
                    } else if (idSide == CardSide.BACK) {
                        mScanState = ScanState.SCAN_SIDE_BACK_SUCCESS;
                        mObserver.onBackScanned(bitmap);
                        AnalyticsManager.get().recordCalculateEvent("identity", "time_scanning guohui", scanDuration, params);
                    }
                }

                @Override
                public void OnScanFailed(CardSide idSide, String failedReason) {
                    mObserver.OnScanFailed(idSide, failedReason);
                }
            });
        }
    }

    //停止扫描
    public void stopScan() {
        if (mIsScanning) {
            Log.d(TAG, "stopScan");
            mScanIdCardManager.stop();
            mIsScanning = false;
        }
    }

    //扫描身份证正面
    public void scanFrontSide() {
        // assertNotSame compares references, which for enum values is the same as comparing
        // equality; scanning requires a finished init.
        Assert.assertNotSame(ScanState.SCAN_UN_INIT, mScanState);
        Log.d(TAG, "scanFrontSide");
        mScanState = ScanState.SCAN_SIDE_FRONT_ONGOING;
        startScan();
    }

    //扫描身份证反面
    public void scanBackSide() {
        Assert.assertNotSame(ScanState.SCAN_UN_INIT, mScanState);
        Log.d(TAG, "scanBackSide");
        mScanState = ScanState.SCAN_SIDE_BACK_ONGOING;
        startScan();
    }

    //终止掉整个流程
    public void release() {
        Log.d(TAG, "release");
        // stop() runs before release() so the preview callback is detached before the worker is
        // told to quit.
        mScanIdCardManager.stop();
        mScanIdCardManager.release();
    }

    //scanMask的矩形区域
    public void setScanMaskRect(RectF scanArea) {
        mScanIdCardManager.setScanMaskRect(scanArea);
    }
}
