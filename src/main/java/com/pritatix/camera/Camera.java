/*
 * Runs a camera preview on a SurfaceView and turns one snap into a saved, filtered photo row. The
 * camera opens in onResume and is released in onPause. The preview starts only when both the
 * camera and the surface exist, whichever comes second, as tracked by mCamera and mHasSurface.
 * takePicture blocks double snaps and filter swipes through mTakingPicture, and with the front
 * camera and flash on it delays the shot behind a white screen. The JPEG callback hands off to
 * savePicture, which filters, rotates and writes the file, and then addPhoto inserts the rows,
 * requests a sync and leaves the screen.
 */
package com.pritatix.camera;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.pritatix.BaseActivity;
import com.pritatix.GalleryPickerActivity;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.camera.easycamera.DefaultEasyCamera;
import com.pritatix.camera.easycamera.EasyCamera;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.FileUtils;
import com.pritatix.utils.GPUImageFilterFactory;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.LogUtils;
import com.pritatix.utils.PritaTixGPUImage;
import com.pritatix.view.FlashRelativeLayout;
import com.pritatix.view.RotatableFilterIndicatorWrapper;
import com.pritatix.view.SnapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The camera screen. A snap saves the picture, with the chosen filter, as a "camera" photo row of
 * the selected album for upload, then returns to the album. The screen is held in portrait.
 */
