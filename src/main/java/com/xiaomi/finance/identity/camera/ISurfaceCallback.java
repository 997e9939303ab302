/*
 * Surface lifecycle events a preview reports: creation with either a SurfaceTexture or a
 * SurfaceHolder, size changes and destruction.
 */
package com.xiaomi.finance.identity.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public interface ISurfaceCallback {
    public void onSurfaceCreated(SurfaceTexture surface);

    public void onSurfaceCreated(SurfaceHolder holder);

    public void onSurfaceChanged(int width, int height);

    public void onSurfaceDestroyed();
}
