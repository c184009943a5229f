/*
 * Counts faces in photos still marked unprocessed, off the main thread, by handing each received
 * intent to FaceDetectionSyncHelper.
 */
package com.pritatix.sync;

import android.app.IntentService;
import android.content.Intent;

public class FaceDetectionSyncService extends IntentService {

    public FaceDetectionSyncService() {
        super("FaceDetectionSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new FaceDetectionSyncHelper(this).performSync();
    }
    
}
