/*
 * Turns a server-reported new comment into queued content-provider writes: a comment row, a fresh
 * group update time, an optional new-comment flag on the photo's read status, and a group activity
 * row. addToDBUpdateBatch only appends operations to the caller's list. The two private query
 * helpers read the database as it stood before that list is applied, which is how an
 * already-stored comment is told apart from a new one.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.pritatix.model.Comment;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class AddCommentEvent extends Event {

    private String photoId;
    private String groupId;
    private Comment comment;

    public String getPhotoId() {
        return photoId;
    }

    public Comment getComment() {
        return comment;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        // The comment row is written as already uploaded and not deleted, with updated in
        // milliseconds since the epoch.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Comments.CONTENT_URI);
        builder.withValue("photo_id", getPhotoId());
        final Comment comment = getComment();
        builder.withValue("user_id", comment.getUserId());
        builder.withValue("comment_id", comment.getId());
        builder.withValue("comment_message", comment.getMessage());
        builder.withValue("comment_created_at", comment.getCreatedAt());
        builder.withValue("comment_uploaded", true);
        builder.withValue("comment_deleted", false);
        builder.withValue("comment_uuid", comment.getUuid());
        builder.withValue("updated", System.currentTimeMillis());
        operations.add(builder.build());

        // update updated at in group
        builder = ContentProviderOperation.newUpdate(PritatixContract.Groups.buildGroupUri(String.valueOf(getGroupId())));
        builder.withValue("group_updated_at", System.currentTimeMillis());

        operations.add(builder.build());

        // haveComment is queried before the batch runs, so a comment id that is already stored
        // locally does not raise the flag again. The flag is also skipped unless the app is synced
        // and the author is not the current user.
        if (!haveComment(context, comment.getId()) &&
                needUpdateReadStatus(context, String.valueOf(comment.getUserId()))) {
            builder = ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(getPhotoId()));
            // OR keeps any flags the photo already carries and adds the new-comment bit; a photo
            // with no row reads as 0, so it gets the bit alone.
            builder.withValue("photo_read_status",
                    PritatixContract.Photos.PHOTO_READ_STATUS_NEW_COMMENT | getPhotoReadStatus(context, getPhotoId()));
            operations.add(builder.build());
        }

        // add to group activity
        builder = ContentProviderOperation.newInsert(PritatixContract.Activities.CONTENT_URI);
        // The activity reuses the event's own id. object_id holds the comment id, which
        // DeleteCommentEvent matches on to remove this row.
        builder.withValue("activity_id", getId());
        builder.withValue("photo2_id", getPhotoId());
        builder.withValue("photo_id", getPhotoId());
        builder.withValue("group_id", getGroupId());
        builder.withValue("activity_type", "add_comment");
        builder.withValue("user_id", comment.getUserId());
        builder.withValue("object_id", comment.getId());
        // This column is in seconds, unlike the millisecond columns above: 123456789 ms becomes
        // 123456.
        builder.withValue("activity_created_at", System.currentTimeMillis() / 1000);
        builder.withValue("activity_data", comment.getMessage());

        operations.add(builder.build());
    }

    /**
     * Reads the single read-status column of the photo's row and returns 0 when that row is
     * missing.
     */
    private int getPhotoReadStatus(Context context, String photoId){
        Cursor cursor = context.getContentResolver().query(PritatixContract.Photos.buildPhotoUri(photoId),
                new String[]{"photo_read_status"}, null, null, null);
        int result = 0;
        if (cursor.moveToFirst()){
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * True when a row exists at this comment's URI; a constant projection is enough because only
     * the row count is used.
     */
    private boolean haveComment(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(PritatixContract.Comments.buildCommentUri(String.valueOf(id)),
                new String[] {"1"}, null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }
}
