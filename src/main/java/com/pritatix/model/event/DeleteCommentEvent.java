/*
 * Removes a comment locally by queuing a delete of its comment row, then a delete of the group
 * activity row that AddCommentEvent created for it.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class DeleteCommentEvent extends Event {

    private String commentId;
    private String photoId;

    public String getCommentId() {
        return commentId;
    }

    public String getPhotoId() {
        return photoId;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(PritatixContract.Comments.buildCommentUri(String.valueOf(getCommentId())));
        operations.add(builder.build());

        // remove from activity table
        builder = ContentProviderOperation.newDelete(PritatixContract.Activities.CONTENT_URI);
        // AddCommentEvent stores the comment id as object_id with type add_comment. Both are
        // matched, so an activity of another type that shares the same object id is kept.
        builder.withSelection("object_id=? AND activity_type=?",
                new String[]{String.valueOf(getCommentId()), "add_comment"});

        operations.add(builder.build());
    }
}
