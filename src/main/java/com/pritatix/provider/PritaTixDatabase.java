/*
 * Defines the SQLite schema for the local store of users, groups, group memberships, photos,
 * comments, stars and activities, plus join strings that query code can place after FROM.
 * SQLiteOpenHelper calls onCreate to build every table, index and trigger on a fresh file, or
 * onUpgrade to walk an older file to version 20 through a fall-through switch. Triggers recompute
 * per-photo comment and star counts, the frames read total of a GIF parent row, and the cached
 * groups_info row whose avatar list follows membership changes. Both paths write shared-preference
 * flags for two data migrations: onCreate marks them done, and the upgrade steps that start the
 * migration services mark them pending. onUpgrade also cancels account sync before its steps and
 * requests a sync afterwards.
 */
package com.pritatix.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pritatix.BuildConfig;
import com.pritatix.PritaTix;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.LogUtils;
import com.pritatix.utils.MigrateActivityPhotoIdsService;
import com.pritatix.utils.MigrateGroupPhotoSelfStarredService;

/**
 * Opens pritatix.db and builds or migrates its schema. Much of the denormalised data (counts, the
 * groups_info strings) is kept by SQL triggers, not by Java code.
 */
public class PritaTixDatabase extends SQLiteOpenHelper {
	
    private static final String TAG = "PritaTixDatabase";

    /**
     * File name passed to SQLiteOpenHelper in the constructor and to Context.deleteDatabase in
     * deleteDatabase, so both act on the same file.
     */
    public static final String DATABASE_NAME = "pritatix.db";

    // NOTE: ALWAYS increment this number when changing the DB schema.
    private static final int DATABASE_VERSION = 20;

    private final Context context;

    /**
     * Table names and ready-made FROM-clause strings. Each join string is a plain SQL fragment
     * with unquoted column names, so renaming a column in onCreate or onUpgrade means editing the
     * matching strings here as well.
     */
    public interface Tables {
        String USERS = "users";
        
        String PHOTOS = "photos";
        /**
         * Just the photos table: the comment and star counts are stored columns,
         * photo_comment_count and photo_star_count, kept current by the comments_* and
         * stars_photos_* triggers, so reading them needs no join.
         */
        String PHOTOS_JOIN_COMMENT_COUNT_JOIN_STAR_COUNT = PHOTOS;
        /**
         * The outer join keeps photos whose owner has no users row; their user columns come back
         * NULL.
         */
        String PHOTOS_JOIN_USERS = PHOTOS + " LEFT OUTER JOIN " +
        		"" + Tables.USERS + " ON " + PHOTOS + ".photo_owner_id" +
        		"=" + Tables.USERS + ".user_id";
        /**
         * Each photo with its owner and its group. Both joins are left joins, so a photo missing
         * either still appears. stars_photos itself is not part of this join.
         */
        String PHOTOS_JOIN_STARS_PHOTOS_OF_USER_JOIN_USERS_JOIN_GROUPS = 
        		Tables.PHOTOS +
        		" LEFT JOIN " + Tables.USERS + " ON " + Tables.PHOTOS +
        		".photo_owner_id=" + Tables.USERS +
        		".user_id" +
        		" LEFT JOIN " + Tables.GROUPS + " ON " + Tables.GROUPS +
        		".group_id=" + Tables.PHOTOS +
        		".group_id";
        
        String COMMENTS = "comments";
        /**
         * Comment rows with their photo; the left join keeps comments whose photo row is absent,
         * with NULL photo columns.
         */
        String COMMENTS_JOIN_PHOTOS = COMMENTS
                + " LEFT JOIN " + PHOTOS + " ON " +
                COMMENTS + ".photo_id=" + PHOTOS + ".photo_id";
        /**
         * Comment rows with the author's users row, matched on user_id.
         */
        String COMMENTS_JOIN_USERS = COMMENTS
                + " LEFT JOIN " + USERS + " ON " +
                COMMENTS + ".user_id=" + USERS + ".user_id";
        /**
         * A format template rather than a table: the %s must be filled with a photo id (for
         * example with String.format) before use. The subquery picks the single earliest
         * non-deleted comment on that photo by comment_created_at, and the inner join keeps it
         * only if its author is the photo's owner. Example: an owner comment at t=5 and another
         * user's at t=3 give no row, because t=3 wins the ORDER BY. A photo with no comments also
         * gives no row.
         */
        public static final String FIRST_COMMENT_JOIN_PHOTO =
                "(SELECT * FROM " + "comments" +
                		" where " + COMMENTS + ".photo_id=" +
                		"\"%s\" AND " + COMMENTS + ".comment_deleted=0" + " ORDER BY " +
                				"comment_created_at ASC LIMIT 1) com " +
                		" INNER JOIN " + Tables.PHOTOS + " ON photos.photo_id=" +
                		"com.photo_id" +
                		" AND " + Tables.PHOTOS + ".photo_owner_id=" +
                		"com.user_id";
        
        /**
         * Links users to the photos they starred. The table's unique constraint allows one row per
         * (user_id, photo_id) pair.
         */
        public static final String STARS_PHOTOS = "stars_photos";
        /**
         * Star rows with the starred photo; a star whose photo row is missing keeps NULL photo
         * columns.
         */
        String STARS_PHOTOS_JOIN_PHOTOS = STARS_PHOTOS
                + " LEFT JOIN " + PHOTOS + " ON " +
                PHOTOS + ".photo_id=" + STARS_PHOTOS + "." + StarsPhotos.PHOTO_ID;
        String STARS_PHOTOS_JOIN_USERS = STARS_PHOTOS
                + " LEFT JOIN " + USERS + " ON " +
                STARS_PHOTOS + "." + StarsPhotos.USER_ID + "=" + USERS + ".user_id";
        /**
         * One row per starred photo with its owner and group. The qualified reference to
         * DISTINCT_STARS_PHOTOS_JOIN_PHOTOS before its declaration is legal, and because every
         * piece is a constant string the value is already complete here. The trailing space lets a
         * caller append further clauses directly.
         */
        public static final String STARS_PHOTOS_JOIN_PHOTOS_JOIN_STARS_PHOTOS_OF_USER_JOIN_USERS_JOIN_GROUPS = 
        		Tables.DISTINCT_STARS_PHOTOS_JOIN_PHOTOS +
        		" LEFT JOIN " + Tables.USERS + " ON " + Tables.PHOTOS +
        		".photo_owner_id=" + Tables.USERS +
        		".user_id" +
        		" LEFT JOIN " + Tables.GROUPS + " ON " + Tables.GROUPS +
        		".group_id=" + Tables.PHOTOS +
        		".group_id" + " ";

        
        /**
         * Collapses stars to distinct photo ids, so a photo starred by three users yields one row,
         * not three. No filter on stars_photos_deleted is applied, so a photo whose only star is
         * soft-deleted still appears.
         */
        public static final String DISTINCT_STARS_PHOTOS_JOIN_PHOTOS = 
        		"(SELECT DISTINCT " +  STARS_PHOTOS + ".photo_id FROM "
        				+ STARS_PHOTOS + ") sp LEFT JOIN " + PHOTOS + 
        				" ON " + PHOTOS + ".photo_id" + "=sp.photo_id";

