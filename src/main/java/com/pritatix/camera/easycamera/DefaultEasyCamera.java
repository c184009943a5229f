/*
 * Implements EasyCamera by forwarding each call to one android.hardware.Camera obtained in open.
 * It keeps the id so that CameraInfo can be read again when aligning the orientation. The
 * constructor is private, so open is the only way to get an instance, and after close releases the
 * camera no other method may be called.
 */
package com.pritatix.camera.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

public class DefaultEasyCamera implements EasyCamera {
    private final Camera camera;
    private final int cameraId;

    /**
     * Throws a RuntimeException when the camera cannot be opened.
     */
    public static EasyCamera open(int cameraId) {
        return new DefaultEasyCamera(Camera.open(cameraId), cameraId);
    }

    private DefaultEasyCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    @Override
    public void startPreview(SurfaceHolder holder) throws IOException {
        // The display must be set before the preview starts, so a frame has somewhere to go.
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    @Override
    public void alignCameraAndDisplayOrientation(WindowManager windowManager) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int result;
        // Front example: orientation 270 at rotation 0 gives (360 − 270) % 360 = 90. The outer
        // modulo turns 360 into 0 when the sum is a multiple of 360.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the turn is counted the other way.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back example: orientation 90 with the display turned 90° gives (90 − 90 + 360) % 360
            // = 0; adding 360 keeps the value from going negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        camera.setPreviewCallback(callback);
    }

    @Override
    public Camera getRawCamera() {
        // Gives callers the underlying camera for calls this interface lacks, such as takePicture.
        return camera;
    }

    @Override
    public void close() {
        camera.release();
    }
}
