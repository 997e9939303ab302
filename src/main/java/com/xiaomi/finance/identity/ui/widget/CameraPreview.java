/*
 * Shows the camera preview in a TextureView and passes the texture's lifecycle on to a single
 * ISurfaceCallback. Each instance hands itself to the shared CameraManager when it is built and
 * gets its callback through setSurfaceCallback. Events that arrive while no callback is set are
 * dropped.
 */
package com.xiaomi.finance.identity.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.camera.CameraManager;
import com.xiaomi.finance.identity.camera.IPreview;
import com.xiaomi.finance.identity.camera.ISurfaceCallback;

/**
 * View that shows the camera preview and forwards its surface events to the camera manager.
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, IPreview {
    private ISurfaceCallback mSurfaceCallback;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
        // Registration runs on every constructor path, because the two shorter constructors
        // delegate here.
        CameraManager.getInstance().setSurfaceCallBack(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtils.d("onSurfaceTextureAvailable width:" + width + " height:" + height);
        if (mSurfaceCallback != null) {
            // A new texture is reported as created and then sized, so the callback gets the
            // dimensions right after the surface.
            mSurfaceCallback.onSurfaceCreated(surface);
            mSurfaceCallback.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtils.d("onSurfaceTextureSizeChanged width:" + width + " height:" + height);
        if (mSurfaceCallback != null) {
            mSurfaceCallback.onSurfaceChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtils.d("onSurfaceTextureDestroyed");
        if (mSurfaceCallback != null) {
            mSurfaceCallback.onSurfaceDestroyed();
        }
        // Returning false means the view does not release the SurfaceTexture itself, so releasing
        // it is left to the receiver.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void setSurfaceCallback(ISurfaceCallback callback) {
        mSurfaceCallback = callback;
    }
}
