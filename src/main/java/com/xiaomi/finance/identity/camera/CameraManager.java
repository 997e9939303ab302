/*
 * Owns the single legacy android.hardware.Camera, driven by surface lifecycle callbacks that an
 * IPreview reports through setSurfaceCallBack. Surface creation opens the camera and attaches the
 * SurfaceTexture or SurfaceHolder. A size change picks the preview size, focus mode and exposure,
 * then starts preview and a handler-driven focus loop. Destruction closes the camera. The focus
 * loop reposts itself every 500 ms and each pass arms a one-shot preview callback, so frames reach
 * the preview callback one per pass rather than for every frame; state listeners hear of open
 * success, parameter changes and errors.
 */
package com.xiaomi.finance.identity.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.xiaomi.finance.common.util.LogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraManager {

    private static final String TAG = "CameraManager";
    private static final int MSG_DO_AUTO_FOCUS = 1;

    /**
     * Delay in milliseconds between focus-loop passes.
     */
    private static final int TIME_OUT_AUTO_FOCUS = 500;

    public interface CameraStateListener {
        public void onOpenSuccess();

        public void onParameterChanged();

        public void onError();
    }

    private Camera mCamera;
    /* Storage the preview size in last time */
    private Camera.Size mPreviewSize;
    /**
     * Receives single frames; it is re-armed through setOneShotPreviewCallback on each focus pass,
     * so a new callback set here is picked up on the next pass.
     */
    private Camera.PreviewCallback mPreviewCallback;
    private SurfaceHolder mHolder;
    private SurfaceTexture mSurfaceTexture;
    /**
     * True when continuous-video focus is unsupported, so each pass must call autoFocus itself.
     */
    private boolean mIsFocusManually;
    private CameraStateListener mCameraStateListener;

    /**
     * Runs after an explicit autoFocus; a frame is requested only on success, but the next pass is
     * scheduled either way, so a failed focus is simply retried 500 ms later.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtils.v("onAutoFocus" + success);
            if (success && mCamera != null) {
                mCamera.setOneShotPreviewCallback(mPreviewCallback);
            }
            mAutoFocusHandler.sendEmptyMessageDelayed(MSG_DO_AUTO_FOCUS, TIME_OUT_AUTO_FOCUS);
        }
    };

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and focus passes run on that thread.
     */
    private Handler mAutoFocusHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_DO_AUTO_FOCUS:
                    doAutoFocus();
                    break;
                default:
                    break;
            }
        }
    };

    private static volatile CameraManager sInstance;

    private CameraManager() {
    }

    /**
     * Same double-checked locking as a lazy singleton: the volatile field plus the locked recheck
     * yield one instance across threads.
     */
    public static CameraManager getInstance() {
        if (sInstance == null) {
            synchronized (CameraManager.class) {
                if (sInstance == null) {
                    sInstance = new CameraManager();
                }
            }
        }
        return sInstance;
    }

    public Camera.Size getCameraPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Keeps an already open camera. Camera.open with no argument opens the first back-facing
     * camera and returns null if there is none; a null or a thrown exception both leave the camera
     * closed and make this return false.
     */
    public boolean open() {
        if (!isCameraOpen()) {
            try {
                mCamera = Camera.open();
                Log.d(TAG, "Camera is open" + ((mCamera != null) ? "success" : "failed"));
            } catch (Exception e) {
                Log.e(TAG, "Camera open failed", e);
                mCamera = null;
            }
        }
        return isCameraOpen();
    }

    public void close() {
        // Stops the focus loop first, so no queued pass runs against a released camera.
        mAutoFocusHandler.removeMessages(MSG_DO_AUTO_FOCUS);
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
                Log.e(TAG, "Camera close error occurred", e);
            } finally {
                try {
                    mCamera.release();
                } catch (Exception e) {
                    Log.e(TAG, "Camera release failed", e);
                }
            }
            mCamera = null;
            Log.d(TAG, "Camera is closed");
        }
    }

    /**
     * Unlike close, this keeps the camera open; only the preview and the focus loop stop.
     */
    public void pause() {
        if (mCamera != null) {
            mAutoFocusHandler.removeMessages(MSG_DO_AUTO_FOCUS);
            mCamera.stopPreview();
        }
    }

    public void resume() {
        if (mCamera != null) {
            mCamera.startPreview();
            // Starts a focus pass at once rather than after the 500 ms delay; pending focus
            // messages are not removed first, unlike in startPreview.
            mAutoFocusHandler.sendEmptyMessage(MSG_DO_AUTO_FOCUS);
        }
    }

    /**
     * Returns false when the camera refuses to start; on success the first focus pass waits the
     * full 500 ms.
     */
    private boolean startPreview() {
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "failed to start preview", e);
            return false;
        }
        // A repeated surface change restarts the one focus loop rather than adding another.
        mAutoFocusHandler.removeMessages(MSG_DO_AUTO_FOCUS);
        mAutoFocusHandler.sendEmptyMessageDelayed(MSG_DO_AUTO_FOCUS, TIME_OUT_AUTO_FOCUS);
        Log.d(TAG, "Camera start preview");
        return true;
    }

    /**
     * Called with the surface size. Passing true swaps width and height because the display is
     * rotated 90 degrees below, so a 1080x1920 surface is matched against a 1920:1080 ratio.
     */
    private void updateParameters(int screenW, int screenH) {
        Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                mPreviewSize = getNearestRatioSize(supportedPreviewSizes, screenW, screenH, true);
                Log.d(TAG, "camera preview size width: " + mPreviewSize.width + " height: " + mPreviewSize.height);
            }
            // When the device reports no size list, the size from the previous call is reused.
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

            // Continuous mode
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                // In continuous mode the focus loop skips autoFocus and just requests frames.
                mIsFocusManually = false;
            } else {
                // Common mode
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mIsFocusManually = true;
            }

            //适当增加曝光值
            int exposure = parameters.getMaxExposureCompensation();
            // A quarter of the maximum, e.g. a maximum of 12 gives 3; integer division rounds
            // toward zero.
            exposure = exposure / 4;
            parameters.setExposureCompensation(exposure);

            // Changes on the Parameters object take effect only once it is set back on the camera.
            mCamera.setParameters(parameters);

            // Rotates the preview for a portrait screen, matching the swapped ratio used when
            // choosing the size.
            mCamera.setDisplayOrientation(90);
        }
    }

    /**
     * Returns null when the camera is closed or getParameters throws; callers skip their work on
     * null.
     */
    private Camera.Parameters getCameraParameters() {
        Camera.Parameters parameters = null;
        if (mCamera == null) {
            return null;
        }
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            Log.d(TAG, "failed to get parameters", e);
        }
        return parameters;
    }

    /**
     * Switches between off and torch. Any mode other than off, including a null mode, counts as
     * on, so that case is set to off.
     */
    public void toggleFlash() {
        Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            if (isFlashOn(parameters)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            mCamera.setParameters(parameters);
        }
    }

    private boolean isFlashOn(Camera.Parameters parameters) {
        return !TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * In manual mode the pass waits for mAutoFocusCallback, which schedules the next pass; in
     * continuous mode it requests a frame and schedules itself. With the camera closed nothing is
     * scheduled, which ends the loop.
     */
    private void doAutoFocus() {
        if (mCamera != null) {
            if (mIsFocusManually) {
                mCamera.autoFocus(mAutoFocusCallback);
            } else {
                mCamera.setOneShotPreviewCallback(mPreviewCallback);
                mAutoFocusHandler.sendEmptyMessageDelayed(MSG_DO_AUTO_FOCUS, TIME_OUT_AUTO_FOCUS);
            }
        }
    }

    /**
     * Returns 1280x720 if supported, otherwise the size whose aspect ratio is closest to the screen's,
     * preferring the wider one on ties. Sorts the given list.
     */
    public static Camera.Size getNearestRatioSize(List<Camera.Size> sizes, final int screenWidth, final int screenHeight, boolean isVertical) {
        int originScreenWidth;
        int originScreenHeight;

        // A vertical screen has its sides swapped, so a 1080x1920 screen is compared as 1920/1080,
        // about 1.778.
        if (isVertical) {
            originScreenWidth = screenHeight;
            originScreenHeight = screenWidth;
        } else {
            originScreenWidth = screenWidth;
            originScreenHeight = screenHeight;
        }

        // Prefer 1280x720 when it is supported
        for (Camera.Size tempSize: sizes) {
            if (tempSize.width == 1280 && tempSize.height == 720) {
                return tempSize;
            }
        }

        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size lhs, final Camera.Size rhs) {
                // Sort key: the ratio gap scaled by 1000 and truncated, shifted left 16 bits,
                // minus the width. A gap that is larger by one unit adds 65536, more than any
                // width below that, so a smaller gap wins and equal gaps put the wider size first.
                // At screen ratio 1.778, 1920x1080 has gap 0 and key -1920, while 640x480 has gap
                // 444 and key 444*65536-640.
                int dtLhs = ((int) (1000 * Math.abs((float) lhs.width / lhs.height - (float) originScreenWidth / originScreenHeight))) << 16;
                dtLhs = dtLhs - lhs.width;

                int dtRhs = ((int) (1000 * Math.abs((float) rhs.width / rhs.height - (float) originScreenWidth / originScreenHeight))) << 16;
                dtRhs = dtRhs - rhs.width;

                return dtLhs - dtRhs;
            }
        });
        // Element 0 after sorting is the closest match; an empty list throws
        // IndexOutOfBoundsException here.
        return sizes.get(0);
    }

    private boolean isCameraOpen() {
        return mCamera != null;
    }

    public void setPreviewCallBack(Camera.PreviewCallback previewCallBack) {
        mPreviewCallback = previewCallBack;
    }

    /**
     * Hands the internal surface callback to the preview, which links its surface lifecycle to
     * opening, configuring and closing the camera; a null preview is ignored.
     */
    public void setSurfaceCallBack(IPreview preview) {
        if (preview != null) {
            preview.setSurfaceCallback(mSurfaceCallBack);
        }
    }

    public void setCameraStateListener(CameraStateListener listener) {
        mCameraStateListener = listener;
    }

    private ISurfaceCallback mSurfaceCallBack = new ISurfaceCallback() {
        // Shared by both public overloads after they record which surface arrived. It opens the
        // camera, attaches whichever surface is set, and reports success or error; an IOException
        // while attaching reports an error and closes the camera.
        private void onSurfaceCreated() {
            Log.d(TAG, "surfaceCreated");
            try {
                if (open()) {
                    if (mSurfaceTexture != null) {
                        mCamera.setPreviewTexture(mSurfaceTexture);
                    } else if (mHolder != null) {
                        mCamera.setPreviewDisplay(mHolder);
                    }
                    if (mCameraStateListener != null) {
                        mCameraStateListener.onOpenSuccess();
                    }
                } else {
                    if (mCameraStateListener != null) {
                        mCameraStateListener.onError();
                    }
                }
            } catch (IOException exception) {
                Log.e(TAG, "setPreviewDisplay IOException", exception);
                if (mCameraStateListener != null) {
                    mCameraStateListener.onError();
                }
                close();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceTexture surface) {
            // Only one surface is kept at a time, so a texture replaces any earlier holder, and
            // the holder overload does the reverse.
            mSurfaceTexture = surface;
            mHolder = null;
            onSurfaceCreated();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            mSurfaceTexture = null;
            onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            Log.d(TAG, "surfaceChanged width:" + width + " height:" + height);
            // Does nothing if creation failed to open the camera. The listener learns of the new
            // parameters before preview starts, then gets onError if preview fails.
            if (isCameraOpen()) {
                updateParameters(width, height);

                if (mCameraStateListener != null) {
                    mCameraStateListener.onParameterChanged();
                }
                if (!startPreview()) {
                    if (mCameraStateListener != null) {
                        mCameraStateListener.onError();
                    }
                }
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            Log.d(TAG, "surfaceDestroyed");
            // Closing releases the camera, so a later surface creation can open it again.
            if (isCameraOpen()) {
                close();
            }
        }
    };
}
