/*
 * get looks up a size-and-rotation key in the shared BitmapCache. On a miss it queues a
 * ThumbnailRequest, which the queue's background work decodes and then hands back to the listener.
 * The listener caches the bitmap and sets it on the view. mRequests links each view to its one
 * pending request, and stop ends the queue that the constructor started.
 */
package com.pritatix.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sets MediaStore image thumbnails on ImageViews: from the memory cache at once, otherwise loaded
 * off the UI thread through a ThumbnailRequestQueue. Rebinding a view cancels its earlier request.
 */
public class MediaThumbnailLoader {
    private final ThumbnailRequestQueue mQueue;
    private final BitmapCache mCache;
    /**
     * The map is keyed weakly by view, so a view that is garbage-collected drops its pending
     * entry.
     */
    private final Map<ImageView, ThumbnailRequest> mRequests = new WeakHashMap<ImageView, ThumbnailRequest>();

    public MediaThumbnailLoader(ContentResolver resolver, BitmapCache cache) {
        mCache = cache;
        mQueue = new ThumbnailRequestQueue(resolver);
        mQueue.start();
    }

    public void get(long mediaId, int rotation, final ImageView imageView, int width, int height) {
        // A recycled view may still be waiting for an older image, and cancelling that request
        // keeps it from overwriting this one.
        ThumbnailRequest previous = mRequests.remove(imageView);
        if (previous != null) {
            previous.cancel();
        }
        // The key has the same form as ThumbnailRequest.getCacheKey: media 42 at rotation 90 and
        // 200x200 gives "42:90:200x200".
        final String key = mediaId + ":" + rotation + ":" + width + "x" + height;
        Bitmap cached = mCache.getBitmap(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears the recycled view's old image while the new one loads.
        imageView.setImageDrawable(null);
        ThumbnailRequest request = new ThumbnailRequest(mediaId, rotation, width, height,
                new ThumbnailResponse.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A null bitmap is not cached, so the view stays blank and a later get
                        // tries again.
                        mRequests.remove(imageView);
                        if (bitmap != null) {
                            mCache.putBitmap(key, bitmap);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        mRequests.put(imageView, request);
        mQueue.add(request);
    }

    /**
     * Pending requests are cancelled after the queue stops, so none of them later writes into a
     * view.
     */
    public void stop() {
        mQueue.stop();
        for (ThumbnailRequest request : mRequests.values()) {
            request.cancel();
        }
        mRequests.clear();
    }
}
