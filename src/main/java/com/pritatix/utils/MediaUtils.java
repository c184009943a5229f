/*
 * Turns a content or file Uri into a filesystem path. File Uris give their path directly, and
 * other Uris are resolved through the content resolver's DATA column.
 */
package com.pritatix.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtils {
    private String mediaExtension = "jpg";

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String path;
        if (contentUri.getScheme().equals("file")) {
            path = contentUri.getPath();
        } else {
            // For this Photos host, a path starting with /0/ is returned without those three
            // characters and no query is made; for example, /0/abc gives abc.
            if (contentUri.getHost().equals("com.google.android.apps.photos.content")) {
                String result = contentUri.getPath();
                if (result.startsWith("/0/"))
                    return result.substring(3);
            }
            Cursor cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            // Only the first row's DATA value is used; with no row the path is null.
            path = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return path;
    }
}
