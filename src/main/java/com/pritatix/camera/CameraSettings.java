package com.pritatix.camera;

import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Reads and writes the camera settings kept in ComboPreferences.
 */
public class CameraSettings {
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";

    /**
     * Resets a stored camera id that this device does not have to the first camera.
     */
    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        int cameraId = Integer.parseInt(pref.getString(KEY_CAMERA_ID, "0"));
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            pref.edit().putString(KEY_CAMERA_ID, "0").apply();
        }
    }

    public static int readPreferredCameraId(ComboPreferences preferences) {
        return Integer.parseInt(preferences.getGlobal().getString(KEY_CAMERA_ID, "0"));
    }

    public static void writePreferredCameraId(ComboPreferences preferences, int cameraId) {
        preferences.getGlobal().edit().putString(KEY_CAMERA_ID, String.valueOf(cameraId)).apply();
    }
}
