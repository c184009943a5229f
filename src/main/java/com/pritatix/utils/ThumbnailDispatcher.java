/*
 * Runs a background loop that blocks on the shared queue and takes one request at a time.
 * Cancelled requests are skipped. Every other request is decoded from a matching cache entry or
 * from its MediaStore image, and a response goes to ThumbnailDelivery even when decoding fails, so
 * the listener and the queue's finish always run. quit ends the loop.
 */
package com.pritatix.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;

import com.android.volley.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

import static com.pritatix.utils.LogUtils.LOGE;

/**
 * A thread that takes thumbnail requests from the queue, decodes each image from the cache or
 * from MediaStore at about the requested size and rotation, and hands the result to the delivery.
 */
public class ThumbnailDispatcher extends Thread {
    private static final String TAG = "ThumbnailDispatcher";

    private final ContentResolver mResolver;
    private final BlockingQueue<ThumbnailRequest> mQueue;
    private final Cache mCache;
    private final ThumbnailDelivery mDelivery;
    /**
     * Volatile so the flag set by quit on another thread is seen after the interrupt wakes this
     * one.
     */
    private volatile boolean mQuit = false;

    public ThumbnailDispatcher(ContentResolver resolver, BlockingQueue<ThumbnailRequest> queue,
                               Cache cache, ThumbnailDelivery delivery) {
        mResolver = resolver;
        mQueue = queue;
        mCache = cache;
        mDelivery = delivery;
    }

    public void quit() {
        // The flag must be set before the interrupt: a woken thread that finds it unset treats the
        // interrupt as spurious and blocks again.
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        // Background priority keeps decoding from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The cache is initialized on this thread, before the first get.
        mCache.initialize();
        while (true) {
            ThumbnailRequest request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                if (mQuit) {
                    return;
                }
                continue;
            }
            request.addMarker("thumbnail-queue-take");
            // A request cancelled while it waited in the queue skips decoding and goes straight to
            // finish.
            if (request.isCanceled()) {
                request.finish("thumbnail-discard-canceled");
                continue;
            }
            Cache.Entry entry = mCache.get(request.getCacheKey());
            Bitmap bitmap = null;
            try {
                // A cache hit decodes the stored bytes, and a miss decodes from MediaStore.
                bitmap = entry != null ? BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length)
                        : loadThumbnail(request);
            } catch (Exception e) {
                LOGE(TAG, "Cannot load thumbnail " + request.getMediaId(), e);
            }
            mDelivery.postResponse(request, new ThumbnailResponse(bitmap, entry));
        }
    }

    private Bitmap loadThumbnail(ThumbnailRequest request) throws IOException {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getMediaId());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds, filling outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        decode(uri, options);
        // The sample size is computed from those bounds and the requested size, then the second
        // pass decodes the pixels.
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, request.getWidth(), request.getHeight());
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(uri, options);
        // A null decode result skips rotation and is passed on as null.
        return bitmap == null ? null : BitmapUtils.rotate(bitmap, new Matrix(), request.getRotation());
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // Each pass opens its own stream, because the first pass consumes it.
        InputStream in = mResolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
