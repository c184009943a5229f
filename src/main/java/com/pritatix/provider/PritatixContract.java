/*
 * Defines the shared vocabulary between a content provider under the com.pritatix authority and
 * its callers: URIs, MIME types, column names, sort orders and one selection. Column-name
 * interfaces are mixed into the per-table classes (Comments, Groups, Photos, Users, Activities),
 * together with BaseColumns, so each class exposes its own columns plus _ID. URIs are built by
 * appending path segments to BASE_CONTENT_URI. The get helpers read those URIs back by fixed
 * segment index, so a builder and its matching getter must agree on where each id sits. A
 * sync-adapter marker can be appended to any URI as a query parameter and tested later.
 */
package com.pritatix.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Contract class for the content provider: URIs, MIME types and column names.
 */
public class PritatixContract {

    /**
     * The only public column interface. It is mixed into Comments, Groups and Photos, but not into
     * Users or Activities.
     */
    public interface SyncColumns {
        /** Last time this entry was updated or synchronized. */
        String UPDATED = "updated";
    }

    /**
     * Constants in an interface are implicitly public static final, so these names are reachable
     * as Groups.GROUP_ID and so on, even though the interface itself is package-private.
     */
    interface GroupsColumns {
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
        String GROUP_TYPE = "group_type";
        String GROUP_OWNER = "group_owner_id";
        String GROUP_CREATED_AT = "group_created_at";
        String GROUP_UPDATED_AT = "group_updated_at";
        String GROUP_EVENT_COUNT = "group_event_count";
    }

    interface PhotosColumns {
        String PHOTO_ID = "photo_id";
        String PHOTO_LARGE_URL = "photo_large_url";
        String PHOTO_THUMBNAIL_URL = "photo_thumbnail_url";
        String PHOTO_COVER_URL = "photo_cover_url";
        String PHOTO_FILE_PATH = "photo_file_path";
        String PHOTO_WIDTH = "photo_width";
        String PHOTO_HEIGHT = "photo_height";
        String PHOTO_LATITUDE = "photo_latitude";
        String PHOTO_LONGITUDE = "photo_longitude";
        String PHOTO_DATE = "photo_date";
        String PHOTO_LOCATION = "photo_location";
        String PHOTO_DATE_TAKEN = "photo_date_taken";
        String PHOTO_TYPE = "photo_type";
        String PHOTO_ORIENTATION = "photo_orientation";
        String PHOTO_FLASH_MODE = "photo_is_flash_light";
        String PHOTO_STAR_COUNT = "photo_star_count";
        String PHOTO_SELF_STARRED = "photo_self_starred";
        String PHOTO_COMMENT_COUNT = "photo_comment_count";
        String PHOTO_DESCRIPTION = "photo_description";
        String PHOTO_OWNER = "photo_owner_id";
        String PHOTO_CREATED_AT = "photo_created_at";
        String PHOTO_UPDATED_AT = "photo_updated_at";
        String PHOTO_UPLOADED = "photo_uploaded";
        String PHOTO_UUID = "photo_uuid";
        String PHOTO_DELETED = "photo_deleted";
        String PHOTO_IS_SELFIE = "photo_is_selfie";
        String PHOTO_FACES = "photo_faces";
        String PHOTO_PENDING_COUNT = "photo_pending_count";
        String PHOTO_GIF = "photo_gif_id";
        String PHOTO_READ_STATUS = "photo_read_status";
        String PHOTO_FRAMES_READ_STATUS = "photo_frames_read_status";
    }

    interface UsersColumns {
        String USER_ID = "user_id";
        String USER_NAME = "user_name";
        String USER_CONTACT_NAME = "user_contact_name";
        String USER_REGISTERED = "user_regiser";
        String USER_AVATAR_URL = "user_avatar_url";
        String USER_EMAIL = "user_email";
        String USER_PHONE = "user_phone";
        String USER_UPDATED_AT = "user_updated_at";
    }

