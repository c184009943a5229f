/*
 * One-time migration that marks the photos starred by the current user. It reads the user and
 * photo ids of every star row, and for each row whose user id equals AppUtils.getUserId as a
 * string it queues an update that sets photo_self_starred. Updates are applied in batches of
 * BATCH_SIZE plus a final batch, and KEY_HAS_MIGRATE is set only if that final batch applies
 * without an exception.
 */
package com.pritatix.utils;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class MigrateGroupPhotoSelfStarredService extends IntentService {
  public final static String KEY_HAS_MIGRATE = "com.pritatix.has_migrate_group_photo_self_starred";

  private static final int BATCH_SIZE = 100;

  public MigrateGroupPhotoSelfStarredService() {
    super("MigrateGroupPhotoSelfStarredService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean hasMigrate = preferences.getBoolean(KEY_HAS_MIGRATE, false);
    if (!hasMigrate) {
      String[] projection = new String[] {"user_id", "photo_id"};
      Cursor cursor = getContentResolver().query(PritatixContract.Photos.STAR_CONTENT_URI, projection, null, null, null);
      ContentValues cv = new ContentValues();
      cv.put("photo_self_starred", true);
      ArrayList<ContentProviderOperation> batch = new ArrayList<>();

      while (cursor.moveToNext()) {
        // Only stars made by the current user mark the photo as self-starred
        if (String.valueOf(AppUtils.getUserId(MigrateGroupPhotoSelfStarredService.this)).equals(cursor.getString(0))) {
          String photoId = cursor.getString(1);
          ContentProviderOperation.Builder builder;
          builder = ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
          builder.withValue("photo_self_starred", true);
          batch.add(builder.build());
        }

        // This check runs after every row, so 230 matching stars are applied as 100, 100 and a
        // final 30. A failed batch is still cleared and skipped.
        if (batch.size() >= BATCH_SIZE) {
          try {
            getContentResolver().applyBatch("com.pritatix", batch);
          } catch (RemoteException e) {
            e.printStackTrace();
          } catch (OperationApplicationException e) {
            e.printStackTrace();
          }
          batch.clear();
        }

      }
      cursor.close();
      try {
        getContentResolver().applyBatch("com.pritatix", batch);
        // Stays unset if the last batch throws, so the whole migration runs again on the next
        // intent.
        preferences.edit().putBoolean(KEY_HAS_MIGRATE, true).apply();
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (OperationApplicationException e) {
        e.printStackTrace();
      }
    }
  }
}
