/*
 * Captures ID-card images by feeding camera preview frames into a one-slot queue that a background
 * worker drains, rotates and grades with the ID-card quality assessor, delivering each grade on
 * the main thread to a ScanResultInterface. The constructor starts an asynchronous init on an io
 * thread, which fetches a license and loads the raw model before the assessor is created. start()
 * installs the preview callback, and the first frame lazily creates the worker. stop() clears
 * queued frames and detaches the callback, while release() posts a quit command that ends the
 * worker loop. The worker reads the side and mask rectangle on every frame, so both must be set
 * before frames flow.
 */
package com.xiaomi.finance.identity.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import com.megvii.idcardquality.IDCardQualityAssessment;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.idcardquality.IDCardQualityResult;
import com.megvii.idcardquality.bean.IDCardAttr;
import com.megvii.licensemanager.Manager;
import com.xiaomi.finance.common.task.SimpleSubscriber;
import com.xiaomi.finance.common.util.ImageUtils;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.common.util.PrefUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.camera.CameraManager;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.util.SysUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;

import junit.framework.Assert;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 扫描身份证正反面
 */
public class ScanIdCardManager {
    /**
     * Both callbacks run on the main thread, because worker results are observed there; the side
     * passed in comes from the library's result attribute, not from the side that was requested.
     */
    public interface ScanResultInterface {
        /**
         * 扫描成功
         *
         * @param bitmap
         */
        void OnScanSuccess(CardSide side, Bitmap bitmap);

        /**
         * 扫描失败,需要重新扫描
         *
         * @param reason 失败的原因
         */
        void OnScanFailed(CardSide side, String reason);
    }

    private static final String TAG = "IdentityVerify";

    /**
     * Preferences key under which a random UUID is persisted, so the same identifier is sent on
     * each license request.
     */
    private static final String PREF_KEY_FACE_ID_UUID = "pref_face_id_uuid";

    //ctx
    private Context mContext;

    /**
     * Owns the frame queue and the scan loop; release() sets it to null, after which frames are
     * dropped and the setters do nothing.
     */
    private IdCardScanner mIdCardScanner;

    //得到scanner的回调
    private ScanResultInterface mScanResultInterface;

    /**
     * Created only after the license check passes in initImpl; a worker refuses to scan while this
     * is null, and a worker that completes normally releases it and clears it.
     */
    private IDCardQualityAssessment mIdCardQualityAssessment = null;

    /**
     * True once a worker subscription exists for the current scanner.
     */
    private boolean mIsScanStarted = false;

    /**
     * Kept so release() can cancel a pending init and prevent its callback from firing afterwards.
     */
    private Subscription mInitSubscription;

    public interface ScanInitCallBack {
        void OnDidScanInit(boolean success);
    }

    /**
     * Receives true when init succeeds, and false only when init throws; an init that merely
     * returns false produces no call.
     */
    private ScanInitCallBack mScanInitCallBack;