    /**
     * COMMENT_PHOTO and COMMENT_USER hold the same strings as PhotosColumns.PHOTO_ID and
     * UsersColumns.USER_ID. SQL that joins these tables has to qualify such columns by table, as
     * Photos.SORT_BY_DATE_LOCATION does with "photos.".
     */
    interface CommentsColumns {
        String COMMENT_ID = "comment_id";
        String COMMENT_PHOTO = "photo_id";
        String COMMENT_USER = "user_id";
        String COMMENT_MESSAGE = "comment_message";
        String COMMENT_CREATED_AT = "comment_created_at";
        String COMMENT_UUID = "comment_uuid";
        String COMMENT_UPLOADED = "comment_uploaded";
        String COMMENT_DELETED = "comment_deleted";
    }

    /**
     * ACTIVITY_USER reuses the "user_id" string, while ACTIVITY_PHOTO uses "photo2_id" rather than
     * "photo_id", so it does not share a name with the photo id column.
     */
    interface ActivitiesColumns {
        String ACTIVITY_ID = "activity_id";
        String ACTIVITY_USER = "user_id";
        String ACTIVITY_TYPE = "activity_type";
        String ACTIVITY_OBJECT = "object_id";
        String ACTIVITY_DATA = "activity_data";
        String ACTIVITY_CREATED_AT = "activity_created_at";
        String ACTIVITY_PHOTO = "photo2_id";
    }

    /**
     * The scheme-less authority that every URI in this class carries. A ContentResolver routes a
     * URI only to a provider declared with this same authority.
     */
    public static final String CONTENT_AUTHORITY = "com.pritatix";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Private, so segment text is only produced through the builders here, and getters can rely on
     * the shapes those builders create.
     */
    private static final String PATH_GROUPS = "groups";
    private static final String PATH_PHOTOS = "photos";
    private static final String PATH_STARRED = "starred";
    private static final String PATH_ACTIVITIES = "activities";
    private static final String PATH_WITH_PHOTO = "with_photo";
    private static final String PATH_SUMMARY = "summary";
    private static final String PATH_INFO = "info";
    private static final String PATH_USERS = "users";
    private static final String PATH_COMMENTS = "comments";
    private static final String PATH_STARRED_PHOTOS = "starred_photos";
    private static final String PATH_PHOTOS_WITH_DETAIL = "photos_with_detail";
    private static final String PATH_STARRED_PHOTOS_WITH_DETAIL = "starred_photos_with_detail";
    private static final String PATH_ADDED_PHOTOS = "added_photos";
    private static final String PATH_BASE_ID = "base_id";
    private static final String PATH_DESCRIPTION = "description";
    private static final String PATH_MIGRATE = "migrate";

    /**
     * Sentinel values for time-of-update fields. Both are negative, so neither can equal a
     * non-negative time value.
     */
    public static final long UPDATED_NEVER = -2;
    public static final long UPDATED_UNKNOWN = -1;

