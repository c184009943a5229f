package com.pritatix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Stand-in for the GPUImage wrapper that renders the camera preview through a filter onto a
 * GLSurfaceView. GL rendering has no GPU under Robolectric, so this draws nothing: it only keeps
 * the calls working. The filter is not applied, and a picture keeps its pixels.
 */
public class PritaTixGPUImage {
    private SurfaceTexture mSurfaceTexture;

    public PritaTixGPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
    }

    /**
     * The texture the camera preview is sent to; made once and kept until deleteImage.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = new SurfaceTexture(0);
        }
        return mSurfaceTexture;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void deleteImage() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap;
    }
}
