/*
 * Turns an unstar event into batch operations. It deletes the event user's star row for the photo.
 * When that user is the current user from AppUtils.getUserId, it also sets photo_self_starred to
 * false on the photo row.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;

import java.util.ArrayList;

public class UnstarPhotoEvent extends Event {
    private String photoId;

    private int userId;

    public String getPhotoId() {
        return photoId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> batch) {
        String userId = String.valueOf(getUserId());

        ContentProviderOperation.Builder b =
                ContentProviderOperation.newDelete(PritatixContract.Photos.buildStarUri(getPhotoId(), userId));
        // Both arguments are "1", so the delete matches a row flagged as deleted or as uploaded; a
        // row with both flags at 0 is kept.
        b.withSelection("stars_photos_deleted" + "=? OR " +
                        "stars_photos_uploaded" + "=?",
                new String[]{String.valueOf(1), String.valueOf(1)});
        batch.add(b.build());

        // If the current user unstarred the photo, update PHOTO_SELF_STARRED column
        if (String.valueOf(AppUtils.getUserId(context)).equals(userId)) {
            b = ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
            b.withValue("photo_self_starred", false);
            batch.add(b.build());
        }
    }
}
