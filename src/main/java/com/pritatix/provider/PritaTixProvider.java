/*
 * Serves the app's data through Android's ContentProvider interface, on top of a PritaTixDatabase
 * helper. Each incoming URI is turned into an integer code by sUriMatcher, and that code decides
 * what happens next. Reads go through buildExpandedSelection, which may add joins and computed
 * columns. Updates and deletes go through buildSimpleSelection, which names a single table, and
 * insert has its own switch. Every write then calls notifyChange on the caller's URI. applyBatch
 * runs a list of operations in one database transaction, and deleting the base content URI
 * replaces the whole database file.
 */
package com.pritatix.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pritatix.BuildConfig;
import com.pritatix.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class PritaTixProvider extends ContentProvider {
    private static final String TAG = "PritaTixProvider";

    /**
     * Owned by this provider and replaced by deleteDatabase, so each method fetches a database
     * from it per call instead of holding one across calls.
     */
    private PritaTixDatabase mOpenHelper;

    /**
     * The code constants below are compile-time constants and are inlined, so they already hold
     * their values when this initializer runs, even though they are declared after it.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Codes are grouped in hundreds per table family. They only need to differ from each other and
     * from UriMatcher.NO_MATCH.
     */
    private static final int ACTIVITIES = 100;
    private static final int ACTIVITIES_MIGRATE = 101;
    private static final int ACTIVITIES_ID = 102;

    private static final int COMMENTS = 200;
    private static final int COMMENTS_ID = 201;
    private static final int COMMENTS_WITH_PHOTO = 202;
    private static final int COMMENTS_BASE_ID = 203;

    private static final int GROUPS = 300;
    private static final int GROUPS_ID = 301;
    private static final int GROUPS_WITH_PHOTOS = 302;
    private static final int GROUPS_SUMMARY = 303;
    private static final int GROUPS_ID_USERS = 304;
    private static final int GROUPS_ID_ACTIVITIES = 305;
    private static final int GROUPS_ID_PHOTOS = 306;
    private static final int GROUPS_ID_SUMMARY = 307;
    private static final int GROUPS_ID_INFO = 308;
    private static final int GROUPS_ID_STARRED_PHOTOS = 309;
    private static final int GROUPS_ID_PHOTOS_ID = 310;
    private static final int GROUPS_ID_PHOTOS_WITH_DETAIL_USER_ID = 311;
    private static final int GROUPS_ID_STARRED_PHOTOS_WITH_DETAIL_USER_ID = 312;
    private static final int GROUPS_ID_ADDED_PHOTOS_BY_USER_ID = 313;

    private static final int PHOTOS = 500;
    private static final int PHOTOS_ID = 501;
    private static final int PHOTOS_ID_STARRED = 502;
    private static final int PHOTOS_BASE_ID = 503;
    private static final int PHOTOS_ID_COMMENTS = 504;
    private static final int PHOTOS_ID_STARRED_BY_USER_ID = 505;
    private static final int PHOTOS_STARRED = 506;
    private static final int PHOTOS_ID_DESCRIPTION = 507;

    private static final int USERS = 700;
    private static final int USERS_ID = 701;
    private static final int USERS_ID_GROUPS = 702;

    /**
     * UriMatcher checks a node's children in the order they were added and stops at the first
     * match. So each literal segment is registered before its "*" sibling, or the wildcard would
     * swallow it. As a result, an id spelled exactly like a literal (for example a photo id
     * "starred") cannot be addressed through that position.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.pritatix";

        matcher.addURI(authority, "activities", ACTIVITIES);
        matcher.addURI(authority, "activities/migrate", ACTIVITIES_MIGRATE);
        matcher.addURI(authority, "activities/*", ACTIVITIES_ID);
        
        matcher.addURI(authority, "comments", COMMENTS);
        matcher.addURI(authority, "comments/with_photo", COMMENTS_WITH_PHOTO);
        matcher.addURI(authority, "comments/*", COMMENTS_ID);
        matcher.addURI(authority, "comments/*/base_id", COMMENTS_BASE_ID);
        
        matcher.addURI(authority, "groups", GROUPS);
        matcher.addURI(authority, "groups/with_photo", GROUPS_WITH_PHOTOS);
        matcher.addURI(authority, "groups/summary", GROUPS_SUMMARY);
        matcher.addURI(authority, "groups/*", GROUPS_ID);
        matcher.addURI(authority, "groups/*/users", GROUPS_ID_USERS);
        matcher.addURI(authority, "groups/*/activities", GROUPS_ID_ACTIVITIES);
        matcher.addURI(authority, "groups/*/photos", GROUPS_ID_PHOTOS);
        matcher.addURI(authority, "groups/*/summary", GROUPS_ID_SUMMARY);
        matcher.addURI(authority, "groups/*/info", GROUPS_ID_INFO);
        matcher.addURI(authority, "groups/*/starred_photos", GROUPS_ID_STARRED_PHOTOS);
        matcher.addURI(authority, "groups/*/photos/*", GROUPS_ID_PHOTOS_ID);
        // The trailing wildcard is matched but not read by the query built for this code. Only the
        // group id filters the rows.
        matcher.addURI(authority, "groups/*/photos_with_detail/*", GROUPS_ID_PHOTOS_WITH_DETAIL_USER_ID);
        matcher.addURI(authority, "groups/*/starred_photos_with_detail/*", GROUPS_ID_STARRED_PHOTOS_WITH_DETAIL_USER_ID);
        matcher.addURI(authority, "groups/*/added_photos/*", GROUPS_ID_ADDED_PHOTOS_BY_USER_ID);

        matcher.addURI(authority, "photos", PHOTOS);
        matcher.addURI(authority, "photos/starred", PHOTOS_STARRED);
        matcher.addURI(authority, "photos/*", PHOTOS_ID);
        matcher.addURI(authority, "photos/*/starred", PHOTOS_ID_STARRED);
        matcher.addURI(authority, "photos/*/base_id", PHOTOS_BASE_ID);
        matcher.addURI(authority, "photos/*/description", PHOTOS_ID_DESCRIPTION);
        matcher.addURI(authority, "photos/*/comments", PHOTOS_ID_COMMENTS);
        // The second wildcard carries the user id, read back through
        // PritatixContract.Photos.getUserId.
        matcher.addURI(authority, "photos/*/starred/*", PHOTOS_ID_STARRED_BY_USER_ID);

        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/*", USERS_ID);
        matcher.addURI(authority, "users/*/groups", USERS_ID_GROUPS);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is created here. Returning true marks the provider as loaded.
        mOpenHelper = new PritaTixDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Reports a "dir" type for collection codes and an "item" type for single-row codes. Any
        // code without a case, including matched ones like GROUPS_SUMMARY or ACTIVITIES_MIGRATE,
        // throws instead of returning null.
        final int match = sUriMatcher.match(uri);
        String returnedType = null;

        switch (match) {
            case ACTIVITIES:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.activity";
                break;
            case ACTIVITIES_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.activity";
                break;
            case COMMENTS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.comment";
                break;
            case COMMENTS_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.comment";
                break;
            case GROUPS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.group";
                break;
            case GROUPS_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.group";
                break;
            case GROUPS_WITH_PHOTOS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.group";
                break;
            case GROUPS_ID_USERS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.group";
                break;
            case PHOTOS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.photo";
                break;
            case PHOTOS_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.photo";
                break;
            case GROUPS_ID_PHOTOS_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.photo";
                break;
            case USERS:
                returnedType = "vnd.android.cursor.dir/vnd.pritatix.user";
                break;
            case USERS_ID:
                returnedType = "vnd.android.cursor.item/vnd.pritatix.user";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return returnedType;
    }

    /**
     * Column names prefixed with their table, for joins where a bare name such as photo_id or
     * group_id exists in more than one table. The activities photo link lives in the photo2_id
     * column.
     */
    private interface Qualified {

        String COMMENTS_PHOTO_ID = "comments.photo_id";
        String COMMENTS_DELETED = "comments.comment_deleted";

        String PHOTOS_PHOTO_ID     = "photos.photo_id";
        String PHOTOS_GROUP_ID     = "photos.group_id";
        String PHOTOS_READ_STATUS  = "photos.photo_read_status";

        String USERS_USER_ID           = "users.user_id";
        String USERS_USER_CONTACT_NAME = "users.user_contact_name";
        String USERS_USER_NAME         = "users.user_name";
        String USERS_USER_AVATAR_URL   = "users.user_avatar_url";

        String GROUPS_USERS_GROUP_ID = "groups_users.group_id";
        String GROUPS_USERS_USER_ID  = "groups_users.user_id";

        String STARS_PHOTOS_PHOTO_ID = "stars_photos.photo_id";
        String STARS_PHOTOS_DELETED = "stars_photos.stars_photos_deleted";

        String ACTIVITIES_PHOTO_ID = "activities.photo2_id";
        String ACTIVITIES_GROUP_ID = "activities.group_id";
        String ACTIVITIES_USER_ID  = "activities.user_id";

        String GROUPS_GROUP_ID = "groups.group_id";
    }

    /**
     * Scalar subqueries that refer to a column of the outer query (activities or groups). They
     * only work inside a query whose FROM clause includes that table.
     */
    private interface Subquery {

        /**
         * Name of the user who performed the activity, or NULL when no users row matches.
         */
        String ACTIVITY_USER_NAME =
                "(SELECT users.user_name FROM users WHERE users.user_id=activities.user_id)";

        String ACTIVITY_USER_CONTACT_NAME =
                "(SELECT users.user_contact_name FROM users WHERE users.user_id=activities.user_id)";

        /**
         * Name of the owner of the photo referenced by the activity. It is NULL when the photo or
         * its owner row is absent.
         */
        String ACTIVITY_TARGET_NAME =
                "(SELECT users.user_name FROM photos LEFT OUTER JOIN users ON photos.photo_owner_id=users.user_id WHERE photos.photo_id=activities.photo2_id)";

        String ACTIVITY_TARGET_CONTACT_NAME =
                "(SELECT users.user_contact_name FROM photos LEFT OUTER JOIN users ON photos.photo_owner_id=users.user_id WHERE photos.photo_id=activities.photo2_id)";

        /**
         * Counts the outer group's photos that are not deleted and have no GIF id. For example, 5
         * photos of which 1 is deleted and 1 is a GIF give 3.
         */
        String GROUP_PHOTOS_COUNT =
                "(SELECT COUNT(photos.photo_id) FROM photos WHERE photos.group_id=groups.group_id AND photo_deleted=0 AND photo_gif_id IS NULL)";

        /**
         * The DISTINCT subquery makes a photo starred by three users count once. Star rows are not
         * filtered by their own deleted flag here, only the photo's.
         */
        String GROUP_STARRED_PHOTOS_COUNT = "(SELECT COUNT(1) " +
                "FROM (SELECT DISTINCT stars_photos.photo_id FROM stars_photos) sp " +
                "LEFT JOIN photos ON photos.photo_id=sp.photo_id " +
                "WHERE photos.group_id=groups.group_id AND photo_deleted=0)";
    }

    /**
     * Builds the read-side selection for a matched code. Joined cases pass the columns that exist
     * in several tables (_id, group_id, photo_id, user_id) to mapToTable with the table they
     * should come from. The map calls attach the Subquery counts as named columns. The caller's
     * own selection is added afterwards in query.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = PritatixContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            case GROUPS: {
                return builder.table("groups");
            }
            case GROUPS_ID: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                return builder.table("groups").where(
                        "group_id=?", groupId);
            }
            case GROUPS_WITH_PHOTOS: {
                // A LEFT OUTER JOIN gives one row per photo, plus one row with NULL photo columns
                // for a group without photos. photos_count repeats the group total on each of
                // those rows.
                return builder.table(
                        "groups"
                        + " LEFT OUTER JOIN photos ON "
                        + Qualified.PHOTOS_GROUP_ID + "=" + Qualified.GROUPS_GROUP_ID
                )
                        .mapToTable("_id", "groups")
                        .mapToTable("group_id", "groups")
                        .map(
                                "photos_count",
                                Subquery.GROUP_PHOTOS_COUNT);
            }
            case GROUPS_SUMMARY: {
                // Each derived table (pc, uc, ec) is grouped by group_id, so it joins at most one
                // row per group and does not multiply rows. A group with no matching rows gets
                // NULL, not 0, in that count column. ec counts non-deleted photos whose read
                // status is non-zero, with no GIF filter, unlike pc.
                return builder.table(
                        "groups LEFT OUTER JOIN groups_info ON groups_info.group_id=groups.group_id"
                        + " LEFT JOIN"
                        + " (SELECT COUNT(photos.photo_id) AS photos_count, group_id"
                        + " FROM photos"
                        + " WHERE photo_deleted=0 AND photo_gif_id IS NULL"
                        + " GROUP BY group_id"
                        + ") pc ON pc.group_id=groups.group_id"
                        + " LEFT JOIN"
                        + " (SELECT COUNT(user_id) as users_count, group_id"
                        + " FROM groups_users"
                        + " GROUP BY group_id"
                        + ") uc ON uc.group_id=groups.group_id"
                        + " LEFT JOIN"
                        + " (SELECT COUNT(photo_id) as events_count, group_id"
                        + " FROM photos"
                        + " WHERE photo_read_status != 0 AND photo_deleted=0"
                        + " GROUP BY group_id"
                        + ") ec ON ec.group_id=groups.group_id"
                )
                        .mapToTable("_id", "groups")
                        .mapToTable("group_id", "groups")
                        .mapToTable("photos", "groups_info")
                        .mapToTable("user_photos", "groups_info");
            }
            case GROUPS_ID_USERS: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Membership rows joined to user details. _id and user_id are taken from users.
                return builder.table(
                        "groups_users"
                        + " LEFT JOIN users ON "
                        + Qualified.USERS_USER_ID + "=" + Qualified.GROUPS_USERS_USER_ID
                )
                        .mapToTable("_id", "users")
                        .mapToTable("user_id", "users")
                        .where(Qualified.GROUPS_USERS_GROUP_ID+"=?", groupId);
            }
            case GROUPS_ID_ACTIVITIES: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // users is joined for the actor and is aliased a second time as target_users for
                // the photo's owner. user_name and user_contact_name are pinned to users, so those
                // columns name the actor.
                return builder.table(
                        "activities"
                        + " LEFT JOIN photos ON "
                        + Qualified.ACTIVITIES_PHOTO_ID + "=" + Qualified.PHOTOS_PHOTO_ID
                        + " LEFT JOIN users ON "
                        + Qualified.ACTIVITIES_USER_ID + "=" + Qualified.USERS_USER_ID
                        + " LEFT JOIN users as target_users"
                        + " ON photos.photo_owner_id=target_users.user_id"
                )
                        .mapToTable("_id", "activities")
                        .mapToTable("group_id", "activities")
                        .mapToTable("photo2_id", "activities")
                        .mapToTable("user_contact_name", "users")
                        .mapToTable("user_name", "users")
                        .where(Qualified.ACTIVITIES_GROUP_ID+"=?", groupId);
            }
            case GROUPS_ID_PHOTOS: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Only photos whose group_id equals the id taken from the URI.
                return builder.table("photos")
                        .mapToTable("_id", "photos")
                        .mapToTable("group_id", "photos")
                        .where(Qualified.PHOTOS_GROUP_ID+"=?", groupId);
            }
            case GROUPS_ID_SUMMARY: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Reads from groups alone, so the two correlated count subqueries see a single
                // group row.
                return builder.table("groups")
                        .mapToTable("_id", "groups")
                        .mapToTable("group_id", "groups")
                        .map("photos_count", Subquery.GROUP_PHOTOS_COUNT)
                        .map("starred_photos_count", Subquery.GROUP_STARRED_PHOTOS_COUNT)
                        .where(Qualified.GROUPS_GROUP_ID+"=?", groupId);
            }
            case GROUPS_ID_STARRED_PHOTOS: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Each starred photo appears once. The group filter on photos.group_id also drops
                // star rows whose photo is missing, since a NULL group_id never equals the
                // argument.
                return builder.table(
                        "(SELECT DISTINCT stars_photos.photo_id FROM stars_photos) sp"
                        + " LEFT JOIN photos ON "
                        + Qualified.PHOTOS_PHOTO_ID + "=sp.photo_id"
                )
                        .mapToTable("_id", "photos")
                        .mapToTable("group_id", "photos")
                        .mapToTable("photo_id", "photos")
                        .where(Qualified.PHOTOS_GROUP_ID + "=?", groupId);
            }
            case GROUPS_ID_PHOTOS_ID: {
                // Only the photo id read from the URI filters the rows. No group condition is
                // added.
                final String photoId = PritatixContract.Groups.getPhotoId(uri);
                return builder.table("photos")
                        .where(Qualified.PHOTOS_PHOTO_ID+"=?", photoId);
            }
            case GROUPS_ID_PHOTOS_WITH_DETAIL_USER_ID: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Each photo of the group comes with its owner's user columns and the group's
                // columns.
                return builder.table(
                        "photos"
                        + " LEFT JOIN users ON "
                        + "photos.photo_owner_id=" + Qualified.USERS_USER_ID + " LEFT JOIN "
                        + "groups ON " + Qualified.GROUPS_GROUP_ID + "="
                        + Qualified.PHOTOS_GROUP_ID
                )
                        .mapToTable("_id", "photos")
                        .mapToTable("group_id", "photos")
                        .mapToTable("photo_id", "photos")
                        .where(Qualified.PHOTOS_GROUP_ID + "=?", groupId);
            }
            case GROUPS_ID_STARRED_PHOTOS_WITH_DETAIL_USER_ID: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Same shape as the starred listing above, with owner and group columns joined in.
                return builder.table(
                        "(SELECT DISTINCT stars_photos.photo_id FROM stars_photos) sp"
                                + " LEFT JOIN photos ON "
                                + Qualified.PHOTOS_PHOTO_ID + "=sp.photo_id" + " LEFT JOIN "
                                + "users ON " + "photos.photo_owner_id="
                                + Qualified.USERS_USER_ID + " LEFT JOIN groups"
                                + " ON " + Qualified.GROUPS_GROUP_ID + "=" + Qualified.PHOTOS_GROUP_ID + " "
                )
                        .mapToTable("_id", "photos")
                        .mapToTable("group_id", "photos")
                        .mapToTable("photo_id", "photos")
                        .where(Qualified.PHOTOS_GROUP_ID + "=?", groupId);
            }
            case GROUPS_ID_ADDED_PHOTOS_BY_USER_ID: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                final String userId = PritatixContract.Groups.getUserId(uri);
                // Filters on the group, the owner and a photo_type of "gallery", all taken from
                // the URI except the literal type.
                return builder.table("photos")
                        .where("group_id=?", groupId)
                        .where("photo_owner_id=?", userId)
                        .where("photo_type=?", "gallery");
            }

            case PHOTOS: {
                return builder.table("photos");
            }
            case PHOTOS_ID: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                return builder.table("photos")
                        .where("photo_id=?", photoId);
            }
            case PHOTOS_ID_STARRED: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                // Star rows for one photo with the starring user's details. user_id is pinned to
                // stars_photos so rows without a users match keep their id.
                return builder.table(
                        "stars_photos"
                        + " LEFT JOIN users ON "
                        + "stars_photos.user_id=" + Qualified.USERS_USER_ID
                )
                        .mapToTable("user_id", "stars_photos")
                        .where("photo_id=?", photoId);
            }
            case PHOTOS_ID_COMMENTS: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                // Comments of one photo with the commenter's details. _id and user_id come from
                // comments.
                return builder.table(
                        "comments"
                        + " LEFT JOIN users ON "
                        + "comments.user_id=" + Qualified.USERS_USER_ID
                )
                        .mapToTable("user_id", "comments")
                        .mapToTable("_id", "comments")
                        .where("photo_id=?", photoId);
            }
            case PHOTOS_ID_STARRED_BY_USER_ID: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                final String userId = PritatixContract.Photos.getUserId(uri);
                // Rows flagged stars_photos_deleted are excluded here but not in
                // buildSimpleSelection, so an update or delete on this URI also reaches flagged
                // rows.
                return builder.table("stars_photos")
                        .where("photo_id=? AND "
                                + "user_id=?", photoId, userId)
                        .where("stars_photos_deleted=0");
            }
            case PHOTOS_ID_DESCRIPTION: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);

                // The id sits inside a subquery in the FROM clause, so it is escaped as an SQL literal
                return builder.table(String.format("(SELECT * FROM comments where comments.photo_id=%s " +
                        "AND comments.comment_deleted=0 ORDER BY comment_created_at ASC LIMIT 1) com  " +
                        "INNER JOIN photos ON photos.photo_id=com.photo_id " +
                        "AND photos.photo_owner_id=com.user_id", DatabaseUtils.sqlEscapeString(photoId)));

            }

            case PHOTOS_BASE_ID: {
                // The base id is the SQLite _id, as returned in the URI built by insert for
                // PHOTOS.
                final String baseId = PritatixContract.Photos.getId(uri);
                return builder.table("photos")
                        .where("_id=?",  baseId);
            }
            case PHOTOS_STARRED: {
                // Every star row is listed with its photo's columns. photo_id is taken from
                // stars_photos so it stays set when the photo row is missing.
                return builder.table(
                        "stars_photos"
                        + " LEFT JOIN photos ON "
                        + Qualified.PHOTOS_PHOTO_ID + "=" + Qualified.STARS_PHOTOS_PHOTO_ID
                )
                        .mapToTable("photo_id", "stars_photos");
            }
            case COMMENTS: {
                return builder.table("comments");
            }
            case COMMENTS_ID: {
                final String commentId = PritatixContract.Comments.getCommentId(uri);
                return builder.table("comments")
                        .where("comment_id=?", commentId);
            }
            case COMMENTS_WITH_PHOTO: {
                // Comments joined to their photos. _id and photo_id are pinned to comments.
                return builder.table(
                        "comments"
                        + " LEFT JOIN photos ON "
                        + Qualified.COMMENTS_PHOTO_ID + "=" + Qualified.PHOTOS_PHOTO_ID
                )
                        .mapToTable("_id", "comments")
                        .mapToTable("photo_id", "comments");
            }
            case ACTIVITIES: {
                return builder.table("activities");
            }
            case ACTIVITIES_ID: {
                final String activityId = PritatixContract.Activities.getActivityId(uri);
                return builder.table("activities")
                        .where("activity_id=?", activityId);
            }
            default:
                // Codes that only exist for writes, such as USERS_ID_GROUPS or COMMENTS_BASE_ID,
                // end up here when queried.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }

    /**
     * Apply the given set of {@link android.content.ContentProviderOperation}, executing inside
     * a {@link android.database.sqlite.SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Passing results and i into apply lets an operation use the result of an earlier one as a
        // back-reference. Each operation calls back into insert, update or delete on this
        // provider, and those call notifyChange before this transaction commits.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // the result of the operation is stored in the results array, element i
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Without this mark, endTransaction rolls back everything done since beginTransaction.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on any exception, so a failing operation leaves the batch rolled
            // back.
            db.endTransaction();
        }
    }

    private void deleteDatabase() {
        // The helper is closed before its file is deleted. A new helper is then created so later
        // calls open a fresh, empty database.
        mOpenHelper.close();
        PritaTixDatabase.deleteDatabase(getContext());
        mOpenHelper = new PritaTixDatabase(getContext());
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. Used by {@link #update} and {@link #delete}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Names a single table with no joins, because SQLite UPDATE and DELETE act on one table.
        // Join-only codes such as GROUPS_SUMMARY are not listed and so throw.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                final String userId = PritatixContract.Users.getUserId(uri);
                return builder.table("users").where("user_id=?", userId);
            }
            // Targets the user's membership rows in groups_users, not the users row.
            case USERS_ID_GROUPS: {
                final String userId = PritatixContract.Users.getUserId(uri);
                return builder.table("groups_users")
                        .where("user_id=?", userId);
            }
            case GROUPS: {
                return builder.table("groups");
            }
            case GROUPS_ID: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                return builder.table("groups")
                        .where("group_id=?", groupId);
            }
            case GROUPS_ID_USERS: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                // Removes or changes membership rows of the group; the users rows themselves are
                // untouched.
                return builder.table("groups_users")
                        .where("group_id=?", groupId);
            }
            case GROUPS_ID_PHOTOS: {
                final String groupId = PritatixContract.Groups.getGroupId(uri);
                return builder.table("photos")
                        .where(Qualified.PHOTOS_GROUP_ID + "=?", groupId);
            }
            case PHOTOS: {
                return builder.table("photos");
            }
            case PHOTOS_ID: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                return builder.table("photos")
                        .where("photo_id=?", photoId);
            }

            case PHOTOS_BASE_ID: {
                final String baseId = PritatixContract.Photos.getId(uri);
                return builder.table("photos")
                        .where("_id=?",  baseId);
            }

            case PHOTOS_ID_STARRED: {
                // All star rows of the photo, regardless of their deleted flag.
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                return builder.table("stars_photos")
                        .where("photo_id=?", photoId);
            }

            case PHOTOS_ID_COMMENTS: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                return builder.table("comments")
                        .where("photo_id=?", photoId);
            }
            case PHOTOS_ID_STARRED_BY_USER_ID: {
                final String photoId = PritatixContract.Photos.getPhotoId(uri);
                final String userId = PritatixContract.Photos.getUserId(uri);
                return builder.table("stars_photos")
                        .where("photo_id=? AND " + "user_id=?", photoId, userId);
            }
            case COMMENTS: {
                return builder.table("comments");
            }

            case COMMENTS_ID: {
                final String id = PritatixContract.Comments.getCommentId(uri);
                return builder.table("comments")
                        .where("comment_id=?", id);
            }

            case COMMENTS_BASE_ID: {
                final String baseId = PritatixContract.Comments.getId(uri);
                return builder.table("comments")
                        .where("_id=?", baseId);
            }
            case ACTIVITIES: {
                return builder.table("activities");
            }
            case ACTIVITIES_ID: {
                final String activityId = PritatixContract.Activities.getActivityId(uri);
                return builder.table("activities")
                        .where("activity_id=?", activityId);
            }
            default:
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Logging happens only in debug builds.
        if (BuildConfig.DEBUG) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int uriMatch = sUriMatcher.match(uri);
        final SelectionBuilder builder = buildExpandedSelection(uri, uriMatch);
        // An optional "limit" query parameter is handed to the SQL LIMIT, so "...?limit=20"
        // returns at most 20 rows. Without it the value is null and no limit applies.
        String limit = uri.getQueryParameter("limit");
        final Cursor cursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, null, null, sortOrder, limit);
        // Loaders holding the cursor hear the change notifications that reach this uri, and reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (BuildConfig.DEBUG) {
            if (values != null)
                Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
            else
                Log.v(TAG, "insert(uri=" + uri + ")");
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri newUri;
        // True unless the URI carries the caller-is-sync-adapter marker, so writes made by the
        // sync adapter do not request another network sync.
        boolean syncToNetwork = !PritatixContract.hasCallerIsSyncAdapterParameter(uri);
        switch (match) {
            case ACTIVITIES: {
                db.insertOrThrow("activities", null, values);
                notifyChange(uri, syncToNetwork);
                // The returned URI uses the activity_id from the values, so the values must
                // contain it.
                newUri= PritatixContract.Activities.buildActivityUri(values.getAsString("activity_id"));
                break;
            }
            case PHOTOS: {
                // The returned URI is built from the SQLite row id returned by insertOrThrow, not
                // from a photo_id value in the values, so it is the base_id route.
                long _id = db.insertOrThrow("photos", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Photos.buildBaseUri(String.valueOf(_id));
                break;
            }
            // The row goes into stars_photos. The returned URI uses photo_id from the values, not
            // from the URI path.
            case PHOTOS_ID_STARRED: {
                db.insertOrThrow("stars_photos", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Photos.buildStarUri(values.getAsString("photo_id"));
                break;
            }

            case COMMENTS: {
                db.insertOrThrow("comments", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Comments.buildCommentUri(values.getAsString("comment_id"));
                break;
            }

            case USERS: {
                db.insertOrThrow("users", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Users.buildUserUri(values.getAsString("user_id"));
                break;
            }
            case GROUPS: {
                db.insertOrThrow("groups", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Groups.buildGroupUri(values.getAsString("group_id"));
                break;
            }
            // The group id in the path is not copied into the values, so they must carry group_id
            // and user_id themselves.
            case GROUPS_ID_USERS: {
                db.insertOrThrow("groups_users", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Users.buildUserUri(values.getAsString("user_id"));
                break;
            }
            // As with memberships, the path's group id is not added, so the values need their own
            // group_id. The URI is built from their photo_id.
            case GROUPS_ID_PHOTOS: {
                db.insertOrThrow("photos", null, values);
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Photos.buildPhotoUri(values.getAsString("photo_id"));
                break;
            }
            // Three placeholders, each bound to the same group id. user_photos is copied from any
            // existing groups_info row for the group, or NULL. photos holds up to 30 newest
            // covers, each as "cover;width;height;large", joined by GROUP_CONCAT with commas. For
            // example, two photos give "a;640;480;A,b;800;600;B".
            case GROUPS_ID_INFO: {
                String groupId = PritatixContract.Groups.getGroupId(uri);
                db.execSQL("INSERT INTO groups_info (" +
                        "group_id" +
                        "," + "user_photos" +
                        "," + "photos" +
                        ")" +
                        "VALUES(?," +
                        "(SELECT user_photos FROM groups_info WHERE group_id=?)," +
                        "(SELECT GROUP_CONCAT(photo_cover_url) FROM (" +
                        "SELECT photo_cover_url||';'||photo_width||';'||photo_height||';'||photo_large_url AS photo_cover_url " +
                        "FROM photos WHERE group_id=? AND photo_deleted=0 AND photo_gif_id IS NULL " +
                        " ORDER BY photo_date_taken DESC LIMIT 30" +
                        ")))", new String[]{groupId, groupId, groupId});
                notifyChange(uri, syncToNetwork);
                newUri = PritatixContract.Groups.buildGroupUri(groupId);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (BuildConfig.DEBUG) if (values != null)
            Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        // Copies photo_id into photo2_id on the matched activity rows. The caller's selection
        // becomes the raw WHERE clause with its arguments bound. This path always returns 0 and
        // sends no change notification.
        if (match == ACTIVITIES_MIGRATE) {
            db.execSQL("UPDATE activities SET "
                    + "photo2_id" + "=" + "photo_id"
                    + (selection != null ? " WHERE " + selection : ""),
                    selectionArgs != null ? selectionArgs : new String[0]);
            return 0;
        } else {
            // Codes without a case in buildSimpleSelection throw UnsupportedOperationException
            // here.
            final SelectionBuilder builder = buildSimpleSelection(uri);
            int retVal = builder.where(selection, selectionArgs).update(db, values);

            boolean syncToNetwork = !PritatixContract.hasCallerIsSyncAdapterParameter(uri);
            // The notification is sent even when no rows changed.
            notifyChange(uri, syncToNetwork);
            return retVal;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (BuildConfig.DEBUG) Log.v(TAG, "delete(uri=" + uri + ")");

        // Deleting the base URI wipes the whole database
        if (uri.equals(PritatixContract.BASE_CONTENT_URI)) {
            // Matching is by full Uri equality, so the base URI with any extra query parameter
            // does not take this path.
            deleteDatabase();
            // The wipe never requests a network sync, whatever the caller passed.
            notifyChange(uri, false);
            // Returns 1 to signal the wipe, not a row count.
            return 1;
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        boolean syncToNetwork = !PritatixContract.hasCallerIsSyncAdapterParameter(uri);
        notifyChange(uri, syncToNetwork);
        return retVal;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        sUriMatcher.match(uri);

        // Any URI, matched or not, ends here, so the provider serves no files.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    private void notifyChange(Uri uri, boolean syncToNetwork) {
        // A null observer means no registered observer is skipped. The flag asks the sync
        // framework to push the change when true.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }
}
