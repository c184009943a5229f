/*
 * Runs a photo upload sync on the IntentService worker thread each time an intent arrives, without
 * reading anything from the intent.
 */
package com.pritatix.utils;

import android.app.IntentService;
import android.content.Intent;

import com.pritatix.sync.UploadPhotoSyncHelper;

import java.io.IOException;

public class UploadImageService extends IntentService {

    public UploadImageService() {
        super("UploadImageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UploadPhotoSyncHelper helper = new UploadPhotoSyncHelper(this);
        try {
            // An IOException is only printed; the intent still counts as handled and nothing here
            // retries the sync.
            helper.performSync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