        String GROUPS = "groups";
        /**
         * Groups with their cached groups_info row and three counts, each taken from a grouped
         * subquery. photos_count counts non-deleted photos that are not GIF frames (photo_gif_id
         * IS NULL). users_count counts every groups_users row, active or not. events_count counts
         * non-deleted photos, frames included, whose photo_read_status is non-zero. Because these
         * are left joins, a group with no matching rows gets NULL rather than 0 in that count.
         */
        String GROUPS_JOIN_GROUPS_INFO = GROUPS
        		+ " LEFT OUTER JOIN "
                + "groups_info ON groups_info.group_id=groups.group_id"
                + " LEFT JOIN (" +
                "SELECT COUNT(" + PHOTOS + ".photo_id) AS photos_count,"
                + " group_id FROM " + PHOTOS
                + " WHERE photo_deleted=0 AND " +
                "photo_gif_id IS NULL GROUP BY group_id) pc"
                + " ON pc.group_id=groups.group_id"
                + " LEFT JOIN (" +
                "SELECT COUNT(" + "user_id) as users_count,"
                + " group_id FROM groups_users GROUP BY group_id) uc"
                + " ON uc." + GroupsUsers.GROUP_ID + "=groups.group_id" +
                " LEFT JOIN (" +
                "SELECT COUNT(photo_id) as events_count,"
                + " group_id FROM " + PHOTOS
                + " WHERE photo_read_status != 0" + " AND " 
                + "photo_deleted=0 GROUP BY group_id) ec"
                + " ON ec.group_id=groups.group_id";
      
        /**
         * Yields one row per group-photo pair, and a single row with NULL photo columns for a
         * group that has no photos.
         */
        String GROUPS_JOIN_PHOTOS = GROUPS + " " 
        		+ "LEFT OUTER JOIN "
                + PHOTOS + " ON " + PHOTOS + ".group_id" +
                "=" + GROUPS + ".group_id";

        String ACTIVITIES = "activities";
        /**
         * Activities with the photo named by photo2_id, the acting user, and, under the alias
         * target_users, that photo's owner. The alias is required because users is joined twice.
         */
        String ACTIVITIES_JOIN_PHOTOS_JOIN_USERS = ACTIVITIES + " LEFT JOIN " + PHOTOS + 
        		" ON " +  ACTIVITIES + ".photo2_id=" + PHOTOS + ".photo_id" +
    			" LEFT JOIN " + USERS + " ON " +  ACTIVITIES + ".user_id=" + USERS + ".user_id" +
    			" LEFT JOIN " + USERS + " as target_users ON " +  PHOTOS + ".photo_owner_id=target_users." +
                        "user_id";
        
        String GROUPS_USERS = "groups_users";
        /**
         * Membership rows with the member's users row.
         */
        String GROUPS_USERS_JOIN_USERS = GROUPS_USERS +
                " LEFT JOIN " + USERS + " ON " + Tables.USERS + ".user_id=" +
                GROUPS_USERS + "." + GroupsUsers.USER_ID;

        /**
         * One cached row per group, kept unique by group_id with replace on conflict, holding the
         * photos and user_photos strings that triggers build.
         */
        String GROUPS_INFO = "groups_info";
    }

    /**
     * Constraint suffixes appended after a column's type in CREATE TABLE and ALTER TABLE ADD
     * COLUMN. SQLite checks REFERENCES only when foreign-key enforcement is switched on for the
     * connection.
     */
    private interface References {
        String USER_ID = "REFERENCES " + Tables.USERS + "(user_id)";
        String PHOTO_ID = "REFERENCES " + Tables.PHOTOS + "(photo_id)";
        String GROUP_ID = "REFERENCES " + Tables.GROUPS + "(group_id)";
    }

    /**
     * Names given to CREATE TRIGGER. The DROP TRIGGER statements in onUpgrade spell the three
     * groups_info_photos_* names as literals, so a rename here must be repeated there.
     */
    private interface Triggers {
        String GROUPS_INFO_USERS_INSERT = "groups_info_users_photo_insert";
        String GROUPS_INFO_USERS_UPDATE = "groups_info_users_photo_update";
        String GROUPS_INFO_USERS_DELETE = "groups_info_users_photo_delete";

        String GROUPS_INFO_PHOTOS_INSERT = "groups_info_photos_insert";
        String GROUPS_INFO_PHOTOS_UPDATE = "groups_info_photos_update";
        String GROUPS_INFO_PHOTOS_DELETE = "groups_info_photos_delete";

        String PHOTOS_STARS_PHOTOS_DELETE = "photos_stars_photos_delete";
        String PHOTOS_ACTIVITIES_DELETE = "photos_activities_delete";
        String COMMENTS_DELETE_PHOTOS_UPDATE_COUNT = "comments_delete_photos_update_count";
        String COMMENTS_INSERT_PHOTOS_UPDATE_COUNT = "comments_insert_photos_update_count";
        String COMMENTS_UPDATE_PHOTOS_UPDATE_COUNT = "comments_update_photos_update_count";
        String STARS_PHOTOS_DELETE_PHOTOS_UPDATE_COUNT = "stars_photos_delete_photos_update_count";
        String STARS_PHOTOS_INSERT_PHOTOS_UPDATE_COUNT = "stars_photos_insert_photos_update_count";
        String STARS_PHOTOS_UPDATE_PHOTOS_UPDATE_COUNT = "stars_photos_update_photos_update_count";
        String ACTIVITIES_STARS_PHOTOS_INSERT = "activities_stars_photos_insert";
        String PHOTOS_FRAMES_READ_STATUS_UPDATE = "photos_frames_read_status_update";
    }

    /**
     * Columns of groups_info. photos holds up to 30 comma-joined cover entries written by the
     * photo triggers. user_photos holds up to 10 comma-joined avatar URLs written by the
     * membership triggers.
     */
    public interface GroupsInfoColumns {
        public static final String GROUP_ID = "group_id";
        public static final String PHOTOS = "photos";
        public static final String USER_PHOTOS = "user_photos";
    }


    /**
     * Column names of groups_users, shared by the CREATE TABLE statement, the indexes, the
     * membership triggers and the join strings.
     */
    public interface GroupsUsers {
        String USER_ID = "user_id";

        String GROUP_ID = "group_id";

        String ACTIVE = "active";

        String ADMIN = "is_admin";

        String REGISTERED = "registered";
    }
    