public class Camera extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
        RotatableFilterIndicatorWrapper.OnFilterSwitchedListener {
    private static final String TAG = "Camera";
    /**
     * Boolean extra. When it is true the activity only finishes after a snap; otherwise it first
     * opens the album screen.
     */
    private static final String EXTRA_FROM_GROUP_LIST = "fromGroupList";
    // Time for the white screen to light the face before a front-camera picture.
    private static final long SCREEN_FLASH_DELAY = 300;

    private ComboPreferences mPreferences;
    private EasyCamera mCamera;
    /**
     * Index passed to android.hardware.Camera. It is read from preferences here and cycled by the
     * switch button.
     */
    private int mCameraId;
    private SurfaceHolder mHolder;
    private boolean mHasSurface;
    /**
     * Flash choice. It is not saved, so it starts off each time the activity is created.
     */
    private boolean mFlashOn;
    /**
     * True from a snap until the next startPreview. It blocks a second snap and filter swipes.
     */
    private boolean mTakingPicture;
    private SnapView mSnapView;
    private FlashRelativeLayout mFlashLayout;
    private Button mFlashButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mPreferences = new ComboPreferences(this);
        // Runs before the read, so a stored id this device does not have has already been reset to
        // 0.
        CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());
        mCameraId = CameraSettings.readPreferredCameraId(mPreferences);

        SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);
        // Swipes on the preview switch the filter.
        RotatableFilterIndicatorWrapper indicator =
                (RotatableFilterIndicatorWrapper) findViewById(R.id.filter_indicator);
        indicator.setOnFilterSwitchedListener(this);
        // Touches on the preview go to the indicator, which turns swipes into filter switches.
        preview.setOnTouchListener(indicator);

        mSnapView = (SnapView) findViewById(R.id.snap_view);
        mFlashLayout = (FlashRelativeLayout) findViewById(R.id.flash_layout);
        mFlashButton = (Button) findViewById(R.id.flash);
        mFlashButton.setOnClickListener(this);
        findViewById(R.id.snap).setOnClickListener(this);
        findViewById(R.id.gallery).setOnClickListener(this);
        View switchButton = findViewById(R.id.switch_camera);
        switchButton.setOnClickListener(this);
        // With one camera the switch would just reopen the same one, so the button is hidden.
        switchButton.setVisibility(android.hardware.Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // Releasing on every pause frees the camera; onResume opens it again.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // On failure mCamera stays null, so the snap and flash paths, which check for null, do
            // nothing.
            mCamera = DefaultEasyCamera.open(mCameraId);
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, "Cannot open camera " + mCameraId, e);
            makeCrouton(R.string.camera_open_failed);
            return;
        }
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (mHasSurface) {
            startPreview();
        }
    }

    private void closeCamera() {
        // Hides the white screen in case the pause came during a delayed front-camera shot.
        mFlashLayout.hideSnap();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.close();
            mCamera = null;
        }
    }

    private void startPreview() {
        // Reset here, so every return to the preview, including after a failed save, allows a new
        // snap.
        mTakingPicture = false;
        try {
            mCamera.alignCameraAndDisplayOrientation(getWindowManager());
            applyFlashMode();
            mCamera.startPreview(mHolder);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot start the preview", e);
        }
    }

    /**
     * The back camera uses its own flash when it has one; the front camera gets a white screen at
     * snap time instead.
     */
    private void applyFlashMode() {
        android.hardware.Camera.Parameters parameters = mCamera.getParameters();
        String mode = mFlashOn ? android.hardware.Camera.Parameters.FLASH_MODE_ON
                : android.hardware.Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // A camera that lists no such mode, for example one without a flash, keeps its parameters
        // unchanged.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    private android.hardware.Camera.CameraInfo getCameraInfo() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // Covers the case where the surface appears after the camera opened.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not stopped here; the flag only stops a later openCamera from starting
        // one on a missing surface.
        mHasSurface = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.snap) {
            takePicture();
        } else if (id == R.id.switch_camera) {
            // Cycles through the cameras, for example 0→1→0 with two. It is saved so the next
            // launch opens the same one, and the old camera is closed before the new one is
            // opened.
            mCameraId = (mCameraId + 1) % android.hardware.Camera.getNumberOfCameras();
            CameraSettings.writePreferredCameraId(mPreferences, mCameraId);
            closeCamera();
            openCamera();
        } else if (id == R.id.flash) {
            mFlashOn = !mFlashOn;
            // The label changes even with no open camera; the setting is applied when the preview
            // next starts.
            mFlashButton.setText(mFlashOn ? R.string.camera_flash_on : R.string.camera_flash_off);
            if (mCamera != null) {
                applyFlashMode();
            }
        } else if (id == R.id.gallery) {
            startActivity(GalleryPickerActivity.newIntent(this, GalleryPickerActivity.EXTRA_FROM_CAMERA));
        }
    }

    @Override
    public void setOnFilterSwitched(int newFilter) {
        // Maps the swiped index to a filter type and stores it in the app object, where
        // savePicture reads it back.
        PritaTix.get(this).setCameraFilterType(
                GPUImageFilterFactory.getFilterList(this).filterTypes.get(newFilter));
    }

    @Override
    public boolean isFilterSwitchingEnabled() {
        // Swipes are ignored during a shot, so the filter saved with the photo is the one that was
        // on screen.
        return !mTakingPicture;
    }

    private void takePicture() {
        // Does nothing when no camera is open or a shot is already pending.
        if (mCamera == null || mTakingPicture) return;
        if (GroupUtils.getSelectedGroup(this) == null) {
            makeCrouton(R.string.camera_no_album);
            return;
        }
        mTakingPicture = true;
        mSnapView.doSnap();
        final android.hardware.Camera.CameraInfo info = getCameraInfo();
        // Facing and sensor orientation are captured now for use in the picture callback.
        final boolean front = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        Runnable shoot = new Runnable() {
            @Override
            public void run() {
                // The shot may run after a pause during the flash delay, which closes the camera,
                // so this check is repeated.
                if (mCamera == null) return;
                // Only the JPEG callback is set; no shutter or raw callbacks are requested.
                mCamera.getRawCamera().takePicture(null, null, new android.hardware.Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                        mFlashLayout.hideSnap();
                        savePicture(data, info.orientation, front);
                    }
                });
            }
        };
        // Only the front camera with flash on gets the white screen and the SCREEN_FLASH_DELAY
        // wait; the back camera relies on the flash mode set in applyFlashMode.
        if (mFlashOn && front) {
            mFlashLayout.doSnap();
            mFlashLayout.postDelayed(shoot, SCREEN_FLASH_DELAY);
        } else {
            shoot.run();
        }
    }

    /**
     * Filters the JPEG in sensor orientation, turns it upright (the screen is portrait, so by the
     * sensor's orientation), writes it to the app's pictures folder and adds the photo row.
     */
    private void savePicture(byte[] data, int orientation, boolean front) {
        Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        // Missing or undecodable data ends here, and startPreview also clears mTakingPicture so
        // the user can try again.
        if (picture == null) {
            makeCrouton(R.string.camera_picture_failed);
            startPreview();
            return;
        }
        PritaTixGPUImage gpuImage = new PritaTixGPUImage(this);
        // The orientation goes to the filter factory because the bitmap is still in sensor
        // orientation at this point.
        gpuImage.setFilter(GPUImageFilterFactory.createFilterFromType(this,
                PritaTix.get(this).getCameraFilterType(), orientation));
        picture = gpuImage.getBitmapWithFilterApplied(picture);
        Matrix matrix = new Matrix();
        // For example, with sensor orientation 90 a 4000×3000 picture becomes 3000×4000. No
        // mirroring is applied for the front camera.
        matrix.postRotate(orientation);
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        String uuid = UUID.randomUUID().toString();
        // The same uuid names the file and goes into the row, which ties the two together.
        File file = new File(FileUtils.getStorageDir(this, Environment.DIRECTORY_PICTURES), uuid + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot save the picture", e);
            makeCrouton(R.string.camera_picture_failed);
            startPreview();
            return;
        }
        // Width and height are measured after the rotation, so they describe the upright picture.
        addPhoto(file, picture.getWidth(), picture.getHeight(), uuid, front);
    }

    /**
     * Same row as a gallery upload (ImageActivity), with type "camera". The uuid is also the
     * temporary photo_id, which the upload replaces with the server's id.
     */
    private void addPhoto(File file, int width, int height, String uuid, boolean front) {
        // updated is stored in milliseconds and photo_date_taken in seconds, for example
        // 1700000000123 ms becomes 1700000000.
        long now = System.currentTimeMillis();
        String groupId = GroupUtils.getSelectedGroup(this);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(PritatixContract.Photos.CONTENT_URI)
                .withValue("photo_file_path", file.getAbsolutePath())
                .withValue("photo_large_url", file.getAbsolutePath())
                .withValue("photo_thumbnail_url", file.getAbsolutePath())
                .withValue("photo_width", width)
                .withValue("photo_height", height)
                .withValue("photo_date_taken", now / 1000)
                .withValue("updated", now)
                .withValue("group_id", groupId)
                .withValue("photo_uploaded", 0)
                .withValue("photo_owner_id", AppUtils.getUserId(this))
                .withValue("photo_orientation", 0)
                .withValue("photo_type", "camera")
                .withValue("photo_pending_count", 0)
                .withValue("photo_uuid", uuid)
                .withValue("photo_id", uuid)
                .withValue("photo_is_selfie", front ? 1 : 0)
                .withValue("photo_is_flash_light", mFlashOn ? 1 : 0)
                .build());
        // Inserts no values into the album's info URI, in the same batch right after the photo
        // row.
        operations.add(ContentProviderOperation.newInsert(PritatixContract.Groups.buildInfoUri(groupId)).build());
        try {
            // A failed batch is only logged; the sync request and navigation below still run.
            getContentResolver().applyBatch(PritatixContract.CONTENT_AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Cannot add the photo", e);
        }

        // Requests a sync for the app account, so the row stored with photo_uploaded 0 can be
        // sent.
        EventSyncHelper.requestManualSync(PritaTix.get(this).getAccount());

        if (!getIntent().getBooleanExtra(EXTRA_FROM_GROUP_LIST, false)) {
            // Opens the album through ACTION_VIEW on its group URI before this screen finishes.
            startActivity(new Intent(Intent.ACTION_VIEW, PritatixContract.Groups.buildGroupUri(groupId)));
        }
        finish();
    }
}
