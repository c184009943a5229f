/*
 * Passes the query arguments unchanged to CursorLoader, which runs the query off the main thread
 * and watches the cursor for changes.
 */
package com.pritatix.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Loads the device photos of one gallery bucket.
 */
public class GalleryPhotoLoader extends CursorLoader {

    public GalleryPhotoLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
