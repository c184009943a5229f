package com.pritatix.utils;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.pritatix.provider.PritatixContract;

/**
 * This service explicitly queries all rows in the ACTIVITIES table within a particular ID range
 * For each result, we update the row to populate the PHOTO2_ID field. This service is called once
 * and never again.
 */
public class MigrateActivityPhotoIdsService extends IntentService {
  public final static String KEY_HAS_MIGRATE = "com.pritatix.has_migrate_activity_photo_id";

  private static final long BATCH_SIZE = 500;

  public MigrateActivityPhotoIdsService() {
    super("MigrateActivityPhotoIdsService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean hasMigrate = preferences.getBoolean(KEY_HAS_MIGRATE, false);
    // Runs once; the flag is written only after every batch has been sent.
    if (!hasMigrate) {
      // Query the Max ID of ACTIVITIES table that contains a NULL in photo2_id
      ContentResolver resolver = getContentResolver();

      // Starts from the highest _id whose photo2_id is null and works downward.
      Cursor cursor = resolver.query(PritatixContract.Activities.CONTENT_URI,
          new String[] { "MAX("+ BaseColumns._ID+")"}, "photo2_id IS NULL",
          null, null);
      cursor.moveToFirst();
      long maxId = cursor.getLong(0);
      long startId = maxId - BATCH_SIZE;
      cursor.close();

      // We will update each batch at a time
      while(maxId >= 0) {
        // No values are passed; the migrate URI itself tells the provider what to update.
        getContentResolver().update(
                PritatixContract.Activities.MIGRATE_CONTENT_URI,
                null,
                "_id >= ? AND _id <= ?",
                new String[] { String.valueOf(startId), String.valueOf(maxId) });
        maxId = startId;
        startId -= BATCH_SIZE;
      }
      preferences.edit().putBoolean(KEY_HAS_MIGRATE, true).apply();
    }
  }
}
