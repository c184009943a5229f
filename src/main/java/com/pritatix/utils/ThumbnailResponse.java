package com.pritatix.utils;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

/**
 * Encapsulates a parsed response for delivery.
 */
public class ThumbnailResponse {

    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /**
         * Callback method that an error has been occurred with the
         * provided error code and optional user-readable message.
         */
        public void onErrorResponse(VolleyError error);
    }

    /** Parsed response, or null in the case of error. */
    public final Bitmap result;

    /** Cache metadata for this response, or null in the case of error. */
    public final Cache.Entry cacheEntry;

    /** Detailed error information, or null on success. */
    public final VolleyError error;

    /** True if this response was a soft-expired one and a second one MAY be coming. */
    public boolean intermediate = false;

    /**
     * Success depends only on error; the constructor always sets error to null, so every instance
     * built here reports success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * This is an instance method, so a response must already exist to call it; it ignores this one
     * and returns a new response.
     */
    public ThumbnailResponse success(Bitmap result, Cache.Entry cacheEntry) {
        return new ThumbnailResponse(result, cacheEntry);
    }

    /**
     * Creates a successful response for dispatching to the client.
     */
    public ThumbnailResponse(Bitmap result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

}
