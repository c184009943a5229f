/*
 * Removes a photo locally by deleting its photo row and every activity row whose photo2_id is that
 * photo.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class DeletePhotoEvent extends Event {

    private String photoId;
    private String groupId;

    public String getPhotoId() {
        return photoId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(PritatixContract.Photos.buildPhotoUri(String.valueOf(getPhotoId())));
        operations.add(builder.build());

        // remove in activities
        builder = ContentProviderOperation.newDelete(PritatixContract.Activities.CONTENT_URI);
        // AddPhotoEvent and AddCommentEvent both set photo2_id to the photo id, so this removes
        // the photo's own activity and its comment activities together.
        builder.withSelection("photo2_id=?",
                new String[]{String.valueOf(getPhotoId())});

        operations.add(builder.build());
    }
}
