/*
 * Reads MediaStore image rows whose capture time falls in a window.
 */
package com.pritatix.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

public class PhotoUtils {

    /**
     * Images on external storage taken between startMs and endMs, both included.
     */
    public static Cursor recentPhotoQuery(ContentResolver cr, String[] projection, long startMs, long endMs) {
        // DATE_TAKEN holds milliseconds. Both bounds go in as string arguments, and the null sort
        // order leaves the row order to the provider.
        return cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " BETWEEN ? AND ?",
                new String[]{String.valueOf(startMs), String.valueOf(endMs)}, null);
    }
}
