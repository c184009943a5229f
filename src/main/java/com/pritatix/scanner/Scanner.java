/*
 * Runs a full-screen QR scan and returns the decoded text to the caller, or RESULT_CANCELED on
 * back, cancel or camera failure. onResume starts a camera thread. Once the preview surface
 * exists, openRunnable opens the camera there through ScannerCameraManager, hands the framing
 * rectangle to the mask view, may start a periodic autofocus loop, and starts a decode loop that
 * takes one frame at a time. Taps on the preview drive a tap-to-focus state machine (mState), and
 * MainHandler resets it after a delay. onPause posts closeRunnable, which releases the camera and
 * quits the thread.
 */
package com.pritatix.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pritatix.R;
import com.pritatix.camera.Util;
import com.pritatix.camera.ui.FocusIndicatorView;
import com.pritatix.scanner.ui.ScannerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class Scanner extends Activity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener {

	/**
	 * Extra key under which handleResult stores the decoded text in the result Intent.
	 */
	public static final String INTENT_EXTRA_RESULT = "result";

	private ScannerView scannerView;
	
	private ScannerCameraManager cameraManager;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * A new thread and handler are built on every onResume because closeRunnable quits the thread
	 * on pause; open, decode and periodic autofocus all run on it.
	 */
	private HandlerThread cameraThread;
	private Handler cameraHandler;
	private Vibrator vibrator;
	private static final long VIBRATE_DURATION = 50L;

	private ImageView laserView;
	private TranslateAnimation translateAnimation;

	private static final int DIALOG_CAMERA_PROBLEM = 0;

	/**
	 * Delay before the periodic autofocus runs again after each autofocus callback.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 2500L;

	/**
	 * Message id sent to MainHandler; after RESET_TOUCH_FOCUS_DELAY ms (3000) it cancels the tap
	 * focus and resets the indicator.
	 */
	private static final int RESET_TOUCH_FOCUS = 0;
	private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

	/**
	 * On these models open asks only for auto or macro focus, so continuous modes are never picked
	 * and the periodic autofocus loop in openRunnable takes over.
	 */
	private static boolean DISABLE_CONTINUOUS_AUTOFOCUS = Build.MODEL.equals("GT-I9100")
			|| Build.MODEL.equals("SGH-T989") || Build.MODEL.equals("SGH-T989D")
			|| Build.MODEL.equals("SAMSUNG-SGH-I727") || Build.MODEL.equals("GT-I9300")
			|| Build.MODEL.equals("GT-N7000");

	private Camera mCamera;
	private Parameters mParameters;
	/**
	 * Null while no tap focus is active; resetTapToFocus clears it and the next tap builds a
	 * one-element list again.
	 */
	private List<Area> mFocusArea; // focus area in driver format
	private String mFocusMode;

	/**
	 * Tap-to-focus state; only FOCUSING moves to SUCCESS or FAIL (in onAutoFocus), and
	 * cancelAutoFocus and onPause return it to IDLE.
	 */
	private int mState = STATE_IDLE;
	private static final int STATE_IDLE = 0;
	private static final int STATE_FOCUSING = 1;
	private static final int STATE_SUCCESS = 3;
	private static final int STATE_FAIL = 4;

	private AutoFocusRunnable mAutoFocusRunnable;

	private FocusIndicatorView mFocusIndicator;
	private RelativeLayout mFocusIndicatorContainer;

	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set in onPause and cleared in onResume; onTouch ignores touches while it is set.
	 */
	private boolean mPausing;

	/**
	 * Surface size in view pixels from surfaceChanged, used to clamp tap areas and to size the
	 * focus indicator.
	 */
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * True only when the camera reports at least one focus area and supports auto mode; onTouch
	 * handles no taps otherwise.
	 */
	private boolean mFocusAreaSupported;
	private GestureDetector mGestureDetector;
	/**
	 * Inverse of the matrix built in surfaceChanged; calculateTapArea maps tap rectangles through
	 * it from view to driver coordinates.
	 */
	private Matrix mMatrix;
	private Handler mHandler;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The low-profile and fullscreen flags exist only from API 16 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		cameraManager = new ScannerCameraManager(this);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		setContentView(R.layout.activity_scanner);

		scannerView = (ScannerView) findViewById(R.id.mask);
		laserView = (ImageView) findViewById(R.id.laser_view);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview);
		// Touches on the preview reach onTouch, which feeds the gesture detector for tap-to-focus.
		surfaceView.setOnTouchListener(this);
		
		mFocusIndicator = (FocusIndicatorView) findViewById(R.id.focus_indicator);
		mFocusIndicatorContainer = (RelativeLayout) findViewById(R.id.focus_indicator_container);

		mHandler = new MainHandler();
		mMatrix = new Matrix();
		mGestureDetector = new GestureDetector(this, new GestureListener());

	}

	@Override
	protected void onResume() {
		super.onResume();
		mPausing = false;
		// The thread gets maximum priority so frame decoding and focus calls are not held up
		// behind other work.
		cameraThread = new HandlerThread("cameraThread", Thread.MAX_PRIORITY);
		cameraThread.start();
		cameraHandler = new Handler(cameraThread.getLooper());

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview);
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			cameraHandler.post(openRunnable);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			mSurfaceHolder.addCallback(this);
		}
		// The laser animation is restarted on every resume because onPause cancels it.
		restartLaserAnimation();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// Opening is posted to the camera thread so the UI thread never waits on the camera.
		cameraHandler.post(openRunnable);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera itself is closed from onPause.
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Kept for clamping tap rectangles in calculateTapArea and sizing the indicator in
		// updateFocusUI.
		mPreviewWidth = width;
		mPreviewHeight = height;

		// Create a matrix from screen {@code Orientation} to driver {@code
		// Orientation}.
		Matrix matrix = new Matrix();
		// The inverse maps view coordinates to driver coordinates for calculateTapArea.
		Util.prepareMatrix(matrix, false, ScannerCameraManager.DISPLAY_ORIENTATION, width, height);
		// Calculate the inverse matrix for future use.
		matrix.invert(mMatrix);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPausing = true;
		cameraHandler.post(closeRunnable);
		mHandler.removeMessages(RESET_TOUCH_FOCUS); // the callback is called
													// from main handler
		if (!hasSurface) {
			mSurfaceHolder.removeCallback(this);
		}
		stopLaserAnimation();
		// The next session starts with no focus in progress.
		mState = STATE_IDLE;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		switch (keyCode) {
		// The camera key is consumed here and never reaches default key handling.
		case KeyEvent.KEYCODE_CAMERA:
			retVal = true;
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Called from decode on the camera thread. It vibrates, stores the text with RESULT_OK, and
	 * posts finish through a Handler bound to the calling thread's looper, so finish runs after
	 * the current decode call returns.
	 */
	public void handleResult(final Result rawResult) {
		vibrator.vibrate(VIBRATE_DURATION);

		Intent result = new Intent();
		result.putExtra(INTENT_EXTRA_RESULT, rawResult.getText());
		setResult(RESULT_OK, result);

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Runs on the camera thread. Any IOException or RuntimeException from opening or reading
	 * parameters shows the camera-problem dialog on the UI thread, and dismissing that dialog
	 * cancels the scan.
	 */
	private final Runnable openRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mCamera = cameraManager.open(mSurfaceHolder, !DISABLE_CONTINUOUS_AUTOFOCUS);
				mParameters = mCamera.getParameters();
				final Rect framingRect = cameraManager.getFrame();
				// The mask view is a UI view, so the framing rectangle is passed to it on the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						scannerView.setFraming(framingRect);
					}
				});

				mParameters = mCamera.getParameters();
				String focusMode = mParameters.getFocusMode();
				// Tap focus needs both a focus area and auto mode, because getFocusMode switches
				// to FOCUS_MODE_AUTO while a tap area is set.
				mFocusAreaSupported = (mParameters.getMaxNumFocusAreas() > 0 && isSupported(
						Parameters.FOCUS_MODE_AUTO, mParameters.getSupportedFocusModes()));

				// Periodic autofocus is only needed for auto and macro modes.
				boolean shouldFocus = Parameters.FOCUS_MODE_AUTO.equals(focusMode)
						|| Parameters.FOCUS_MODE_MACRO.equals(focusMode);

				// A runnable is created for each opened camera. It reschedules itself after each
				// autofocus callback.
				if (shouldFocus) {
					mAutoFocusRunnable = new AutoFocusRunnable(mCamera);
					cameraHandler.post(mAutoFocusRunnable);
				}

				// Decoding starts whatever the focus mode; each run of fetchAndDecodeRunnable asks
				// for a single frame.
				cameraHandler.post(fetchAndDecodeRunnable);
			} catch (IOException ioe) {
				runOnUiThread(cameraProblemRunnable);
			} catch (RuntimeException e) {
				runOnUiThread(cameraProblemRunnable);
			}
		}
	};

	private final Runnable cameraProblemRunnable = new Runnable() {
		@Override
		public void run() {
			showDialog(DIALOG_CAMERA_PROBLEM);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The only dialog: the camera could not be opened or started, so the scan is cancelled.
		return new AlertDialog.Builder(this).setMessage(R.string.camera_open_failed)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).create();
	}

	/**
	 * A null list counts as unsupported; for example "auto" against ["auto", "macro"] gives true.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	/**
	 * Runs on the camera thread after onPause. It releases the camera, drops pending open, decode
	 * and autofocus posts so the loops stop, then quits the thread; onResume builds a new one.
	 */
	private final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			cameraManager.close();
			cameraHandler.removeCallbacksAndMessages(null);
			cameraThread.quit();
		}
	};

	/**
	 * Each run registers a one-shot preview callback, so only one frame is decoded per run; decode
	 * reposts this runnable on failure. The loop ends on a successful decode or when closeRunnable
	 * clears the queue.
	 */
	private final Runnable fetchAndDecodeRunnable = new Runnable() {

		// Reader and hints are reused for every frame; the reader is reset after each attempt.
		private final QRCodeReader reader = new QRCodeReader();
		private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);

		@Override
		public void run() {
			cameraManager.requestPreviewFrame(new PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					decode(data, camera);
				}

			});

		}

		private void decode(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();
			int width = size.width;
			int height = size.height;

			// In portrait the Y plane is rotated 90 degrees clockwise into a buffer height pixels
			// wide. Pixel (x, y) lands at x*height + height-y-1; with width 4 and height 2, (0,0)
			// goes to 1 and (3,1) to 6. Bytes after the Y plane stay zero.
			if (DisplayUtils.getScreenOrientation(Scanner.this) == Configuration.ORIENTATION_PORTRAIT) {
				byte[] rotatedData = new byte[data.length];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++)
						rotatedData[x * height + height - y - 1] = data[x + y * width];
				}
				// The luminance source must see the rotated dimensions.
				int tmp = width;
				width = height;
				height = tmp;

				data = rotatedData;
			}
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);

			// Null when the scaled framing rectangle does not fit the frame, because
			// buildLuminanceSource swallows the constructor's exception.
			PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
			if (source == null) {
				// Nothing to decode in this frame, try the next one.
				cameraHandler.post(fetchAndDecodeRunnable);
				return;
			}
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				// Only QR codes are searched for.
				hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
				Result result = reader.decode(bitmap, hints);

				handleResult(result);
			} catch (ReaderException e) {
				// Nothing found in this frame, try the next one.
				cameraHandler.post(fetchAndDecodeRunnable);
				return;
			} finally {
				// Runs on success and failure alike, so no reader state carries over to the next
				// frame.
				reader.reset();
			}

		}
	};


	/**
	 * The animation is built once. It slides the laser down by the border size minus twice the
	 * padding and back, one second each way, forever. With a 200 px border and 10 px padding it
	 * travels 180 px.
	 */
	private void restartLaserAnimation() {
		if (translateAnimation == null) {
			final int laserRange = (int) getResources().getDimension(
					R.dimen.scanner_white_border_size);
			final int padding = (int) getResources().getDimension(
					R.dimen.scanner_preview_laser_padding);
			translateAnimation = new TranslateAnimation(0.f, 0.f, 0.f, laserRange - 2 * padding);
			translateAnimation.setRepeatMode(Animation.REVERSE);
			translateAnimation.setDuration(1000l);
			translateAnimation.setRepeatCount(Animation.INFINITE);
		}
		laserView.startAnimation(translateAnimation);
	}

	private void stopLaserAnimation() {
		// restartLaserAnimation always runs in onResume before any onPause, so the animation
		// exists here.
		translateAnimation.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel: {
			// Same outcome as back, but with an empty result Intent.
			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);
			finish();
		}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unhandled when tap focus is unavailable or the activity
		// is pausing.
		if (!mFocusAreaSupported || mPausing) {
			return false;
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Acts only on confirmed single taps, so a double tap does not start a focus.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Cancel autofocus.
			if (mFocusArea != null) {
				// An active non-idle focus is cancelled first; cancelAutoFocus also nulls
				// mFocusArea, so the list is rebuilt below.
				if (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL) {
					cancelAutoFocus();
				}
			}

			// Initialize variables.
			int x = Math.round(e.getX());
			int y = Math.round(e.getY());
			int focusWidth = mFocusIndicator.getWidth();
			int focusHeight = mFocusIndicator.getHeight();
			int previewWidth = mPreviewWidth;
			int previewHeight = mPreviewHeight;
			// Initialize mFocusArea if it is null.
			if (mFocusArea == null) {
				mFocusArea = new ArrayList<Area>();
				// Weight 1 with a single area: the whole weight goes to the tapped rectangle.
				mFocusArea.add(new Area(new Rect(), 1));
			}

			// Convert the coordinates to driver format, and set up
			// mFocusArea.
			calculateTapArea(focusWidth, focusHeight, 1f, x, y, previewWidth, previewHeight,
					mFocusArea.get(0).rect);
			if (mFocusAreaSupported) {
				// Fresh parameters are read, the area and auto mode set, and only then is the tap
				// autofocus started.
				mParameters = mCamera.getParameters();
				mParameters.setFocusAreas(mFocusArea);
				mParameters.setFocusMode(getFocusMode());
				mCamera.setParameters(mParameters);
				autoFocus();
			} else { // Just show the indicator in all other cases.
				updateFocusUI();
				// Reset the metering area in 3 seconds.
				mHandler.removeMessages(RESET_TOUCH_FOCUS);
				mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
			}
			return true;
		}

	}

	/**
	 * Periodic focus loop: each callback reports to onAutoFocus, which changes nothing unless a
	 * tap focus is in progress, then reposts itself on the camera thread after
	 * AUTO_FOCUS_INTERVAL_MS.
	 */
	private final class AutoFocusRunnable implements Runnable {

		private final Camera camera;

		public AutoFocusRunnable(final Camera camera) {
			this.camera = camera;
		}

		@Override
		public void run() {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean focused, Camera camera) {
					Scanner.this.onAutoFocus(focused);

					cameraHandler.postDelayed(mAutoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/**
	 * One-shot focus for a tap; unlike AutoFocusRunnable it does not reschedule itself.
	 */
	private class TapToFocusRunnable implements Runnable {

		private final Camera camera;

		public TapToFocusRunnable(final Camera camera) {
			this.camera = camera;
		}

		@Override
		public void run() {
			// Do a tap-to-focus
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Scanner.this.onAutoFocus(success);
				}
			});
		}

	}

	/**
	 * The focus call is posted through a Handler on the calling thread's looper, so it runs after
	 * the tap handling returns. The state becomes FOCUSING at once, and any pending reset is
	 * removed so it cannot cancel this new focus.
	 */
	private void autoFocus() {
		Handler handler = new Handler();
		handler.post(new TapToFocusRunnable(mCamera));

		// Show the focusing indicator.
		mState = STATE_FOCUSING;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateFocusUI();
			}
		});
		mHandler.removeMessages(RESET_TOUCH_FOCUS);
	}

	/**
	 * Called on the UI thread from a new tap or from MainHandler. It recentres the indicator,
	 * clears the area, stops the driver's focus and returns to IDLE.
	 */
	private void cancelAutoFocus() {
		// Reset the indicators.
		resetTapToFocus();

		mCamera.cancelAutoFocus();
		// The cancel also drops a pending periodic autofocus callback, so the loop is started again.
		if (mAutoFocusRunnable != null) {
			// The periodic loop is rescheduled from scratch so only one copy of it stays queued.
			cameraHandler.removeCallbacks(mAutoFocusRunnable);
			cameraHandler.postDelayed(mAutoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
		}
		mState = STATE_IDLE;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateFocusUI();
			}
		});
		mHandler.removeMessages(RESET_TOUCH_FOCUS);

	}

	/**
	 * Created on the UI thread in onCreate; its only message, RESET_TOUCH_FOCUS, cancels the tap
	 * focus.
	 */
	@SuppressLint("HandlerLeak")
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_TOUCH_FOCUS: {
				cancelAutoFocus();
				break;
			}
			}
		}
	}

	/**
	 * Recentres the indicator container. Nulling mFocusArea makes updateFocusUI clear the
	 * indicator while idle and makes the next tap allocate a new area.
	 */
	private void resetTapToFocus() {
		// Use margin to set the focus indicator to the center.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorContainer
				.getLayoutParams();
		p.getRules()[RelativeLayout.CENTER_IN_PARENT] = RelativeLayout.TRUE;
		p.setMargins(0, 0, 0, 0);
		mFocusArea = null;
	}

	/**
	 * Centres a box of the indicator size on the tap, clamped inside the preview, writes it in
	 * driver coordinates into rect, and moves the indicator there with margins. With focusWidth
	 * 100, x 30 and width 720, left = clamp(-20, 0, 620) = 0.
	 */
	private void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y,
			int previewWidth, int previewHeight, Rect rect) {
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		int left = Util.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
		int top = Util.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);

		RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
		mMatrix.mapRect(rectF);
		Util.rectFToRect(rectF, rect);

		// Show focus indicator to the user.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorContainer
				.getLayoutParams();
		p.setMargins(left, top, 0, 0);
		// The centring rule is dropped so the margins alone position the indicator.
		p.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
		p.width = focusWidth;
		p.height = focusHeight;
		mFocusIndicatorContainer.requestLayout();
	}

	private void updateFocusUI() {
		// The indicator side is a quarter of the shorter preview side; 720x1280 gives 180.
		int len = Math.min(mPreviewWidth, mPreviewHeight) / 4;
		ViewGroup.LayoutParams layout = mFocusIndicatorContainer.getLayoutParams();
		layout.width = len;
		layout.height = len;
		FocusIndicatorView indicator = mFocusIndicator;
		int state = mState;
		// IDLE with no area clears the indicator, IDLE with an area or FOCUSING shows the start
		// look, and SUCCESS or FAIL show their results.
		if (state == STATE_IDLE) {
			if (mFocusArea == null)
				indicator.clear();
			else
				indicator.showStart();
		} else {
			if (state == STATE_FOCUSING) {
				indicator.showStart();
			} else if (state == STATE_SUCCESS) {
				indicator.showSuccess();
			} else if (state == STATE_FAIL) {
				indicator.showFail();
			}
		}
	}

	/**
	 * Called from camera autofocus callbacks. Only a tap focus in FOCUSING takes the result; a
	 * reset is then scheduled RESET_TOUCH_FOCUS_DELAY ms later while an area is set.
	 */
	private void onAutoFocus(boolean focused) {
		if (mState == STATE_FOCUSING) {
			if (focused) {
				mState = STATE_SUCCESS;
			} else {
				mState = STATE_FAIL;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateFocusUI();
				}
			});

			if (mFocusArea != null) {
				mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
			}
		} else if (mState == STATE_IDLE) {

		}
	}

	/**
	 * An active tap area with area support forces auto. Otherwise the previous mode is kept, and
	 * if the driver does not list it (including null on first use) auto is used, or failing that
	 * the camera's current mode.
	 */
	public String getFocusMode() {
		// Check if focus area is supported.
		List<String> modes = mParameters.getSupportedFocusModes();
		if (mFocusAreaSupported && mFocusArea != null) {
			mFocusMode = Parameters.FOCUS_MODE_AUTO;
		}

		if (!isSupported(mFocusMode, modes)) {
			// For some reasons, the driver does not support the current
			// focus mode. Fall back to auto.
			if (isSupported(Parameters.FOCUS_MODE_AUTO, mParameters.getSupportedFocusModes()))
				mFocusMode = Parameters.FOCUS_MODE_AUTO;
			else
				mFocusMode = mParameters.getFocusMode();
		}
		return mFocusMode;
	}
}