    /**
     * The private constructor stops instantiation; every member is static.
     */
    private PritatixContract() {
    }

    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter",
                "true").build();
    }

    /**
     * getQueryParameter returns null when the parameter is absent, and TextUtils.equals accepts
     * null, so a URI without the marker yields false. Any value other than exactly "true", such as
     * "TRUE" or "1", also yields false.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter("caller_is_syncadapter"));
    }

    /**
     * Comment table contract. Its URIs are comments, comments/with_photo, comments/<id> and
     * comments/<id>/base_id.
     */
    public static class Comments implements CommentsColumns, SyncColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pritatix.comment";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pritatix.comment";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = COMMENT_CREATED_AT + " DESC";
        /**
         * Extra names outside CommentsColumns. PHOTO_ID and USER_ID are the same strings as
         * COMMENT_PHOTO and COMMENT_USER.
         */
        public static final String GROUP_ID = "group_id";
        public static final String PHOTO_ID = "photo_id";
        public static final String USER_ID = "user_id";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENTS).build();

        public static final Uri CONTENT_WITH_GROUP_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENTS).appendPath(PritatixContract.PATH_WITH_PHOTO).build();

        /**
         * With a String argument, String.valueOf picks the Object overload, so a null id becomes
         * the literal segment "null" rather than throwing.
         */
        public static Uri buildCommentUri(String commentId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(commentId)).build();
        }

        public static String getCommentId(Uri commentUri) {
            return commentUri.getPathSegments().get(1);
        }

        /**
         * Reads the same segment 1. It also serves buildBaseUri URIs, where that segment holds the
         * base id.
         */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildBaseUri(String baseId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(baseId)).appendPath(PATH_BASE_ID).build();
        }
    }

    /**
     * Group table contract. Most builders produce groups/<groupId>/<sub-path>, so getGroupId can
     * read segment 1 from any of them.
     */
    public static class Groups implements GroupsColumns, SyncColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pritatix.group";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pritatix.group";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = GROUP_UPDATED_AT + " DESC";
        /**
         * Names outside GroupsColumns that the Groups class also exposes alongside the stored
         * columns.
         */
        public static final String USERS_COUNT = "users_count";
        public static final String PHOTOS_COUNT = "photos_count";
        public static final String STARRED_PHOTOS_COUNT = "starred_photos_count";
        public static final String EVENTS_COUNT = "events_count";

        /**
         * String values used in the group_type column.
         */
        public static final String GROUP_TYPE_EVENT = "event";
        public static final String GROUP_TYPE_COUPLE = "couple";
        public static final String GROUP_TYPE_TRIP = "trip";
        public static final String GROUP_TYPE_FAMILY = "family";
        public static final String GROUP_TYPE_CLOSE_FRIENDS = "close_friends";
        public static final String GROUP_TYPE_ONLY_ME = "only_me";
        public static final String GROUP_TYPE_CUSTOM = "custom";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_GROUPS).build();

        public static Uri buildGroupUri(String groupId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(groupId)).build();
        }

        /**
         * Puts the fixed segment "with_photo" at position 1, the same spot where buildGroupUri
         * puts an id.
         */
        public static Uri buildWithPhotosUri() {
            return CONTENT_URI.buildUpon().appendPath(PritatixContract.PATH_WITH_PHOTO).build();
        }

        /**
         * The no-argument overload gives groups/summary. The overload taking a group id gives
         * groups/<id>/summary.
         */
        public static Uri buildSummaryUri() {
            return CONTENT_URI.buildUpon().appendPath(PritatixContract.PATH_SUMMARY).build();
        }

        /**
         * Gives groups/<groupId>/users. The next four builders follow the same
         * two-segment-after-table pattern with info, activities, photos and starred_photos.
         */
        public static Uri buildUsersDirUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_USERS)
                    .build();
        }

        public static Uri buildInfoUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_INFO)
                    .build();
        }

        public static Uri buildActivitiesDirUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_ACTIVITIES)
                    .build();
        }

        public static Uri buildPhotosDirUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_PHOTOS)
                    .build();
        }

        public static Uri buildStarredPhotosDirUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_STARRED_PHOTOS)
                    .build();
        }

        public static Uri buildSummaryUri(String groupId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_SUMMARY)
                    .build();
        }

        /**
         * Gives groups/<groupId>/photos/<photoId>. getPhotoId reads the photo id back from segment
         * 3.
         */
        public static Uri buildGroupPhotoUri(String groupId, String photoId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_PHOTOS)
                    .appendPath(photoId)
                    .build();
        }

        /**
         * Gives groups/<groupId>/photos_with_detail/<userId>. getUserId reads the user id from
         * segment 3.
         */
        public static Uri buildDetailedPhotosDirUri(String groupId, String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_PHOTOS_WITH_DETAIL)
                    .appendPath(userId)
                    .build();
        }

        public static Uri buildDetailedStarredPhotosDirUri(String groupId, String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_STARRED_PHOTOS_WITH_DETAIL)
                    .appendPath(userId)
                    .build();
        }

        public static Uri buildAddedPhotosDirUri(String groupId, String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(groupId)
                    .appendPath(PATH_ADDED_PHOTOS)
                    .appendPath(userId)
                    .build();
        }

        /**
         * Segment 1. For example, groups/g1/photos/p9 gives "g1".
         */
        public static String getGroupId(Uri groupUri) {
            return groupUri.getPathSegments().get(1);
        }

        /**
         * Segment 3 has no type of its own. On groups/g1/photos/p9 this returns "p9", but on a
         * photos_with_detail URI the same position holds a user id, so the caller must match the
         * getter to the URI shape.
         */
        public static String getPhotoId(Uri groupPhotosUri) {
            return groupPhotosUri.getPathSegments().get(3);
        }

        /**
         * Reads the same index as getPhotoId. It is meant for the three builders that end in a
         * user id.
         */
        public static String getUserId(Uri photoOwnerUri) {
            return photoOwnerUri.getPathSegments().get(3);
        }
    }

    /**
     * Photo table contract. Item URIs take the form photos/<photoId>[/<sub-path>[/<userId>]].
     */
    public static class Photos implements PhotosColumns, SyncColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pritatix.photo";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pritatix.photo";

        public static final String PHOTO_TYPE_CAMERA = "camera";
        public static final String PHOTO_TYPE_GALLERY = "gallery";
        public static final String PHOTO_TYPE_GIF = "gif";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = PHOTO_CREATED_AT + " DESC";
        /**
         * Newest date taken first. Ties are broken by photo id, qualified with "photos." because
         * comments also has a photo_id column.
         */
        public static final String SORT_BY_DATE_LOCATION = PHOTO_DATE_TAKEN + " DESC, photos." + PHOTO_ID + " DESC";
        /**
         * Photos with the most faces come first, and within equal face counts the newest date
         * taken comes first.
         */
        public static final String SORT_BY_FACES_DATE = PHOTO_FACES + " DESC, " + PHOTO_DATE_TAKEN + " DESC";

        public static final String GROUP_ID = "group_id";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PHOTOS)
                .build();
        /**
         * photos/starred. The fixed "starred" segment sits at position 1, where buildPhotoUri puts
         * an id.
         */
        public static final Uri STAR_CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PHOTOS)
                .appendPath(PATH_STARRED)
                .build();


        /**
         * PHOTO_READ_STATUS values. 1, 2 and 4 are distinct bits, so they can be combined with OR
         * and tested apart. For example, a new star plus a new photo gives 5, and 5 & 2 = 0 shows
         * there is no new comment. DEFAULT sets no bits.
         */
        public static final int PHOTO_READ_STATUS_DEFAULT = 0;
        public static final int PHOTO_READ_STATUS_NEW_STAR = 1;
        public static final int PHOTO_READ_STATUS_NEW_COMMENT = 2;
        public static final int PHOTO_READ_STATUS_NEW_PHOTO = 4;

        /** Non-deleted, non-GIF photos among the latest photos of a group. */
        public static final String SELECTION_FACES =
                PHOTO_DELETED + "=0 AND "
                        + PHOTO_GIF + " IS NULL AND "
                        + "photos." + BaseColumns._ID + " IN (SELECT "
                        + "photos." + BaseColumns._ID + " FROM photos"
                        + " WHERE " + Photos.GROUP_ID + "=? ORDER BY photos." + BaseColumns._ID +
                        " DESC LIMIT " + Photos.SELECTION_FACES_LIMIT + ")";

        /**
         * SELECTION_FACES reads this value before its own declaration line. That works because a
         * private static final int set from a literal is a compile-time constant, inlined as 100.
         * The selection binds a single ? to the group id, takes that group's 100 highest _ID rows,
         * and then drops deleted and GIF rows, so it can return fewer than 100.
         */
        private static final int SELECTION_FACES_LIMIT = 100;

        /**
         * Unlike the other builders, this one appends photoId directly, so a null id is not turned
         * into the text "null".
         */
        public static Uri buildPhotoUri(String photoId) {
            return CONTENT_URI.buildUpon().appendPath(photoId).build();
        }

        /**
         * Segment 1 of photos/<photoId>...; getId below reads the same position.
         */
        public static String getPhotoId(Uri photoUri) {
            return photoUri.getPathSegments().get(1);
        }

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Segment 3, filled only by the two-argument buildStarUri. For example,
         * photos/p9/starred/u3 gives "u3".
         */
        public static String getUserId(Uri starUri) {
            return starUri.getPathSegments().get(3);
        }

        /**
         * Gives photos/<photoId>/starred. The overload below adds a user id as segment 3.
         */
        public static Uri buildStarUri(String photoId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(photoId))
                    .appendPath(PritatixContract.PATH_STARRED)
                    .build();
        }

        public static Uri buildStarUri(String photoId, String userId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(photoId))
                    .appendPath(PritatixContract.PATH_STARRED)
                    .appendPath(userId)
                    .build();
        }

        /**
         * Gives photos/<photoId>/base_id, the same shape as Comments.buildBaseUri but under
         * photos.
         */
        public static Uri buildBaseUri(String baseId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(baseId)).appendPath(PATH_BASE_ID).build();
        }

        /**
         * Gives photos/<photoId>/comments. Photos.getPhotoId reads the photo id back from segment
         * 1.
         */
        public static Uri buildCommentUri(String photoId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(photoId)).appendPath(PritatixContract.PATH_COMMENTS)
                    .build();
        }

        /**
         * Gives photos/<photoId>/description.
         */
        public static Uri buildDescriptionUri(String photoId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(photoId)).appendPath(PritatixContract.PATH_DESCRIPTION)
                    .build();
        }
    }


    /**
     * User table contract. Unlike Comments, Groups and Photos, it does not mix in SyncColumns, so
     * it has no UPDATED constant.
     */
    public static class Users implements UsersColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pritatix.user";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pritatix.user";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = USER_ID + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USERS).build();

        /**
         * Gives users/<userId>. getUserId reads segment 1, which also works for the
         * users/<userId>/groups URIs built below.
         */
        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(userId)).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildGroupsDirUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId)
                    .appendPath(PATH_GROUPS)
                    .build();
        }
    }

    /**
     * Activity table contract. Its default sort is newest created first, with ties broken by the
     * table-qualified _ID.
     */
    public static class Activities implements ActivitiesColumns, BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pritatix.activity";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pritatix.activity";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = ACTIVITY_CREATED_AT + " DESC, activities." + BaseColumns._ID + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ACTIVITIES)
                .build();

        /**
         * Gives activities/migrate, with the fixed segment "migrate" at position 1, where
         * buildActivityUri puts an id.
         */
        public static final Uri MIGRATE_CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ACTIVITIES)
                .appendPath(PritatixContract.PATH_MIGRATE)
                .build();

        /**
         * Unqualified names for the acting user. The TARGET_ names carry a "target_users." prefix,
         * so a query that joins the users table a second time under that name can return both
         * people's names side by side.
         */
        public static final String GROUP_ID = "group_id";
        public static final String USER_NAME = "user_name";
        public static final String CONTACT_NAME = "user_contact_name";
        public static final String TARGET_CONTACT_NAME = "target_users." + PritatixContract.UsersColumns.USER_CONTACT_NAME;
        public static final String TARGET_NAME = "target_users." + PritatixContract.UsersColumns.USER_NAME;

        /**
         * String values used in the activity_type column.
         */
        public static final String ACTIVITY_TYPE_ADD_PHOTO = "add_photo";
        public static final String ACTIVITY_TYPE_ADD_COMMENT = "add_comment";
        public static final String ACTIVITY_TYPE_STAR_PHOTO = "star_photo";
        public static final String ACTIVITY_TYPE_TAKE_PHOTO = "take_photo";


        public static Uri buildActivityUri(String activityId) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(activityId)).build();
        }

        /**
         * Segment 1 of activities/<activityId>. On MIGRATE_CONTENT_URI the same call returns
         * "migrate".
         */
        public static String getActivityId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

}
