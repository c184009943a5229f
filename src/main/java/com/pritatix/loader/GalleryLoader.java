/*
 * Groups device JPEG and PNG images into buckets and returns one GalleryItem per bucket with its
 * image count. One newest-first pass records the first row of each bucket and counts the rest, so
 * buckets are ordered by their newest image. The result is cached in items, delivered at once on
 * restart, and reloaded when nothing is cached or content changed.
 */
package com.pritatix.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import com.pritatix.model.GalleryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's image buckets, newest first, each shown by its newest JPEG or PNG image.
 */
public class GalleryLoader extends AsyncTaskLoader<List<GalleryItem>> {

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    private List<GalleryItem> items;

    public GalleryLoader(Context context) {
        super(context);
    }

    @Override
    public List<GalleryItem> loadInBackground() {
        Cursor c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Images.ImageColumns.MIME_TYPE + " in (?, ?)", new String[] { "image/jpeg", "image/png" },
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        List<GalleryItem> result = new ArrayList<>();
        if (c == null) {
            return result;
        }
        Map<String, Integer> counts = new HashMap<>();
        // Keeps first-seen order, which the HashMap of counts does not.
        List<Object[]> firstRows = new ArrayList<>();
        while (c.moveToNext()) {
            String bucket = c.getString(0);
            Integer count = counts.get(bucket);
            if (count == null) {
                firstRows.add(new Object[] { bucket, c.getString(1), c.getLong(2), c.getInt(3) });
                count = 0;
            }
            counts.put(bucket, count + 1);
        }
        c.close();
        for (Object[] row : firstRows) {
            // row[2] and row[3] were boxed from getLong and getInt, so these casts match. A bucket
            // with 3 images gives its newest image id and count 3.
            result.add(new GalleryItem((String) row[0], (Long) row[2], (Integer) row[3], (String) row[1], counts.get(row[0])));
        }
        return result;
    }

    @Override
    public void deliverResult(List<GalleryItem> data) {
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        }
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next start run a fresh load.
        items = null;
    }
}