    /**
     * Runs for each camera preview frame: it creates the worker on the first frame and then hands
     * every frame to the scanner's queue, where offer() drops it if a frame is already waiting.
     */
    private Camera.PreviewCallback mPreviewCallBack = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Log.v(TAG, "PreviewCallback onPreviewFrame()");
            if (!mIsScanStarted) {
                Log.d(TAG, "Scan started");
                // Set before startScan so only one worker subscription is created. release() or a
                // worker error resets it.
                mIsScanStarted = true;
                startScan();
            }
            if (mIdCardScanner != null) {
                PreviewData previewData = new PreviewData(data, PreviewDataStatus.DATA);
                mIdCardScanner.offer(previewData);
            }
        }
    };

    /**
     * Last failure type reported, so a run of frames with the same failure yields a single
     * OnScanFailed until a different failure appears.
     */
    private IDCardQualityResult.IDCardFailedType mLastErrType;

    /**
     * @param context
     */
    public ScanIdCardManager(Context context, ScanInitCallBack scanInitCallBack) {
        mContext = context;
        mScanInitCallBack = scanInitCallBack;
        mIdCardScanner = new IdCardScanner();
        // Init starts at once but completes later, so the assessor may still be null when the
        // first frames arrive.
        init();
    }

    private void init() {
        // Runs initImpl on an io thread and observes the result on the main thread, so the init
        // callback may touch the UI.
        mInitSubscription = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return initImpl();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                super.onNext(result);
                LogUtils.d("ScanIdCardManager init result:" + result);
                if (result && mScanInitCallBack != null) {
                    mScanInitCallBack.OnDidScanInit(result);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                mScanInitCallBack.OnDidScanInit(false);
            }
        });
    }

    private boolean initImpl() {
        // Must run off the main thread because it makes a network license request and reads the
        // model resource.
        Assert.assertTrue(!SysUtils.isMainThread());
        // The assessor is built only when the license check passes; otherwise it stays null and
        // every worker started later ends with an error.
        if (initScanner()) {
            mIdCardQualityAssessment = new IDCardQualityAssessment();
            mIdCardQualityAssessment.init(mContext, readScanData(mContext));
            return true;
        }
        return false;
    }

    /**
     * call() blocks on the frame queue, so it gets its own thread, which ends with the worker.
     * Results are handled on the main thread.
     */
    private void startScan() {
        if (mIdCardScanner != null) {
            // The preview size is read once per worker and then used to rotate every frame, so a
            // preview size change needs a new worker.
            Camera.Size previewSize = CameraManager.getInstance().getCameraPreviewSize();
            mIdCardScanner.setPreviewImageInfo(previewSize.width, previewSize.height);
            // Each call subscribes a new worker; onCompleted happens only after the loop takes a
            // quit command.
            Observable.create(mIdCardScanner).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<IDCardQualityResult>() {
                @Override
                public void onCompleted() {
                    Log.d(TAG, "ScanTask complete");
                    // Releasing here leaves no assessor after a normal completion, so any worker
                    // started later fails its null check.
                    if (mIdCardQualityAssessment != null) {
                        mIdCardQualityAssessment.release();
                        mIdCardQualityAssessment = null;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "ScanTask error", e);
                    // The next frame starts a new worker.
                    mIsScanStarted = false;
                }

                @Override
                public void onNext(IDCardQualityResult result) {
                    handleResult(result);
                }
            });
        }
    }

    /**
     * 开始扫描身份证
     *
     * @param scanResultInterface
     */
    public void start(ScanResultInterface scanResultInterface) {
        // The listener is set before the preview callback so that results arriving as soon as
        // frames flow have a receiver.
        mScanResultInterface = scanResultInterface;
        CameraManager.getInstance().setPreviewCallBack(mPreviewCallBack);
    }

    /**
     * 停止扫描身份证
     */
    public void stop() {
        if (mIdCardScanner != null) {
            // Clearing drops at most one pending frame; the worker keeps waiting in take() for the
            // next one.
            mIdCardScanner.stop();
        }
        // Detaching the callback stops new frames, but the worker stays blocked and mIsScanStarted
        // stays true, so a later start() feeds the same worker instead of creating another.
        CameraManager.getInstance().setPreviewCallBack(null);
        mScanResultInterface = null;
    }

    /**
     * 释放相关资源
     */
    public void release() {
        if (mInitSubscription != null) {
            // Cancels an init that is still running, so its callback cannot fire after release.
            mInitSubscription.unsubscribe();
            mInitSubscription = null;
        }
        if (mIdCardScanner != null) {
            // Posts a quit command; when the worker takes it, the loop ends, onCompleted runs and
            // the assessor is released.
            mIdCardScanner.release();
            mIdCardScanner = null;
        }
        mIsScanStarted = false;
        if (mContext != null) {
            mContext = null;
        }
    }

    /**
     * scanMask的矩形区域
     *
     * @param scanArea 占整个可见区域的比例
     */
    public void setScanMaskRect(RectF scanArea) {
        // The rectangle holds fractions of the preview; getRoiRect scales them to pixels of the
        // rotated frame for each frame.
        if (mIdCardScanner != null) {
            mIdCardScanner.setPreviewMaskRect(scanArea);
        }
    }

    /**
     * 设置正反面
     *
     * @param side
     */
    public void setSide(IDCardAttr.IDCardSide side) {
        if (mIdCardScanner != null) {
            mIdCardScanner.setSide(side);
        }
    }

    private void handleResult(IDCardQualityResult result) {
        // A null result is ignored; a valid one is reported as a success and any other as a
        // failure.
        if (result != null) {
            if (result.isValid()) {
                handleSuccess(result);
            } else {
                handleError(result);
            }
        }
    }

    /**
     * 处理成功的逻辑
     *
     * @param result
     */
    private void handleSuccess(IDCardQualityResult result) {
        if (mScanResultInterface != null) {
            // The library's front constant maps to FRONT and any other side to BACK; the image
            // passed on is the library's cropped card image.
            mScanResultInterface.OnScanSuccess((result.attr.side == IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT ?  CardSide.FRONT : CardSide.BACK), result.croppedImageOfIDCard());
        }
    }

    /**
     * 处理结果
     *
     * @param result IDCardQualityResult
     */
    private void handleError(IDCardQualityResult result) {
        List<IDCardQualityResult.IDCardFailedType> errTypes = result.fails;
        // Results without a failure list or a card attribute produce no callback.
        if (errTypes == null || result.attr == null) {
            return;
        }
        // Only the first failure in the list is reported.
        IDCardQualityResult.IDCardFailedType errType = errTypes.get(0);
        LogUtils.v("handleError errType:" + errType);
        if (errType == mLastErrType) {
            return;
        } else {
            mLastErrType = errType;
        }
        if (mScanResultInterface != null) {
            mScanResultInterface.OnScanFailed((result.attr.side == IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT ?  CardSide.FRONT : CardSide.BACK), errorType2HumanStr(errType, result.attr.side));
        }
    }

    private boolean initScanner() {
        Manager manager = new Manager(mContext);
        IDCardQualityLicenseManager idCardQualityLicenseManager = new IDCardQualityLicenseManager(mContext);
        manager.registerLicenseManager(idCardQualityLicenseManager);
        // Fetches a license over the network with the persisted UUID; whether init succeeds is
        // judged only by the cached-license check that follows.
        manager.takeLicenseFromNetwork(getFaceIdUUID());
        long time = idCardQualityLicenseManager.checkCachedLicense();
        // A positive value from the cached-license check counts as licensed; zero or a negative
        // value fails init.
        return time > 0;
    }

    /**
     * Returns the stored UUID; when the preference is missing or empty, a new random UUID is
     * generated, saved and returned, so later calls reuse it.
     */
    private String getFaceIdUUID() {
        String uuid = PrefUtils.getString(mContext, PREF_KEY_FACE_ID_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.putString(mContext, PREF_KEY_FACE_ID_UUID, uuid);
        }
        return uuid;
    }

    /**
     * Copies the raw model resource into memory in 1024-byte chunks; on an IOException it logs and
     * returns the bytes read so far, possibly none.
     */
    private byte[] readScanData(Context context) {
        int bufferSize = 1024;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] tmp = new byte[bufferSize];
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.idcardmodel);
            int len = 0;
            while ((len = is.read(tmp)) != -1) {
                outStream.write(tmp, 0, len);
            }
            outStream.close();
        } catch (IOException e) {
            Log.e(TAG, "readScanData IOException happened", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "readScanData IOException happened", e);
                }
            }
        }
        return outStream.toByteArray();
    }

    /**
     * Maps a failure type to a localized message; a type not listed in the switch returns null.
     * For a wrong-side failure the string is chosen by the side being scanned: the front side
     * picks the back-named string, and the back side picks the front-named one.
     */
    public String errorType2HumanStr(IDCardQualityResult.IDCardFailedType errorType, IDCardAttr.IDCardSide idCardSide) {
        String errorTypeHuman = null;
        switch (errorType) {
            case QUALITY_FAILED_TYPE_NOIDCARD:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_no_id);
                break;
            case QUALITY_FAILED_TYPE_BLUR:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_blur);
                break;
            case QUALITY_FAILED_TYPE_BRIGHTNESSTOOHIGH:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_brightness_too_high);
                break;
            case QUALITY_FAILED_TYPE_BRIGHTNESSTOOLOW:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_brightness_too_low);
                break;
            case QUALITY_FAILED_TYPE_OUTSIDETHEROI:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_outside_the_roi);
                break;
            case QUALITY_FAILED_TYPE_SIZETOOLARGE:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_size_too_large);
                break;
            case QUALITY_FAILED_TYPE_SIZETOOSMALL:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_size_too_small);
                break;
            case QUALITY_FAILED_TYPE_SPECULARHIGHLIGHT:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_specular_high_light);
                break;
            case QUALITY_FAILED_TYPE_TILT:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_tilt);
                break;
            case QUALITY_FAILED_TYPE_SHADOW:
                errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_shadow);
                break;
            case QUALITY_FAILED_TYPE_WRONGSIDE:
                if (idCardSide == IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT) {
                    errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_wrong_side_back);
                } else {
                    errorTypeHuman = mContext.getString(R.string.verify_scan_failed_type_wrong_side_front);
                }
                break;
        }
        return errorTypeHuman;
    }

    /**
     * A queue entry is either a camera frame or the quit command that ends the worker loop.
     */
    public enum PreviewDataStatus {
        DATA,
        CMD_QUIT
    }

    /**
     * The worker replaces mData with its rotated copy before grading.
     */
    public class PreviewData {
        public byte[] mData;
        public PreviewDataStatus mStatus;

        public PreviewData(byte[] data, PreviewDataStatus status) {
            mData = data;
            mStatus = status;
        }
    }


    /**
     * Acts as the Observable source: call() loops on the blocking queue and emits one quality
     * result per frame until it takes a quit command.
     */
    private class IdCardScanner implements Observable.OnSubscribe<IDCardQualityResult> {
        private BlockingQueue<PreviewData> mFrameDataQueue;
        private IDCardAttr.IDCardSide mSide;
        private RectF mMaskBorderRate;
        private int mPreviewWidth;
        private int mPreviewHeight;

        public IdCardScanner() {
            // Capacity one means at most one frame waits; frames that arrive while the worker is
            // busy are dropped, so the worker always grades a recent frame.
            mFrameDataQueue = new LinkedBlockingDeque<PreviewData>(1);
        }

        public void setSide(IDCardAttr.IDCardSide side) {
            mSide = side;
        }

        public void setPreviewMaskRect(RectF rect) {
            mMaskBorderRate = rect;
        }

        public void setPreviewImageInfo(int width, int height) {
            mPreviewWidth = width;
            mPreviewHeight = height;
        }

        public void offer(PreviewData data) {
            // Non-blocking, so a full queue never stalls the camera thread; the frame is simply
            // discarded.
            mFrameDataQueue.offer(data);
        }

        public void stop() {
            mFrameDataQueue.clear();
        }

        public void release() {
            PreviewData quitData = new PreviewData(null, PreviewDataStatus.CMD_QUIT);
            mFrameDataQueue.offer(quitData);
        }

        @Override
        public void call(Subscriber<? super IDCardQualityResult> subscriber) {
            LogUtils.d("IdCardScanner call");
            if (mIdCardQualityAssessment == null) {
                // The first frame can arrive before init finishes; this worker then ends with this
                // error and a later frame starts another.
                subscriber.onError(new IllegalStateException("IdCardQualityAssessment can not be null"));
                return;
            }
            try {
                while (true) {
                    // Blocks this dedicated thread until a frame or a quit command arrives.
                    PreviewData previewData = mFrameDataQueue.take();
                    if (previewData == null || previewData.mStatus == PreviewDataStatus.CMD_QUIT) {
                        break;
                    }
                    //rotate before scan, 旋转 90度后宽高互换
                    int width = mPreviewWidth;
                    int height = mPreviewHeight;
                    // Frames are rotated by 90 degrees, so a 1280x720 preview is graded as
                    // 720x1280, and the region of interest is computed on the rotated size.
                    previewData.mData = ImageUtils.rotate(previewData.mData, width, height, 90);
                    int tmpWidth = width;
                    width = height;
                    height = tmpWidth;
                    // mSide and the mask are read afresh for every frame, so a setSide call takes
                    // effect from the next frame onward.
                    IDCardQualityResult result = mIdCardQualityAssessment.getQuality(previewData.mData, width, height, mSide, getRoiRect(width, height));
                    subscriber.onNext(result);
                }
                subscriber.onCompleted();
            } catch (InterruptedException e) {
                Log.e(TAG, "IdCardScanner is interrupted", e);
                subscriber.onError(e);
            }
        }

        private void saveImage() {
        }

        /**
         * Scales the fractional mask to pixels, then moves an odd left or top edge inward by one
         * and an odd right or bottom edge inward by one, so the rectangle can only shrink.
         * Example: with a rotated width of 1080, left 0.125 and right 0.875 give 135 and 945,
         * which become 136 and 944.
         */
        private Rect getRoiRect(int width, int height) {
            Rect imgCropRect = new Rect();
            imgCropRect.left = (int) (mMaskBorderRate.left * width);
            imgCropRect.top = (int) (mMaskBorderRate.top * height);
            imgCropRect.right = (int) (mMaskBorderRate.right * width);
            imgCropRect.bottom = (int) (mMaskBorderRate.bottom * height);

            // 保证裁切区域在可见的图片内部
            if (!isEven(imgCropRect.left)) {
                imgCropRect.left++;
            }
            if (!isEven(imgCropRect.top)) {
                imgCropRect.top++;
            }

            if (!isEven(imgCropRect.right)) {
                imgCropRect.right--;
            }
            if (!isEven(imgCropRect.bottom)) {
                imgCropRect.bottom--;
            }
            return imgCropRect;
        }

        private boolean isEven(int n) {
            return n % 2 == 0;
        }
    }
}
