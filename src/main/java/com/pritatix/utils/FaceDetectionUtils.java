/*
 * Keeps a queue of photos awaiting face-detection sync, plus a per-photo "completed" flag, in the
 * default shared preferences. Each pending entry is the photo id and URL joined by a comma, stored
 * in one string set. Callers add entries, read one back split into its parts, and clear it through
 * setCompleteSync, which also flags the id as done.
 */
package com.pritatix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class FaceDetectionUtils {

    public static final String FACE_DETECTION_SEPARATOR = ",";

    private static final String KEY_FACE_DETECTION_SYNC_COMPLETED = "key_face_detection_sync_completed";
    private static final String PREF_PENDING_SYNC_FACE_DETECTION = "pref_pending_sync_face_detection";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void addPendingSyncFaceDetection(Context context, String photoId, String photoUrl) {
        SharedPreferences prefs = getPreferences(context);

        // The set returned by getStringSet must not be modified, so it is copied and a new set is
        // written back.
        LinkedHashSet<String> pendingToSync = new LinkedHashSet<>(prefs.getStringSet(PREF_PENDING_SYNC_FACE_DETECTION, new HashSet<String>()));
        pendingToSync.add(photoId + FACE_DETECTION_SEPARATOR + photoUrl);

        prefs.edit().putStringSet(PREF_PENDING_SYNC_FACE_DETECTION, pendingToSync).apply();
    }

    public static String[] getNextPendingSyncFaceDetection(Context context) {
        SharedPreferences prefs = getPreferences(context);

        LinkedHashSet<String> pendingToSync = new LinkedHashSet<>(prefs.getStringSet(PREF_PENDING_SYNC_FACE_DETECTION, new HashSet<String>()));
        String[] pairResult = null;

        if(!pendingToSync.isEmpty()) {
            // Splits the first entry in iteration order, e.g. "7,a.jpg" gives ["7", "a.jpg"]; an
            // empty queue yields null.
            pairResult = pendingToSync.iterator().next().split(FACE_DETECTION_SEPARATOR);
        }
        return pairResult;
    }

    public static void removePendingSyncFaceDetection(Context context, String facePair) {
        SharedPreferences prefs = getPreferences(context);

        LinkedHashSet<String> pendingToSync = new LinkedHashSet<>(prefs.getStringSet(PREF_PENDING_SYNC_FACE_DETECTION, new HashSet<String>()));

        if(!pendingToSync.isEmpty()) {
            // Removal needs the exact joined string, which setCompleteSync rebuilds with the same
            // separator.
            pendingToSync.remove(facePair);

            prefs.edit().putStringSet(PREF_PENDING_SYNC_FACE_DETECTION, pendingToSync).apply();
        }
    }

    public static boolean isSyncCompleted(Context context, String photoId) {
        // One boolean key per photo, the prefix followed by the id; unknown ids read as false.
        return getPreferences(context).getBoolean(KEY_FACE_DETECTION_SYNC_COMPLETED + photoId, false);
    }

    public static void setCompleteSync(Context context, String photoId, String photoUrl) {
        getPreferences(context).edit().putBoolean(KEY_FACE_DETECTION_SYNC_COMPLETED + photoId, true)
                .apply();
        removePendingSyncFaceDetection(context, photoId + FACE_DETECTION_SEPARATOR + photoUrl);
    }

}
