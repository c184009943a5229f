/*
 * Resets one photo's read status to the default value, clearing flags such as the new-photo or
 * new-comment bits set by AddPhotoEvent and AddCommentEvent.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class ClearBlueDotEvent extends Event {

    private String photoId;

    public String getPhotoId() {
        return photoId;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(getPhotoId()));
        // The whole value is overwritten, not a single bit, so every flag on the photo is cleared
        // at once.
        builder.withValue("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_DEFAULT);
        operations.add(builder.build());
    }
}
