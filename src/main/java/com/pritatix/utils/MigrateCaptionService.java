/*
 * One-time migration, run on an IntentService worker thread, that copies each photo's latest
 * comment into its description. A preference flag gates the run. Photos are read newest first,
 * each gets an update built from its own description query, and the updates are applied in batches
 * of 100 with a final batch for the rest. The flag is set only when that final batch applies
 * without an exception.
 */
package com.pritatix.utils;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

/**
 * This service sets the description of every photo to its latest comment
 */
public class MigrateCaptionService extends IntentService {
  /**
   * When this is true, onHandleIntent does nothing, and nothing here ever resets it.
   */
  public final static String KEY_HAS_MIGRATE = "com.pritatix.has_migrate_v4";

  public MigrateCaptionService() {
    super("MigrateCaptionService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean hasMigrate = preferences.getBoolean(KEY_HAS_MIGRATE, false);
    if (!hasMigrate) {
      ArrayList<ContentProviderOperation> listOperation = new ArrayList<>();
      ContentResolver resolver = getContentResolver();
      // Query all photos and set its description to the latest comment
      Cursor cursor = resolver.query(PritatixContract.Photos.CONTENT_URI,
              new String[] { "photo_id" }, null,
              null, "photo_created_at DESC");
      while (cursor.moveToNext()) {
        String photoId = cursor.getString(0);
        listOperation.add(buildUpdateDescriptionOperation(resolver, photoId));
        // With 250 photos, two batches of 100 are applied here and the last 50 after the loop.
        // With exactly 200 photos, the final batch is empty.
        if (listOperation.size() >= 100) {
          // Commit the result every 100
          try {
            getContentResolver().applyBatch("com.pritatix", listOperation);
          } catch (RemoteException e) {
            e.printStackTrace();
          } catch (OperationApplicationException e) {
            e.printStackTrace();
          }
          // The list is cleared even when applyBatch threw, so a failed batch is not retried in
          // this run.
          listOperation.clear();
        }
      }
      cursor.close();
      // Final commit for the number of photos less than 100
      try {
        getContentResolver().applyBatch("com.pritatix", listOperation);
        preferences.edit().putBoolean(KEY_HAS_MIGRATE, true).apply();
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (OperationApplicationException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Opens one cursor per photo and uses only its first row. When there is no comment row, the
   * description is set to null rather than left unchanged.
   */
  private ContentProviderOperation buildUpdateDescriptionOperation(ContentResolver resolver, String photoId) {
    // Query for the latest comment
    Cursor cursor = resolver.query(PritatixContract.Photos.buildDescriptionUri(photoId), new String[] {"comment_message"}, null, null, null);
    ContentValues updateDescriptionCV = new ContentValues();
    if (cursor.moveToNext()) {
      // Save the latest comment as photo's description
      updateDescriptionCV.put("photo_description", cursor.getString(0));
    }
    else {
      updateDescriptionCV.putNull("photo_description");
    }
    ContentProviderOperation.Builder builder;
    builder = ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
    builder.withValues(updateDescriptionCV);
    cursor.close();
    return builder.build();
  }
}