    /**
     * Column names of stars_photos. A row with DELETED=1 stays in the table but is left out of
     * photo_star_count by the star triggers.
     */
    public interface StarsPhotos {

        public static final String USER_ID = "user_id";

        public static final String PHOTO_ID = "photo_id";
        
        public static final String UPLOADED = "stars_photos_uploaded";

        public static final String DELETED = "stars_photos_deleted";
        
        public static final String TIMESTAMP = "time_stamp";
    }


    /**
     * Table-qualified column names used in trigger bodies, where photo_id, group_id or user_id can
     * belong to more than one table in scope.
     */
    private interface Qualified {
        String USERS_USER_ID = Tables.USERS + ".user_id";

        String PHOTOS_PHOTO_ID = Tables.PHOTOS + ".photo_id";

        String PHOTOS_GROUP_ID = Tables.PHOTOS + ".group_id";
        String PHOTOS_GIF_ID = Tables.PHOTOS + ".photo_gif_id";

        String COMMENTS_PHOTO_ID = Tables.COMMENTS + ".photo_id";

        String STARS_PHOTOS_PHOTO_ID = Tables.STARS_PHOTOS + "." + StarsPhotos.PHOTO_ID;

        String ACTIVITIES_PHOTO_ID = Tables.ACTIVITIES + ".photo2_id";
    }

    /**
     * Index names for CREATE INDEX in onCreate. Several are also created by onUpgrade steps for
     * databases that were built before those indexes existed.
     */
    private interface Indexes {
        String PHOTOS_DELETED_INDEX = "photos_deleted_index";

        String PHOTOS_DATE_TAKEN_INDEX = "photos_date_taken_index";

        String PHOTOS_DATE_TAKEN_AND_PHOTO_ID_INDEX = "photos_date_taken_and_photo_id_index";

        String PHOTOS_OWNER_INDEX = "photos_owner_id_index";

        String PHOTOS_READ_STATUS_INDEX = "photos_read_status_index";

        String PHOTOS_PHOTO_ID_INDEX = "photos_photo_id_index";
        String PHOTOS_PHOTO_GIF_INDEX = "photos_photo_gif_index";
        String PHOTOS_PHOTO_TYPE_INDEX = "photos_photo_type_index";
        String PHOTOS_GROUP_ID_INDEX = "photos_group_id_index";

        String STARS_PHOTOS_DELETED_INDEX = "stars_photos_deleted_index";
        String STARS_PHOTOS_PHOTO_ID_INDEX = "stars_photos_photo_id_index";

        String COMMENTS_DELETED_INDEX = "comments_deleted_index";
        String COMMENTS_PHOTO_ID_INDEX = "comments_photo_id_index";

        String USERS_USER_ID_INDEX = "users_user_id_index";

        String ACTIVITIES_GROUP_ID_INDEX = "activities_group_id_index";
        String ACTIVITIES_CREATED_AT_INDEX = "activities_created_at_index";
        String ACTIVITIES_PHOTO_ID_INDEX = "activities_photo_id_index";


        String GROUPS_GROUP_ID_INDEX = "groups_group_id_index";
        String GROUPS_GROUP_TYPE_INDEX = "groups_group_type_index";
        String GROUPS_USERS_ACTIVE_INDEX = "groups_users_active_index";
        String GROUPS_USERS_GROUP_ID_INDEX = "groups_users_group_id_index";
        String GROUPS_USERS_USER_ID_INDEX = "groups_users_user_id_index";

        String GROUPS_INFO_GROUP_ID_INDEX = "groups_info_group_id_index";
    }

    /**
     * Only stores the context. SQLiteOpenHelper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
     * runs. The stored context serves the preference writes and service starts inside those
     * callbacks.
     */
    public PritaTixDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Called by SQLiteOpenHelper when pritatix.db has no schema yet. Builds the full version-20
     * schema in one pass: tables first, then indexes, then triggers, because each trigger body
     * names tables and columns that must already exist. The groups_info photo triggers from
     * createPhotoChangeTriggers are not created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (BuildConfig.DEBUG) Log.d(TAG, "onCreate");

        // Opens "UNIQUE ("; the conflict action comes from whichever closing constant follows the
        // column list.
        final String UNIQUE = "UNIQUE (";
        // On a clash in the listed columns, REPLACE deletes the existing row and inserts the new
        // one. Writing a row again with the same key therefore overwrites it instead of failing.
        final String ON_CONFLICT_REPLACE = ") ON CONFLICT REPLACE";
        // IGNORE keeps the existing row and silently drops the new insert.
        final String ON_CONFLICT_IGNORE = ") ON CONFLICT IGNORE";

        // An activity is identified by (activity_type, photo2_id, user_id, object_id); a second
        // insert with the same four values replaces the first. SQLite treats NULLs as distinct in
        // UNIQUE, so rows with any of these four values NULL never clash with each other.
        db.execSQL("CREATE TABLE " + Tables.ACTIVITIES + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + "activity_id INTEGER,"
                 + "group_id TEXT " + References.GROUP_ID + ","
                 + "user_id INTEGER " + References.USER_ID + ","
                 + "activity_type TEXT,"
                 + "photo2_id TEXT " + References.PHOTO_ID + ","
                 + "photo_id TEXT,"
                 + "object_id TEXT,"
                 + "activity_data TEXT,"
                 + "activity_created_at INTEGER,"
                 + UNIQUE
                 + "activity_type,"
                 + "photo2_id,"
                 + "user_id,"
                 + "object_id"
                 + ON_CONFLICT_REPLACE
                 + ")");

