/*
 * Wraps the camera for the scanner. open picks a camera, attaches it to the surface, chooses
 * preview size and focus mode, computes a centred square framing rectangle from the surface size,
 * rotates the display 90 degrees and starts the preview. All later calls rely on that state:
 * requestPreviewFrame and close use the opened camera, and buildLuminanceSource scales the framing
 * rectangle from surface pixels to preview pixels to crop each frame.
 */
package com.pritatix.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.pritatix.R;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Opens and closes the camera for the scanner, sets up preview size and focus
 * mode, and computes the framing rectangle.
 */
public final class ScannerCameraManager {

	/** Used to rotate the preview */
	public static final int DISPLAY_ORIENTATION = 90;

	private Camera mCamera;
	private Context mContext;

	/** the frame the user sees on the screen while taking photo * */
	private Rect mFrame;
	
	/**
	 * Surface bounds captured in open; getFramingRectInPreview divides by this width and height.
	 */
	private Rect mSurfaceFrame;

	public ScannerCameraManager(Context context) {
		mContext = context;
	}

	public Rect getFrame() {
		return mFrame;
	}

	public Camera open(SurfaceHolder holder, boolean focus) throws IOException {
		// Fall back to the front camera if there is no back camera.
		mCamera = Camera.open();
		if (null == mCamera) {
			int nCameras = Camera.getNumberOfCameras();
			int camNo;
			Camera.CameraInfo info = new Camera.CameraInfo();

			for (camNo = 0; camNo < nCameras; camNo++) {
				Camera.getCameraInfo(camNo, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCamera = Camera.open(camNo);
					break;
				}
			}
		}
		mCamera.setPreviewDisplay(holder);

		// Preview size, focus mode and frame are all set up before startPreview.
		mSurfaceFrame = holder.getSurfaceFrame();
		setupCameraPreviewSize();
		setFocusMode(focus);
		updateFrame();
		mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);

		mCamera.startPreview();
		return mCamera;
	}

	/**
	 * Centres a square of the scanner_preview_size dimension on the surface. A 1080x1920 surface
	 * and 600 px give Rect(240, 660, 840, 1260); a square larger than the surface gives negative
	 * offsets.
	 */
	private void updateFrame() {
		int framingWidth = mSurfaceFrame.width();
		int framingHeight = mSurfaceFrame.height();

		int previewSize = (int) mContext.getResources().getDimension(R.dimen.scanner_preview_size);
		int offsetX = (framingWidth - previewSize) / 2, offsetY = (framingHeight - previewSize) / 2;
		mFrame = new Rect(offsetX, offsetY, offsetX + previewSize, offsetY + previewSize);
	}

	public void close() {
		if (mCamera != null) {
			// A failing stopPreview is ignored so release still runs.
			try {
				mCamera.stopPreview();
			} catch (RuntimeException ex) {
			}
			mCamera.release();

		}
	}

	@SuppressWarnings("deprecation")
	private void setFocusMode(boolean focus) {
		Camera.Parameters params = mCamera.getParameters();
		Collection<String> modes = params.getSupportedFocusModes();
		String newMode;

		if (focus) {
			newMode = findValue(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO,
					Camera.Parameters.FOCUS_MODE_MACRO);
		} else {
			newMode = findValue(modes, Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
		}

		if (newMode != null) {
			params.setFocusMode(newMode);
			mCamera.setParameters(params);
		}
	}
	
	

	public void requestPreviewFrame(Camera.PreviewCallback pc) {
		// One-shot: the callback gets a single frame, so each decode attempt must request again.
		mCamera.setOneShotPreviewCallback(pc);
	}

	/**
	 * Any exception from the constructor, such as a crop outside the frame, yields null, which the
	 * caller treats as a frame to skip.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview(width, height);
		PlanarYUVLuminanceSource source = null;
		try {
			 source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
					rect.width(), rect.height(), false);
		}
		catch(Exception e) {
		}
		return source;
	}
	
	/**
	 * Scales the surface-space frame into preview pixels with truncating integer division; with
	 * surface width 1080 and preview width 720, left 240 becomes 160 and right 840 becomes 560.
	 */
	private Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
		Rect rect = new Rect(mFrame);
		rect.left = rect.left * previewWidth / mSurfaceFrame.width();
		rect.right = rect.right * previewWidth / mSurfaceFrame.width();
		rect.top = rect.top * previewHeight / mSurfaceFrame.height();
		rect.bottom = rect.bottom * previewHeight / mSurfaceFrame.height();

		return rect;
	}

	public void setupCameraPreviewSize() {
		Camera.Size previewSize = getOptimalPreviewSize();
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		mCamera.setParameters(parameters);
	}

	/**
	 * Finds the optimal preview size for the screen
	 * 
	 * @return the best matching preview size, or null if none is available
	 */
	private Camera.Size getOptimalPreviewSize() {
		if (mCamera == null) {
			return null;
		}

		List<Camera.Size> sizesList = mCamera.getParameters().getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		double aspectTolerance = 0.1;
		double targetRatio;

		Point screenResolution = DisplayUtils.getScreenResolution(mContext);
		int targetWidth = screenResolution.x;
		int targetHeight = screenResolution.y;

		// In portrait the screen size is swapped, so 1080x1920 gives a target of 1920x1080, ratio
		// about 1.778.
		if (DisplayUtils.getScreenOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
			targetWidth = screenResolution.y;
			targetHeight = screenResolution.x;
		}

		targetRatio = (double) targetWidth / targetHeight;

		if (sizesList == null) {
			return null;
		}

		double minDiff = Double.MAX_VALUE;
		// First pass keeps sizes within 0.1 of the target ratio and picks the height closest to
		// the target; with a target of 1080, 1920x1080 beats 1280x720. Ties keep the earlier size.
		for (Camera.Size size : sizesList) {
			double ratio = (double) size.width / size.height;

			if (Math.abs(ratio - targetRatio) > aspectTolerance)
				continue;

			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// this is only necessary in case a large tolerance didn't provide a
		// perfect match
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			// Second pass ignores the ratio and only matches height.
			for (Camera.Size size : sizesList) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Returns the first wanted value present in values, in the caller's order of preference, or
	 * null if none is present.
	 */
	private static String findValue(Collection<String> values, String... valuesToFind) {
		for (String valueToFind : valuesToFind) {
			if (values.contains(valueToFind)) {
				return valueToFind;
			}
		}
		return null;
	}

}
