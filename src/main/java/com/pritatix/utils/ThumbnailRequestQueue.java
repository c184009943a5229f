package com.pritatix.utils;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.NoCache;

import java.util.HashSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues thumbnail requests for one ThumbnailDispatcher and hands their results to a delivery
 * bound to the main thread.
 */
public class ThumbnailRequestQueue {

    private ThumbnailDelivery delivery;

    /** The queue of thumbnail requests waiting to be dispatched. */
    private final PriorityBlockingQueue<ThumbnailRequest> mThumbnailQueue =
        new PriorityBlockingQueue<ThumbnailRequest>();

    /** Used for generating monotonically-increasing sequence numbers for requests. */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();

    private final HashSet<ThumbnailRequest> mCurrentRequests = new HashSet<ThumbnailRequest>();

    private ThumbnailDispatcher mThumbnailDispatcher;

    private ContentResolver contentResolver;

    public ThumbnailRequestQueue(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        // The delivery posts through a Handler on the main looper, so results reach listeners on
        // the UI thread whichever thread did the work.
        delivery = new ThumbnailDelivery(new Handler(Looper.getMainLooper()));
    }

    public void start() {
        // Calling stop first keeps a repeated start from leaving two dispatchers draining the same
        // queue.
        stop(); // Make sure any currently running dispatchers are stopped.
        // Create the thumbnail dispatcher and start it.
        mThumbnailDispatcher = new ThumbnailDispatcher(contentResolver, mThumbnailQueue, new NoCache(), delivery);
        mThumbnailDispatcher.start();
    }

    /**
     * Stops the thumbnail dispatcher.
     */
    public void stop() {
        if (mThumbnailDispatcher != null) {
            // The queue itself is kept, so pending requests are picked up by the next dispatcher
            // that start creates.
            mThumbnailDispatcher.quit();
        }
    }

    /**
     * Adds a Request to the dispatch queue.
     * @param request The request to service
     * @return The passed-in request
     */
    public ThumbnailRequest add(ThumbnailRequest request) {
        // Tag the request as belonging to this queue and add it to the set of current requests.
        request.setRequestQueue(this);
        // HashSet is not synchronized; add and finish can run on different threads, so every
        // access locks on the set.
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }

        // Process requests in the order they are added.
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");

        mThumbnailQueue.add(request);
        return request;
    }

    /**
     * Atomic increment, so concurrent add calls never share a number; the first request gets 1.
     */
    public int getSequenceNumber() {
        return mSequenceGenerator.incrementAndGet();
    }

    /**
     * Indicates that processing of the given request has finished.
     */
    public void finish(ThumbnailRequest thumbnailRequest) {
        // Remove from the set of requests currently being processed.
        synchronized (mCurrentRequests) {
            // Finishing a request that is not in the set does nothing.
            mCurrentRequests.remove(thumbnailRequest);
        }
    }

}
