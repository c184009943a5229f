package com.pritatix.camera.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A thin wrapper over android.hardware.Camera.
 */
public interface EasyCamera {

    void startPreview(SurfaceHolder holder) throws IOException;

    void stopPreview();

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters parameters);

    /**
     * Turns the preview so it is upright for the display's current rotation.
     */
    void alignCameraAndDisplayOrientation(WindowManager windowManager);

    void setPreviewCallback(Camera.PreviewCallback callback);

    Camera getRawCamera();

    /**
     * Releases the camera; the object must not be used afterwards.
     */
    void close();
}
