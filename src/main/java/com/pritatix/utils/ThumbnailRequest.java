/*
 * Holds what the dispatcher needs to decode one thumbnail and the listener that receives the
 * result. The queue assigns a sequence used for ordering and is told through finish when the
 * request is done. cancel may be called from any thread, and the dispatcher and ThumbnailDelivery
 * check it before the costly and the final steps.
 */
package com.pritatix.utils;

import android.graphics.Bitmap;

import com.android.volley.VolleyLog;

/**
 * A request for the thumbnail of one MediaStore image, served in the order it was queued.
 */
public class ThumbnailRequest implements Comparable<ThumbnailRequest> {
    private final long mMediaId;
    private final int mRotation;
    private final int mWidth;
    private final int mHeight;
    private final ThumbnailResponse.Listener<Bitmap> mListener;
    private ThumbnailRequestQueue mRequestQueue;
    private int mSequence;
    /**
     * Volatile because cancel runs on the caller's thread while the dispatcher and the delivery
     * handler read the flag.
     */
    private volatile boolean mCanceled;

    public ThumbnailRequest(long mediaId, int rotation, int width, int height,
                            ThumbnailResponse.Listener<Bitmap> listener) {
        mMediaId = mediaId;
        mRotation = rotation;
        mWidth = width;
        mHeight = height;
        mListener = listener;
    }

    public long getMediaId() {
        return mMediaId;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getCacheKey() {
        // Matches the key MediaThumbnailLoader builds, e.g. "42:90:200x200", so the dispatcher's
        // cache lookup uses the same identity.
        return mMediaId + ":" + mRotation + ":" + mWidth + "x" + mHeight;
    }

    public void setRequestQueue(ThumbnailRequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    public void addMarker(String tag) {
        VolleyLog.v("%s %s", tag, getCacheKey());
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * A request never given a queue only logs the tag.
     */
    void finish(String tag) {
        addMarker(tag);
        if (mRequestQueue != null) {
            mRequestQueue.finish(this);
        }
    }

    void deliverResponse(Bitmap bitmap) {
        mListener.onResponse(bitmap);
    }

    @Override
    public int compareTo(ThumbnailRequest other) {
        return mSequence - other.mSequence;
    }
}
