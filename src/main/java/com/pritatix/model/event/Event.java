/*
 * Base for server events that update the local content provider. process runs two steps in a fixed
 * order: addToDBUpdateBatch appends this event's operations to a list owned by the caller, then
 * afterProcess runs side effects. process applies nothing itself, so afterProcess runs while the
 * operations are only queued. Static helpers let subclasses check sync state and whether a photo
 * exists, and the Type enum maps action strings to constants.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;

import java.util.ArrayList;

public abstract class Event {

    private String id;
    private Type action;

    public void process(Context context, ArrayList<ContentProviderOperation> operations) {
        addToDBUpdateBatch(context, operations);
        afterProcess(context);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getAction() {
        return action;
    }

    public void setAction(Type action) {
        this.action = action;
    }

    /**
     * Subclasses append their operations here. Any query they make sees the database as it was
     * before the batch, since nothing in process applies the batch.
     */
    protected abstract void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations);

    protected void afterProcess(Context context){
        // subclasses can override this method
    }

    /**
     * True only when the app is synced and the given user is not the current one, compared as
     * strings. With current user 42, "42" gives false and "7" gives true.
     */
    protected static boolean needUpdateReadStatus(Context context, String userId) {
        return AppUtils.isSynced(context) && !String.valueOf(AppUtils.getUserId(context)).equals(userId);
    }

    /**
     * Checks for a photo row by its URI; a constant projection is enough because only the row
     * count matters.
     */
    protected static boolean havePhoto(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(PritatixContract.Photos.buildPhotoUri(String.valueOf(id)),
                new String[] {"1"}, null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * As a named subclass of ArrayList, this type keeps Event as its element type at runtime
     * through its generic superclass.
     */
    public static class List extends ArrayList<Event> {
        public List() {
        }

        public List(int capacity) {
            super(capacity);
        }
    }

    /**
     * Each constant's SerializedName gives the action string that Gson reads and writes; for
     * example, "add group" maps to ADD_GROUP.
     */
    public enum Type {
        @SerializedName("add group")
        ADD_GROUP,
        @SerializedName("delete group")
        DELETE_GROUP,
        @SerializedName("add photo")
        ADD_PHOTO,
        @SerializedName("delete photo")
        DELETE_PHOTO,
        @SerializedName("add people")
        ADD_PEOPLE,
        @SerializedName("delete people")
        DELETE_PEOPLE,
        @SerializedName("star photo")
        STAR_PHOTO,
        @SerializedName("unstar photo")
        UNSTAR_PHOTO,
        @SerializedName("add comment")
        ADD_COMMENT,
        @SerializedName("delete comment")
        DELETE_COMMENT,
        @SerializedName("update group")
        UPDATE_GROUP,
        @SerializedName("add unregistered people")
        ADD_UNREGISTERED_PEOPLE,
        @SerializedName("delete unregistered people")
        DELETE_UNREGISTERED_PEOPLE,
        @SerializedName("update user")
        UPDATE_USER,
        @SerializedName("add gif")
        ADD_GIF,
        @SerializedName("clear blue dot")
        CLEAR_BLUE_DOT,
        @SerializedName("clear group blue dots")
        CLEAR_GROUP_BLUE_DOTS
    }
}
