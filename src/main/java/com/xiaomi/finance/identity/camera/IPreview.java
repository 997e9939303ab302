/*
 * Lets a preview view receive the ISurfaceCallback that CameraManager uses to follow its surface.
 */
package com.xiaomi.finance.identity.camera;

public interface IPreview {
    public void setSurfaceCallback(ISurfaceCallback callback);
}
