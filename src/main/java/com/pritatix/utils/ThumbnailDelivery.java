/*
 * Moves each dispatcher result onto the thread of the given Handler, where the request's listener
 * runs.
 */
package com.pritatix.utils;

import android.os.Handler;

/**
 * Posts thumbnail responses to the handler's thread; requests cancelled meanwhile are dropped.
 */
public class ThumbnailDelivery {
    private final Handler mHandler;

    public ThumbnailDelivery(Handler handler) {
        mHandler = handler;
    }

    public void postResponse(final ThumbnailRequest request, final ThumbnailResponse response) {
        request.addMarker("post-response");
        // Cancellation is checked again on the handler thread just before the listener runs, so a
        // request cancelled after decoding still never reaches it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    // Both branches call finish so the queue releases the request either way.
                    request.finish("canceled-at-delivery");
                    return;
                }
                request.deliverResponse(response.result);
                request.finish("done");
            }
        });
    }
}
