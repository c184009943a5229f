package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;

import java.util.ArrayList;

/**
 * Event that a user starred a photo. It queues an insert of the star row when allowed, the
 * self-starred flag when needed, and always one activity row.
 */
public class StarPhotoEvent extends Event {
    private String photoId;
    private int userId;
    private String groupId;

    public String getPhotoId() {
        return photoId;
    }

    public int getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(
                PritatixContract.Photos.buildStarUri(String.valueOf(getPhotoId())));
        // Add/Update into photo stars DB:
        // If no star row is found for the event's user - insert it as uploaded and not deleted
        // Else insert it only if it is not deleted or it is uploaded
        String selfUserId = String.valueOf(AppUtils.getUserId(context));
        // Reads the event user's star row, the one the insert replaces, deleted or not (the
        // photos/{p}/starred/{u} route hides deleted rows). getInt(0) and getInt(1) depend on
        // this column order: deleted first, then uploaded.
        Cursor c = context.getContentResolver().query(PritatixContract.Photos.buildStarUri(photoId),
                new String[]{"stars_photos_deleted",
                "stars_photos_uploaded"}, "stars_photos.user_id=?", new String[]{String.valueOf(getUserId())}, null);
        // With a null cursor no star operations are queued, but the activity row below still is.
        if (c != null) {
            if (!c.moveToFirst()) {
                b.withValue("photo_id", getPhotoId());
                b.withValue("user_id", getUserId());
                b.withValue("stars_photos_uploaded", true);
                b.withValue("stars_photos_deleted", false);
                batch.add(b.build());
                updateSelfStarredColumnIfNeeded(selfUserId, batch);
            } else {
                // The flags are stored as integers, and only 1 counts as true.
                boolean starDeleted = (c.getInt(0) == 1);
                boolean starUploaded = (c.getInt(1) == 1);
                // The insert is skipped only when the row is marked deleted and not uploaded.
                if (!starDeleted || starUploaded) {
                    b.withValue("photo_id", getPhotoId());
                    b.withValue("user_id", getUserId());
                    b.withValue("stars_photos_uploaded", true);
                    b.withValue("stars_photos_deleted", false);
                    batch.add(b.build());
                    updateSelfStarredColumnIfNeeded(selfUserId, batch);
                }
            }
            c.close();
        }
        // Add event to Activities DB:
        b = ContentProviderOperation.newInsert(PritatixContract.Activities.CONTENT_URI);
        // The event id fills both activity_id and object_id, and the photo id fills both photo_id
        // and photo2_id.
        b.withValue("activity_id", getId());
        b.withValue("photo2_id", getPhotoId());
        b.withValue("photo_id", getPhotoId());
        b.withValue("group_id", getGroupId());
        b.withValue("activity_type", "star_photo");
        b.withValue("user_id", getUserId());
        b.withValue("object_id", getId());
        // Using local time of processing this event
        b.withValue("activity_created_at", System.currentTimeMillis() / 1000L);
        batch.add(b.build());
    }

    /**
     * If the current user starred the photo, update PHOTO_SELF_STARRED column,
     * and add this operation to batch
     *
     * @param selfUserId current user id
     * @param batch      batch of events, which will be inserted/updated
     */
    private void updateSelfStarredColumnIfNeeded(String selfUserId, ArrayList<ContentProviderOperation> batch) {
        // Compared as strings because selfUserId arrives already converted to text.
        if (selfUserId.equals(String.valueOf(getUserId()))) {
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
            b.withValue("photo_self_starred", true);
            batch.add(b.build());
        }
    }
}