        // Two separate unique constraints: a row that matches an existing comment_id or an
        // existing comment_uuid replaces that comment. A comment stored with a uuid and a NULL
        // comment_id can only clash through its uuid, so a later insert carrying the same uuid
        // plus a comment_id replaces it.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "comment_id INTEGER,"
                + "comment_uuid TEXT,"
                + "photo_id TEXT " + References.PHOTO_ID + ","
                + "comment_message TEXT,"
                + "user_id INTEGER,"
                + "comment_created_at INTEGER,"
                + "comment_uploaded INTEGER DEFAULT 1,"
                + "comment_deleted INTEGER DEFAULT 0,"
                + UNIQUE
                + "comment_id"
                + ON_CONFLICT_REPLACE + ","
                + UNIQUE
                + "comment_uuid"
                + ON_CONFLICT_REPLACE
                + ")");

        // Groups
        db.execSQL("CREATE TABLE " + Tables.GROUPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "group_id INTEGER,"
                + "group_name TEXT,"
                + "group_owner_id TEXT " + References.USER_ID + ","
                + "group_type TEXT,"
                + "group_event_count INTEGER,"
                + "group_created_at INTEGER,"
                + "group_updated_at INTEGER,"
                + UNIQUE
                + "group_id"
                + ON_CONFLICT_REPLACE
                + ")");

        // The photo_id string is the key, so inserting a known photo_id replaces the whole row.
        // Columns the insert does not supply return to their defaults, for example photo_faces to
        // -1 and photo_comment_count to 0. The two counts are recomputed only when a comment or
        // star for that photo next changes.
        db.execSQL("CREATE TABLE " + Tables.PHOTOS + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + "updated INTEGER NOT NULL,"
                 + "photo_id TEXT,"
                 + "photo_owner_id TEXT " + References.USER_ID + ","
                 + "photo_thumbnail_url TEXT,"
                 + "photo_cover_url TEXT,"
                 + "photo_large_url TEXT,"
                 + "group_id INTEGER " + References.GROUP_ID + ","
                 + "photo_updated_at INTEGER,"
                 + "photo_created_at INTEGER,"
                 + "photo_date_taken INTEGER,"
                 + "photo_file_path TEXT,"
                 + "photo_location TEXT,"
                 + "photo_latitude REAL,"
                 + "photo_longitude REAL,"
                 + "photo_uploaded INTEGER NOT NULL DEFAULT 0,"
                 + "photo_deleted INTEGER NOT NULL DEFAULT 0,"
                 + "photo_width INTEGER NOT NULL DEFAULT 0,"
                 + "photo_height INTEGER NOT NULL DEFAULT 0,"
                 + "photo_is_selfie INTEGER NOT NULL DEFAULT 0,"
                 + "photo_date TEXT,"
                 + "photo_type TEXT,"
                 + "photo_uuid TEXT,"
                 + "photo_description TEXT,"
                 + "photo_read_status INTEGER NOT NULL DEFAULT 0,"
                 + "photo_frames_read_status INTEGER NOT NULL DEFAULT 0,"
                 + "photo_orientation INTEGER NOT NULL DEFAULT 0,"
                 + "photo_comment_count INTEGER NOT NULL DEFAULT 0,"
                 + "photo_star_count INTEGER NOT NULL DEFAULT 0,"
                 + "photo_pending_count INTEGER NOT NULL DEFAULT 0,"
                 + "photo_gif_id TEXT,"
                 + "photo_faces INTEGER NOT NULL DEFAULT -1,"
                 + "photo_self_starred INTEGER NOT NULL DEFAULT 0,"
                 + "photo_is_flash_light INTEGER NOT NULL DEFAULT 0,"

                 // Uniqueness constraint is also indexed
                 + UNIQUE
                 + "photo_id"
                 + ON_CONFLICT_REPLACE
                 + ")");

        // Unlike the other tables, user_id uses IGNORE. Inserting a user whose user_id is already
        // stored leaves the old row untouched, so changing a user's fields needs an UPDATE rather
        // than an insert.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "user_id INTEGER,"
                + "user_name TEXT,"
                + "user_email TEXT,"
                + "user_avatar_url TEXT,"
                + "user_contact_name TEXT,"
                + "user_regiser INTEGER NOT NULL DEFAULT 1,"
                + "user_phone TEXT,"
                + "user_updated_at INTEGER,"

                // NOTE: this is also indexed
                + UNIQUE
                + "user_id"
                + ON_CONFLICT_IGNORE
                + ")");

        // One star per (user_id, photo_id). Re-inserting the pair replaces the row, so an insert
        // with DELETED=0 over a soft-deleted star makes it count again.
        db.execSQL("CREATE TABLE " + Tables.STARS_PHOTOS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + StarsPhotos.USER_ID + " TEXT " + References.USER_ID + ","
                + StarsPhotos.PHOTO_ID + " TEXT " + References.PHOTO_ID + ","
                + StarsPhotos.UPLOADED + " INTEGER NOT NULL DEFAULT 1,"
                + StarsPhotos.DELETED + " INTEGER NOT NULL DEFAULT 0,"
                + StarsPhotos.TIMESTAMP + " LONG NOT NULL DEFAULT 0,"

                + UNIQUE
                + StarsPhotos.USER_ID + ","
                + StarsPhotos.PHOTO_ID
                + ON_CONFLICT_REPLACE
                + ")");

        // Membership is keyed by (user_id, group_id), and inserting an existing pair replaces it.
        // ACTIVE defaults to 0, so a member enters the groups_info avatar list only after active
        // is set to 1.
        db.execSQL("CREATE TABLE " + Tables.GROUPS_USERS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GroupsUsers.USER_ID + " TEXT " + References.USER_ID + ","
                + GroupsUsers.GROUP_ID + " TEXT " + References.GROUP_ID + ","
                + GroupsUsers.ACTIVE + " INTEGER NOT NULL DEFAULT 0,"
                + GroupsUsers.ADMIN + " INTEGER NOT NULL DEFAULT 0,"
                + GroupsUsers.REGISTERED + " INTEGER NOT NULL DEFAULT 1,"
                // Uniqueness constraints are also indexes
                + UNIQUE + GroupsUsers.USER_ID + ","
                + GroupsUsers.GROUP_ID + ON_CONFLICT_REPLACE
                + ")");

        // The photo and membership triggers only ever INSERT into this table. The replace on
        // group_id makes each such insert overwrite the group's single row rather than add
        // another.
        db.execSQL("CREATE TABLE " + Tables.GROUPS_INFO + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GroupsInfoColumns.GROUP_ID + " TEXT " + References.GROUP_ID + ","
                + GroupsInfoColumns.PHOTOS + " TEXT,"
                + GroupsInfoColumns.USER_PHOTOS + " TEXT,"
                + UNIQUE + GroupsInfoColumns.GROUP_ID + ON_CONFLICT_REPLACE
                + ")");

        // photo_date_taken is the sort key of the groups_info photo string (ORDER BY
        // photo_date_taken DESC).
        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_DATE_TAKEN_INDEX + " ON " + Tables.PHOTOS
                + "(photo_date_taken)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_READ_STATUS_INDEX + " ON " + Tables.PHOTOS
                + "(photo_read_status)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_DELETED_INDEX + " ON " + Tables.PHOTOS
                + "(photo_deleted)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_PHOTO_ID_INDEX + " ON " + Tables.PHOTOS
                + "(photo_id)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_PHOTO_GIF_INDEX + " ON " + Tables.PHOTOS
                + "(photo_gif_id)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_PHOTO_TYPE_INDEX + " ON " + Tables.PHOTOS
                + "(photo_type)");

        // group_id filters the groups_info photo subquery and the photos_count and events_count
        // subqueries of GROUPS_JOIN_GROUPS_INFO.
        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_GROUP_ID_INDEX + " ON " + Tables.PHOTOS
                + "(group_id)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_OWNER_INDEX + " ON " + Tables.PHOTOS
                + "(photo_owner_id)");

        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_DATE_TAKEN_AND_PHOTO_ID_INDEX + " ON " + Tables.PHOTOS
                + "(photo_date_taken, photo_id)");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_USERS_ACTIVE_INDEX + " ON " +
                Tables.GROUPS_USERS + "(" + GroupsUsers.ACTIVE + ")");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_GROUP_ID_INDEX + " ON " +
                Tables.GROUPS + "(group_id)");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_GROUP_TYPE_INDEX + " ON " +
                Tables.GROUPS + "(group_type)");

        db.execSQL("CREATE INDEX " + Indexes.STARS_PHOTOS_DELETED_INDEX + " ON " +
                Tables.STARS_PHOTOS + "(" + StarsPhotos.DELETED + ")");

        // Serves the star-count triggers, which count stars_photos rows by photo_id on every star
        // change.
        db.execSQL("CREATE INDEX " + Indexes.STARS_PHOTOS_PHOTO_ID_INDEX + " ON " +
                Tables.STARS_PHOTOS + "(" + StarsPhotos.PHOTO_ID + ")");

        db.execSQL("CREATE INDEX " + Indexes.COMMENTS_DELETED_INDEX + " ON " +
                Tables.COMMENTS + "(comment_deleted)");

        // Serves the comment-count triggers, which count comments by photo_id on every comment
        // change.
        db.execSQL("CREATE INDEX " + Indexes.COMMENTS_PHOTO_ID_INDEX + " ON " +
                Tables.COMMENTS + "(photo_id)");

        db.execSQL("CREATE INDEX " + Indexes.USERS_USER_ID_INDEX + " ON " +
                Tables.USERS + "(user_id)");

        db.execSQL("CREATE INDEX " + Indexes.ACTIVITIES_GROUP_ID_INDEX
                + " ON " + Tables.ACTIVITIES + "(group_id)");

        db.execSQL("CREATE INDEX " + Indexes.ACTIVITIES_CREATED_AT_INDEX
                + " ON " + Tables.ACTIVITIES + "(activity_created_at)");

        // photo2_id is the lookup column of the photos_activities_delete trigger and of
        // ACTIVITIES_JOIN_PHOTOS_JOIN_USERS.
        db.execSQL("CREATE INDEX " + Indexes.ACTIVITIES_PHOTO_ID_INDEX
                + " ON " + Tables.ACTIVITIES + "(photo2_id)");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_USERS_GROUP_ID_INDEX
                + " ON " + Tables.GROUPS_USERS + "(" + GroupsUsers.GROUP_ID + ")");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_USERS_USER_ID_INDEX
                + " ON " + Tables.GROUPS_USERS + "(" + GroupsUsers.USER_ID + ")");

        db.execSQL("CREATE INDEX " + Indexes.GROUPS_INFO_GROUP_ID_INDEX
                + " ON " + Tables.GROUPS_INFO + "(" + GroupsInfoColumns.GROUP_ID + ")");

        // Rebuilds the group's groups_info row after a member row is inserted. The photos value is
        // copied from the existing row by a subquery that runs before the insert. user_photos
        // becomes the comma-joined avatar URLs of at most 10 active members, chosen by _id DESC.
        // The replace on group_id then swaps the old row for the new one. Example: active members
        // with _id 1 to 12 contribute the avatars of _id 3 to 12. A member with no users row adds
        // NULL, which GROUP_CONCAT skips.
        db.execSQL("CREATE TRIGGER " + Triggers.GROUPS_INFO_USERS_INSERT + " AFTER INSERT"
                + " ON " + Tables.GROUPS_USERS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.PHOTOS
                + "," + GroupsInfoColumns.USER_PHOTOS
                + ")VALUES("
                + "new." + GroupsUsers.GROUP_ID
                + "," + "(SELECT " + GroupsInfoColumns.PHOTOS + " FROM " + Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=new." + GroupsUsers.GROUP_ID + " )"
                + "," + "(SELECT GROUP_CONCAT(user_avatar_url) FROM "
            	+ "(SELECT " + GroupsUsers.GROUP_ID + "," + GroupsUsers.USER_ID + " FROM " +
            	Tables.GROUPS_USERS + " WHERE " + GroupsUsers.GROUP_ID + "=new." + GroupsUsers.GROUP_ID + " AND "
            	+ GroupsUsers.ACTIVE + "=1"
            	+ " ORDER BY _id DESC LIMIT 10) gu "
            	+ "LEFT JOIN " + Tables.USERS + " ON " + "gu." + GroupsUsers.USER_ID
            	+ "=" + Qualified.USERS_USER_ID + ")"
                + "); END;");

        // The same rebuild after a member row is deleted, keyed by old.group_id. The deleted
        // member is already gone from groups_users when the subquery runs, so it drops out of the
        // list.
        db.execSQL("CREATE TRIGGER " + Triggers.GROUPS_INFO_USERS_DELETE + " AFTER DELETE"
                + " ON " + Tables.GROUPS_USERS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.PHOTOS
                + "," + GroupsInfoColumns.USER_PHOTOS
                + ")VALUES("
                + "old." + GroupsUsers.GROUP_ID
                + "," + "(SELECT " + GroupsInfoColumns.PHOTOS + " FROM " + Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=old." + GroupsUsers.GROUP_ID + " )"
                + "," + "(SELECT GROUP_CONCAT(user_avatar_url) FROM "
                + "(SELECT " + GroupsUsers.GROUP_ID + "," + GroupsUsers.USER_ID + " FROM " +
            	Tables.GROUPS_USERS + " WHERE " + GroupsUsers.GROUP_ID + "=old." + GroupsUsers.GROUP_ID + " AND "
            	+ GroupsUsers.ACTIVE + "=1"
            	+ " ORDER BY _id DESC LIMIT 10) gu "
            	+ "LEFT JOIN " + Tables.USERS + " ON "  + "gu." + GroupsUsers.USER_ID
            	+ "=" + Qualified.USERS_USER_ID + ")"
                + "); END;");

        // The same rebuild after any update of a member row, including a change of active. It uses
        // old.group_id, so if group_id itself changes, only the group the row left is refreshed.
        db.execSQL("CREATE TRIGGER " + Triggers.GROUPS_INFO_USERS_UPDATE + " AFTER UPDATE"
                + " ON " + Tables.GROUPS_USERS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.PHOTOS
                + "," + GroupsInfoColumns.USER_PHOTOS
                + ")VALUES("
                + "old." + GroupsUsers.GROUP_ID
                + "," + "(SELECT " + GroupsInfoColumns.PHOTOS + " FROM " + Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=old." + GroupsUsers.GROUP_ID + " )"
                + "," + "(SELECT GROUP_CONCAT(user_avatar_url) FROM "
                + "(SELECT " + GroupsUsers.GROUP_ID + "," + GroupsUsers.USER_ID + " FROM " +
            	Tables.GROUPS_USERS + " WHERE " + GroupsUsers.GROUP_ID + "=old." + GroupsUsers.GROUP_ID + " AND "
            	+ GroupsUsers.ACTIVE + "=1"
            	+ " ORDER BY _id DESC LIMIT 10) gu "
            	+ "LEFT JOIN " + Tables.USERS + " ON " + "gu." + GroupsUsers.USER_ID
            	+ "=" + Qualified.USERS_USER_ID + ")"
                + "); END;");

        // Deleting a photo removes every activity that points at it through photo2_id.
        db.execSQL("CREATE TRIGGER " + Triggers.PHOTOS_ACTIVITIES_DELETE
                + " AFTER DELETE ON " + Tables.PHOTOS
                + " BEGIN DELETE FROM " + Tables.ACTIVITIES
                + "  WHERE " + Qualified.ACTIVITIES_PHOTO_ID + "=old."
                + "photo_id; END;");

        // Deleting a photo hard-deletes its star rows. Each of those deletes fires the star delete
        // trigger, whose count update finds no photo row left to change.
        db.execSQL("CREATE TRIGGER " + Triggers.PHOTOS_STARS_PHOTOS_DELETE
                + " AFTER DELETE ON " + Tables.PHOTOS
                + " BEGIN DELETE FROM " + Tables.STARS_PHOTOS
                + "  WHERE " + Qualified.STARS_PHOTOS_PHOTO_ID + "=old."
                + "photo_id; END;");

        // Recomputes photo_star_count from scratch, rather than decrementing it, as the number of
        // remaining non-deleted star rows for the photo. Example: rows A and B live and C
        // soft-deleted; deleting A leaves a count of 1.
        db.execSQL("CREATE TRIGGER " + Triggers.STARS_PHOTOS_DELETE_PHOTOS_UPDATE_COUNT
                + " AFTER DELETE ON " + Tables.STARS_PHOTOS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_star_count="
                + "(SELECT COUNT(1) FROM " + Tables.STARS_PHOTOS
                + " WHERE " + Qualified.STARS_PHOTOS_PHOTO_ID + "=old."
                + StarsPhotos.PHOTO_ID + " "
                + " AND " + StarsPhotos.DELETED + "=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=old."
                + StarsPhotos.PHOTO_ID + "; END;");

        // The same recount after a star row is inserted, so a replace on (user_id, photo_id) still
        // ends with the right total.
        db.execSQL("CREATE TRIGGER " + Triggers.STARS_PHOTOS_INSERT_PHOTOS_UPDATE_COUNT
                + " AFTER INSERT ON " + Tables.STARS_PHOTOS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_star_count="
                + "(SELECT COUNT(1) FROM " + Tables.STARS_PHOTOS
                + " WHERE " + Qualified.STARS_PHOTOS_PHOTO_ID + "=new."
                + StarsPhotos.PHOTO_ID + " "
                + " AND " + StarsPhotos.DELETED + "=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=new."
                + StarsPhotos.PHOTO_ID + "; END;");

        // Fires only when DELETED is named in the UPDATE. Soft-deleting or reviving a star changes
        // the count, while an update that only touches other columns, such as TIMESTAMP, does not
        // recount.
        db.execSQL("CREATE TRIGGER " + Triggers.STARS_PHOTOS_UPDATE_PHOTOS_UPDATE_COUNT
                + " AFTER UPDATE OF " + StarsPhotos.DELETED
                + " ON " + Tables.STARS_PHOTOS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_star_count="
                + "(SELECT COUNT(1) FROM " + Tables.STARS_PHOTOS
                + " WHERE " + Qualified.STARS_PHOTOS_PHOTO_ID + "=new."
                + StarsPhotos.PHOTO_ID + " "
                + " AND " + StarsPhotos.DELETED + "=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=new."
                + StarsPhotos.PHOTO_ID + "; END;");

        // Recounts non-deleted comments after a hard delete. Example: a photo with 4 comments, one
        // soft-deleted, goes from 3 to 2 when a live comment is removed.
        db.execSQL("CREATE TRIGGER " + Triggers.COMMENTS_DELETE_PHOTOS_UPDATE_COUNT
                + " AFTER DELETE ON " + Tables.COMMENTS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_comment_count="
                + "(SELECT COUNT(1) FROM " + Tables.COMMENTS
                + " WHERE " + Qualified.COMMENTS_PHOTO_ID + "=old."
                + "photo_id "
                + " AND comment_deleted=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=old."
                + "photo_id; END;");

        // Recount on insert. Inserting a comment that already has comment_deleted=1 leaves the
        // count unchanged.
        db.execSQL("CREATE TRIGGER " + Triggers.COMMENTS_INSERT_PHOTOS_UPDATE_COUNT
                + " AFTER INSERT ON " + Tables.COMMENTS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_comment_count="
                + "(SELECT COUNT(1) FROM " + Tables.COMMENTS
                + " WHERE " + Qualified.COMMENTS_PHOTO_ID + "=new."
                + "photo_id "
                + " AND comment_deleted=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=new."
                + "photo_id; END;");

        // Recounts when comment_deleted is named in an UPDATE. It keys on old.photo_id, so if the
        // same update moves a comment to another photo, only the photo it left is refreshed.
        db.execSQL("CREATE TRIGGER " + Triggers.COMMENTS_UPDATE_PHOTOS_UPDATE_COUNT
                + " AFTER UPDATE OF comment_deleted"
                + " ON " + Tables.COMMENTS
                + " BEGIN UPDATE " + Tables.PHOTOS + " SET "
                + "photo_comment_count="
                + "(SELECT COUNT(1) FROM " + Tables.COMMENTS
                + " WHERE " + Qualified.COMMENTS_PHOTO_ID + "=old."
                + "photo_id "
                + " AND comment_deleted=0) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=old."
                + "photo_id; END;");

        // Shared with the version-7 upgrade step, so new and upgraded databases get the same
        // trigger text.
        createFramesReadStatusChangeTrigger(db);

        // A fresh database needs none of the data migrations
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.pritatix.has_migrate_v4", true).commit();

        // These are the same keys that the version-6 and version-16 upgrade steps set to false
        // when they start the migration services. commit() writes them synchronously before
        // onCreate returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.pritatix.has_migrate_activity_photo_id", true).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.pritatix.has_migrate_group_photo_self_starred", true).commit();

    }

    /**
     * Creates three triggers that rebuild groups_info.photos whenever a photos row is inserted,
     * updated or deleted. IF NOT EXISTS makes a repeat call a no-op. Only the version-10 upgrade
     * step calls this, onCreate does not, and the version-13 step drops all three triggers again.
     */
    private void createPhotoChangeTriggers(SQLiteDatabase db) {
        // photos becomes comma-joined entries of the form cover;width;height;large for the group's
        // 30 most recent non-deleted, non-frame photos. user_photos is copied from the existing
        // row. If any of the four parts is NULL, the || chain yields NULL and GROUP_CONCAT skips
        // that photo. Example: a 640 by 480 photo adds "cover;640;480;large" with its two URLs in
        // place.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.GROUPS_INFO_PHOTOS_INSERT + " AFTER INSERT"
                + " ON " + Tables.PHOTOS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.USER_PHOTOS
                + "," + GroupsInfoColumns.PHOTOS
                + ")VALUES("
                + "new.group_id"
                + "," + "(SELECT " + GroupsInfoColumns.USER_PHOTOS + " FROM " +
                Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=new.group_id )"
                + "," + "(SELECT GROUP_CONCAT(photo_cover_url) FROM (" +
                "SELECT photo_cover_url"
                + "||';'||photo_width"
                + "||';'||photo_height"
                + "||';'||photo_large_url"
                + " AS photo_cover_url FROM " +
                Tables.PHOTOS + " WHERE group_id=new."
                + "group_id AND photo_deleted=0 AND "
                + "photo_gif_id IS NULL "
                + " ORDER BY photo_date_taken DESC LIMIT 30)))"
                + "; END;");
        // Runs after every photos update, whatever column changed, and keys on new.group_id.
        // Moving a photo to another group therefore refreshes only the destination group.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.GROUPS_INFO_PHOTOS_UPDATE + " AFTER UPDATE"
                + " ON " + Tables.PHOTOS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.USER_PHOTOS
                + "," + GroupsInfoColumns.PHOTOS
                + ")VALUES("
                + "new.group_id"
                + "," + "(SELECT " + GroupsInfoColumns.USER_PHOTOS + " FROM " +
                Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=new.group_id )"
                + "," + "(SELECT GROUP_CONCAT(photo_cover_url) FROM (" +
                "SELECT photo_cover_url"
                + "||';'||photo_width"
                + "||';'||photo_height"
                + "||';'||photo_large_url"
                + " AS photo_cover_url FROM " +
                Tables.PHOTOS + " WHERE group_id=new."
                + "group_id AND photo_deleted=0 AND "
                + "photo_gif_id IS NULL "
                + " ORDER BY photo_date_taken DESC LIMIT 30)))"
                + "; END;");
        // The delete variant is keyed by old.group_id, and the removed photo is already absent
        // when the subquery runs.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.GROUPS_INFO_PHOTOS_DELETE + " AFTER DELETE"
                + " ON " + Tables.PHOTOS + " BEGIN INSERT INTO " + Tables.GROUPS_INFO
                + " (" + GroupsInfoColumns.GROUP_ID
                + "," + GroupsInfoColumns.USER_PHOTOS
                + "," + GroupsInfoColumns.PHOTOS
                + ")VALUES("
                + "old.group_id"
                + "," + "(SELECT " + GroupsInfoColumns.USER_PHOTOS + " FROM " +
                Tables.GROUPS_INFO + " WHERE "
                + GroupsInfoColumns.GROUP_ID + "=old.group_id )"
                + "," + "(SELECT GROUP_CONCAT(photo_cover_url) FROM (" +
                "SELECT photo_cover_url"
                + "||';'||photo_width"
                + "||';'||photo_height"
                + "||';'||photo_large_url"
                + " AS photo_cover_url FROM " +
                Tables.PHOTOS + " WHERE group_id=old."
                + "group_id AND photo_deleted=0 AND "
                + "photo_gif_id IS NULL "
                + " ORDER BY photo_date_taken DESC LIMIT 30)))"
                + "; END;");
    }

    /**
     * Keeps a GIF parent photo's photo_frames_read_status equal to the sum of photo_read_status
     * over its non-deleted frames. Frames are the rows whose photo_gif_id holds the parent's
     * photo_id.
     */
    private void createFramesReadStatusChangeTrigger(SQLiteDatabase db) {
        // Fires when photo_read_status is named in an UPDATE. The inner update writes only
        // photo_frames_read_status, so it does not fire this trigger again. TOTAL returns 0.0
        // rather than NULL when no frame qualifies. For a row without photo_gif_id, the WHERE
        // photo_id=NULL matches nothing. Example: frames with read status 1, 0 and 1 give the
        // parent 2.0.
        db.execSQL("CREATE TRIGGER " + Triggers.PHOTOS_FRAMES_READ_STATUS_UPDATE + " AFTER UPDATE OF "
                + "photo_read_status ON " +  Tables.PHOTOS + " BEGIN UPDATE "
                + Tables.PHOTOS + " SET photo_frames_read_status=(SELECT TOTAL("
                + "photo_read_status) FROM " +  Tables.PHOTOS + " WHERE "
                + Qualified.PHOTOS_GIF_ID + "=old.photo_gif_id "
                + " AND photo_deleted=0 AND old.photo_gif_id IS NOT NULL) WHERE "
                + Qualified.PHOTOS_PHOTO_ID + "=old.photo_gif_id; END;");
    }

    /**
     * Called by SQLiteOpenHelper when the stored version is below DATABASE_VERSION. Sync for the
     * account is cancelled, the schema steps run, and then a manual sync is requested through
     * EventSyncHelper. With no account, both sync calls are skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (BuildConfig.DEBUG) Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        final Account account = PritaTix.get(context).getAccount();

        if (account != null) {
            LogUtils.LOGI(TAG, "Cancelling any pending syncs for for account");
            // Cancels pending syncs for the "com.pritatix" authority before any schema step runs.
            ContentResolver.cancelSync(account, "com.pritatix");
        }

                // No case ends with break, so control enters at the stored version and falls
                // through every later case; a version-6 database runs steps 6 through 19. The
                // oldVersion assignments only feed the log lines. A stored version with no
                // matching case changes nothing here, though the sync request below still runs.
                switch (oldVersion) {
                    // ALTER TABLE ADD COLUMN cannot add a UNIQUE constraint, so the comment_uuid
                    // uniqueness declared in onCreate exists only in tables that onCreate built.
                    case 1:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("ALTER TABLE " + Tables.COMMENTS
                                + " ADD COLUMN comment_uuid TEXT");

                    case 2:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // SQLite requires a default for a NOT NULL column added by ALTER TABLE,
                        // and existing rows take that default, here 0.
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_pending_count INTEGER NOT NULL DEFAULT 0");
                        oldVersion = 3;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 3:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_description TEXT");
                        oldVersion = 4;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 4:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_uuid TEXT");
                        oldVersion = 5;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 5:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // Adds the frame link column and its index, then drops the three
                        // groups_info photo triggers by their literal names.
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_gif_id TEXT");
                        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_PHOTO_GIF_INDEX + " ON " + Tables.PHOTOS
                                + "(photo_gif_id)");

                        db.execSQL("DROP TRIGGER groups_info_photos_insert");
                        db.execSQL("DROP TRIGGER groups_info_photos_delete");
                        db.execSQL("DROP TRIGGER groups_info_photos_update");
                        oldVersion = 6;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 6:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("CREATE INDEX " + Indexes.ACTIVITIES_GROUP_ID_INDEX
                                + " ON " + Tables.ACTIVITIES + "(group_id)");
                        db.execSQL("CREATE INDEX " + Indexes.ACTIVITIES_CREATED_AT_INDEX
                                + " ON " + Tables.ACTIVITIES + "(activity_created_at)");
                        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_OWNER_INDEX + " ON " + Tables.PHOTOS
                                + "(photo_owner_id)");

                        // Existing activity rows get NULL in photo2_id.
                        db.execSQL("ALTER TABLE " + Tables.ACTIVITIES
                                + " ADD COLUMN photo2_id TEXT " + References.PHOTO_ID);

                        //Flagged for migration;
                        context.startService(new Intent(context, MigrateActivityPhotoIdsService.class));
                        // Starts MigrateActivityPhotoIdsService and marks its preference flag
                        // false, the opposite of what onCreate writes for the same key.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.pritatix.has_migrate_activity_photo_id", false).commit();
                        oldVersion = 7;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 7:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // The column is added before createFramesReadStatusChangeTrigger because
                        // the trigger body writes it. Existing rows hold 0 until one of their
                        // frames' read status next changes.
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_frames_read_status INTEGER NOT NULL DEFAULT 0");
                        createFramesReadStatusChangeTrigger(db);
                        oldVersion = 8;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 8:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // The same four indexes that onCreate builds for photos.group_id,
                        // groups_users and groups_info.
                        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_GROUP_ID_INDEX + " ON " + Tables.PHOTOS
                                + "(group_id)");
                        db.execSQL("CREATE INDEX " + Indexes.GROUPS_USERS_GROUP_ID_INDEX
                                + " ON " + Tables.GROUPS_USERS + "(" + GroupsUsers.GROUP_ID + ")");
                        db.execSQL("CREATE INDEX " + Indexes.GROUPS_USERS_USER_ID_INDEX
                                + " ON " + Tables.GROUPS_USERS + "(" + GroupsUsers.USER_ID + ")");
                        db.execSQL("CREATE INDEX " + Indexes.GROUPS_INFO_GROUP_ID_INDEX
                                + " ON " + Tables.GROUPS_INFO + "(" + GroupsInfoColumns.GROUP_ID + ")");
                        oldVersion = 9;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 9:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // Existing groups get NULL group_type, and existing photos get
                        // photo_is_selfie 0.
                        db.execSQL("ALTER TABLE " + Tables.GROUPS
                                + " ADD COLUMN group_type TEXT");

                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_is_selfie INTEGER NOT NULL DEFAULT 0");
                        oldVersion = 10;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 10:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        // Re-creates the groups_info photo triggers that step 5 dropped.
                        createPhotoChangeTriggers(db);
                        oldVersion = 11;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 11:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("CREATE INDEX " + Indexes.GROUPS_GROUP_TYPE_INDEX + " ON " + Tables.GROUPS
                                + "(group_type)");
                        oldVersion = 12;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 12:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        db.execSQL("CREATE INDEX " + Indexes.STARS_PHOTOS_PHOTO_ID_INDEX + " ON " + Tables.STARS_PHOTOS
                                + "(" + StarsPhotos.PHOTO_ID + ")");
                        db.execSQL("CREATE INDEX " + Indexes.COMMENTS_PHOTO_ID_INDEX + " ON " + Tables.COMMENTS
                                + "(photo_id)");
                        // IF NOT EXISTS makes this step a no-op for a database that already has
                        // the activities photo2_id index.
                        db.execSQL("CREATE INDEX IF NOT EXISTS " + Indexes.ACTIVITIES_PHOTO_ID_INDEX
                                + " ON " + Tables.ACTIVITIES + "(photo2_id)");
                        oldVersion = 13;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 13:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);

                        // Drops again the triggers step 10 created. After this step, photo changes
                        // no longer rewrite groups_info.photos on upgraded databases, the same as
                        // on databases built by onCreate, which never creates these triggers.
                        db.execSQL("DROP TRIGGER groups_info_photos_insert");
                        db.execSQL("DROP TRIGGER groups_info_photos_update");
                        db.execSQL("DROP TRIGGER groups_info_photos_delete");
                        oldVersion = 14;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 14:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);

                        // LONG is not a native SQLite type name, so the column gets integer
                        // affinity; existing star rows get 0.
                        db.execSQL("ALTER TABLE " + Tables.STARS_PHOTOS
                                + " ADD COLUMN " + StarsPhotos.TIMESTAMP + " LONG NOT NULL DEFAULT 0");
                        oldVersion = 15;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 15:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);

                        // The default here is -1 rather than 0, so existing photos read -1 for
                        // photo_faces, the same as new rows inserted without a value.
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_faces INTEGER NOT NULL DEFAULT -1");
                        oldVersion = 16;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 16:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);

                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_self_starred INTEGER NOT NULL DEFAULT 0");
                        //Flagged for migration;
                        context.startService(new Intent(context, MigrateGroupPhotoSelfStarredService.class));
                        // Like step 6: starts MigrateGroupPhotoSelfStarredService and marks its
                        // flag false, while existing photos hold photo_self_starred 0.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.pritatix.has_migrate_group_photo_self_starred", false).commit();
                        oldVersion = 17;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);

                    case 17:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        
                        db.execSQL("ALTER TABLE " + Tables.PHOTOS
                                + " ADD COLUMN photo_is_flash_light INTEGER NOT NULL DEFAULT 0");
                        oldVersion = 18;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);
                        
                    case 18:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);
                        
                        // The same photo_type index that onCreate builds.
                        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_PHOTO_TYPE_INDEX + " ON " + Tables.PHOTOS
                                + "(photo_type)");
                        oldVersion = 19;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);
                        
                    case 19:
                        LogUtils.LOGI(TAG, "Performing migration for DB version " + oldVersion);

                        // The same composite index that onCreate builds.
                        db.execSQL("CREATE INDEX " + Indexes.PHOTOS_DATE_TAKEN_AND_PHOTO_ID_INDEX + " ON " + Tables.PHOTOS
                                + "(photo_date_taken, photo_id)");
                        // The last step, so every upgrade that enters the switch ends here at
                        // DATABASE_VERSION.
                        oldVersion = 20;
                        LogUtils.LOGI(TAG, "DB at version " + oldVersion);
                        
                }

        // Any migrations after this point require a sync.
        if (account != null) {
            LogUtils.LOGI(TAG, "DB upgrade complete. Requesting resync.");
            // Runs after the switch whenever an account exists, even if no case matched.
            EventSyncHelper.requestManualSync(account);
        }
    }

    /**
     * Static, so it can be called without a helper instance. Once the file is gone, the next
     * helper open finds no database and runs onCreate, which also marks both migration flags done.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
