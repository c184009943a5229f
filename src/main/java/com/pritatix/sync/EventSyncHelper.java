package com.pritatix.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.event.AppSyncedEvent;
import com.pritatix.event.CompleteSyncEvent;
import com.pritatix.event.NoInternetConnectionEvent;
import com.pritatix.event.StartSyncEvent;
import com.pritatix.event.UpdateProgressEvent;
import com.pritatix.model.event.AddCommentEvent;
import com.pritatix.model.event.AddPhotoEvent;
import com.pritatix.model.event.DeleteCommentEvent;
import com.pritatix.model.event.DeletePhotoEvent;
import com.pritatix.model.event.Event;
import com.pritatix.model.event.StarPhotoEvent;
import com.pritatix.model.event.UnstarPhotoEvent;
import com.pritatix.model.networkResult.AddCommentResult;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.model.networkResult.DeleteCommentResult;
import com.pritatix.model.networkResult.EventLogResult;
import com.pritatix.network.PritaTixService;
import com.pritatix.network.RestAdapterFactory;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.LogUtils;
import com.pritatix.utils.UploadImageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Tool to trigger a sync. Uploads pending local changes, then fetches the event log and stores the data in the App
 * Database.
 */
public class EventSyncHelper {
    private static final String TAG = "EventSyncHelper";
    private Context mContext;

    public EventSyncHelper(Context context) {
        mContext = context;
    }

    /**
     * Manually trigger a sync, to be called by the UI. This method should not do any of the work, just prep everything
     * and let the Android System handle the sync (using our custom SyncAdapter).
     * @param account The account this device is using to sync.
     */
    public static void requestManualSync(Account account) {
        if (account != null) {
            Bundle extras = new Bundle();
            // Force the sync to start immediately. This is one-shot and does not replace any previous schedule.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true); //Force and thus immediate sync
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true); // prioritize the sync (unfair usage of system resources)
            ContentResolver.requestSync(account, "com.pritatix", extras);
        }
    }

    /**
     * Upload any pending changes (images, comments and stars), then fetch the event log page by page and apply every
     * event to the local database. Star and unstar events of the current user for photos whose star state was just
     * uploaded are skipped.
     */
    public void performSync(Account account) throws IOException {
        // The name matches the app's default preferences file. MODE_MULTI_PROCESS makes Android
        // reload the file if another process has changed it.
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName()
                + "_preferences", Context.MODE_MULTI_PROCESS);
        ContentResolver cr = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Sets hold each photo or group id once, so every page builds at most one description
        // update per photo and one info insert per group.
        Set<String> pendingUpdateDescriptionPhotoIds = new LinkedHashSet<String>();
        Set<String> pendingUpdateInfoGroupIds = new LinkedHashSet<String>();
        Set<String> updatedStarPhotoIds = new LinkedHashSet<String>();
        // -1 means "not fetched yet". The total is taken only from the first page, so progress is
        // measured against the count known when the sync started.
        long totalEvents = -1, currentEvents = 0;
        long lastUpdate;
        // When offline, nothing is uploaded, nothing is fetched and no event is posted.
        if (isOnline()) {
            try {
                PritaTixService pritaTixService = buildPritaTixService();

                // Upload pending changes
                uploadImage();
                // The image upload above only starts a service. The comment and star uploads
                // finish before the event log is read, so the star ids can filter the log.
                uploadComment(pritaTixService);
                List<String> starPhotoIds = uploadStarPhoto(pritaTixService);
                // remember the photos whose star state was just uploaded, so the user's own star/unstar events
                // for them are not applied again below
                updatedStarPhotoIds.addAll(starPhotoIds);

                // Ask for the latest events, until the last page has been processed
                boolean synced;
                // The timestamp is re-read on every pass. Each page therefore starts where the
                // previous saved page ended.
                do {
                    lastUpdate = preferences.getLong("last_event_timestamp", 0);
                    LogUtils.LOGI(TAG, "Performing sync with lastEventTimestamp:" + lastUpdate);
                    // The second argument stays true until a sync has fully completed once.
                    EventLogResult eventLogResult = pritaTixService.eventLog(lastUpdate, !AppUtils.isSynced(mContext));
                    if (totalEvents < 0) {
                        totalEvents = eventLogResult.getTotalCount();
                    }
                    Event.List events = eventLogResult.getEvents();
                    // An empty page ends the sync even if it is not flagged as the last page. This
                    // path does not request a contact sync.
                    if (emptyEvent(events)) {
                        //Everything's synced
                        PritaTix.getEventBus().post(new CompleteSyncEvent());
                        // Update timestamp if there's no more data
                        preferences.edit().putLong("last_event_timestamp", eventLogResult.getLastUpdate())
                                .apply();

                        if (!AppUtils.isSynced(mContext)) {
                            AppUtils.setSynced(mContext, true);
                            PritaTix.getEventBus().post(new AppSyncedEvent());
                        }

                        // A failed result is still treated as the end of the sync. The timestamp
                        // has already been saved above.
                        if (!eventLogResult.isSuccess()) {
                            postInternetConnectionError();
                        }

                        return;
                    }
                    PritaTix.getEventBus().post(new StartSyncEvent());
                    // Description and group updates are computed per page, so the sets start empty
                    // for each page.
                    pendingUpdateDescriptionPhotoIds.clear();
                    pendingUpdateInfoGroupIds.clear();
                    for (Event event : events) {
                        // An event is skipped only when the photo was just uploaded and the event
                        // comes from this user. Another user's star or unstar on the same photo is
                        // still applied.
                        if (event.getAction() == Event.Type.STAR_PHOTO) {
                            StarPhotoEvent starPhotoEvent = (StarPhotoEvent) event;
                            if ((updatedStarPhotoIds.contains(starPhotoEvent.getPhotoId())
                                    && AppUtils.getUserId(mContext) == starPhotoEvent.getUserId())) {
                                // for the 'star' event initiated by self, skip the processed star photo id
                            } else {
                                event.process(mContext, batch);
                            }
                        } else if (event.getAction() == Event.Type.UNSTAR_PHOTO) {
                            UnstarPhotoEvent unstarPhotoEvent = (UnstarPhotoEvent) event;
                            if ((updatedStarPhotoIds.contains(unstarPhotoEvent.getPhotoId())
                                    && AppUtils.getUserId(mContext) == unstarPhotoEvent.getUserId())) {
                                // for the 'unstar' event initiated by self, skip the processed star photo id
                            } else {
                                event.process(mContext, batch);
                            }
                        } else {
                            event.process(mContext, batch);
                        }

                        // Affected photos and groups are recorded even for skipped star events.
                        // process() only appends to the batch; nothing is written until
                        // applyBatch.
                        if (event.getAction() == Event.Type.ADD_COMMENT) {
                            AddCommentEvent addCommentEvent = (AddCommentEvent) event;
                            pendingUpdateDescriptionPhotoIds.add(addCommentEvent.getPhotoId());
                        } else if (event.getAction() == Event.Type.DELETE_COMMENT) {
                            DeleteCommentEvent deleteCommentEvent = (DeleteCommentEvent) event;
                            pendingUpdateDescriptionPhotoIds.add(deleteCommentEvent.getPhotoId());
                        } else if (event.getAction() == Event.Type.ADD_PHOTO) {
                            AddPhotoEvent addPhotoEvent = (AddPhotoEvent) event;
                            pendingUpdateInfoGroupIds.add(String.valueOf(addPhotoEvent.getGroupId()));
                        } else if (event.getAction() == Event.Type.DELETE_PHOTO) {
                            DeletePhotoEvent deletePhotoEvent = (DeletePhotoEvent) event;
                            pendingUpdateInfoGroupIds.add(String.valueOf(deletePhotoEvent.getGroupId()));
                        }
                    }
                    // Apply pending batch changes
                    mContext.getContentResolver().applyBatch("com.pritatix", batch);
                    // The batch is reused by three steps. It must be emptied between applyBatch
                    // calls, or the same operations would run again.
                    batch.clear();

                    // Apply updates to description, according to comments
                    for (String photoId : pendingUpdateDescriptionPhotoIds) {
                        // The description is read from the database, so this must come after the
                        // event batch above has been applied.
                        batch.add(buildUpdateDescriptionOperation(cr, photoId));
                    }
                    mContext.getContentResolver().applyBatch("com.pritatix", batch);
                    batch.clear();

                    // Apply updates to group info
                    for (String groupId : pendingUpdateInfoGroupIds) {
                        batch.add(buildUpdateGroupInfoOperation(groupId));
                    }
                    // The timestamp is saved only after all three batches succeed. If any step
                    // throws, it is skipped and the same page is fetched again on the next sync.
                    mContext.getContentResolver().applyBatch("com.pritatix", batch);
                    // Update timestamp for next round
                    preferences.edit().putLong("last_event_timestamp", eventLogResult.getLastUpdate())
                            .apply();
                    batch.clear();

                    // Throw progress
                    currentEvents += events.size();
                    // The long division is done before the int cast, e.g. 100 of 250 events gives
                    // 10000 / 250 = 40.
                    fireUpdateProgress(currentEvents, totalEvents);

                    // The loop ends on the server's last-page flag, not on the number of events
                    // received.
                    synced = eventLogResult.isLastPage();
                } while (!synced);
                PritaTix.getEventBus().post(new CompleteSyncEvent());

                // This runs only after the first full sync. Setting the flag makes later eventLog
                // calls pass false.
                if (!AppUtils.isSynced(mContext)) {
                    //Start a manual contact sync after full sync
                    ContactSyncHelper.requestManualSync(account);
                    AppUtils.setSynced(mContext, true);
                    PritaTix.getEventBus().post(new AppSyncedEvent());
                }
            } catch (RemoteException e) {
                // The sync is broken, abort.
                postInternetConnectionError();
                // Every failure, database errors included, is reported as a connection problem.
                // Nothing is rethrown to the caller.
                LogUtils.LOGE(TAG, "Error syncing data", e);
            } catch (OperationApplicationException e) {
                // The sync is broken, abort.
                postInternetConnectionError();
                LogUtils.LOGE(TAG, "Error syncing data", e);
            } catch (RetrofitError e) {
                // Error fetching the data, so this is off
                postInternetConnectionError();
                LogUtils.LOGE(TAG, "Error syncing data", e);
            } catch (Exception e) {
                // Error fetching the data, so this is off
                postInternetConnectionError();
                LogUtils.LOGE(TAG, "Error syncing data", e);
            }
        }
    }

    private boolean emptyEvent(Event.List events) {
        return events == null || events.isEmpty();
    }

    /**
     * Delegate the upload to the service.
     */
    private void uploadImage() {
        // startService returns at once, so image uploads run alongside the rest of the sync.
        Intent intent = new Intent(mContext, UploadImageService.class);
        mContext.startService(intent);
    }

    /**
     * Upload all the starred photos that have not been uploaded yet, and also the photos that have been unstarred. If
     * the server rejects a change for an unknown reason, the local star state is reverted. Any error is swallowed.
     *
     * @param pritaTixService Service that will connect to the server.
     * @return Ids of the photos whose star state was sent to the server.
     */
    private List<String> uploadStarPhoto(PritaTixService pritaTixService) throws RemoteException,
            OperationApplicationException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Cursor cursor = null;
        List<String> starPhotoIds = new ArrayList<String>();
        try {
            // Pending rows are stars not yet uploaded, or stars marked deleted locally (pending
            // unstars).
            cursor = mContext.getContentResolver().query(PritatixContract.Photos.STAR_CONTENT_URI,
                    new String[]{
                            "photo_id",
                            "user_id",
                            "stars_photos_deleted",
                            "stars_photos_uploaded",
                            "group_id",
                            "photo_uuid"
                    },
                    "stars_photos_uploaded=0 OR stars_photos_deleted=1", null, null);
            while (cursor.moveToNext()) {
                String photoId = cursor.getString(0);
                String userId = cursor.getString(1);
                boolean deleted = cursor.getInt(2) == 1;
                boolean uploaded = cursor.getInt(3) == 1;
                String groupId = cursor.getString(4);
                String photoUuid = cursor.getString(5);
                // Rows with a photo_uuid are left untouched and stay pending for a later sync.
                if (photoUuid != null) {
                    continue;
                }
                // The id is collected before the server call, so it is returned even if the call
                // fails and the star is reverted.
                starPhotoIds.add(photoId);
                // Rows that are marked deleted, or whose photo id contains '-', take the unstar
                // call below.
                if (!deleted && !photoId.contains("-")) {
                    ApiResult result = pritaTixService.starPhoto(photoId, groupId);
                    if (result.isSuccess()) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(PritatixContract.Photos.buildStarUri(photoId, userId));
                        builder.withValue("stars_photos_uploaded", true);
                        // The row is marked uploaded only if it was not unstarred locally before
                        // the batch runs.
                        builder.withSelection("stars_photos_deleted=?", new String[]{
                                String.valueOf(0)
                        });
                        batch.add(builder.build());
                    } else {
                        // A message code equal to this resource means the server already has the
                        // star, so the row is marked uploaded.
                        if (mContext.getResources().getString(R.string.star_photo_error_msg_code)
                                .equals(result.getMessageCode())) {
                            // already starred.
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newUpdate(PritatixContract.Photos.buildStarUri(photoId, userId));
                            builder.withValue("stars_photos_uploaded", true);
                            builder.withSelection("user_id=?",
                                    new String[]{
                                            userId
                                    });
                            batch.add(builder.build());
                        } else {
                            // otherwise unknown problems, remove from local db
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newDelete(PritatixContract.Photos.buildStarUri(photoId, userId));
                            builder.withSelection("user_id=? AND stars_photos_deleted=?", new String[]{
                                    userId, String.valueOf(0)
                            });
                            batch.add(builder.build());
                            builder = ContentProviderOperation
                                    .newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
                            builder.withValue("photo_self_starred", false);
                            batch.add(builder.build());
                        }
                    }
                } else {
                    ApiResult result = pritaTixService.unstarPhoto(photoId, groupId);
                    if (result.isSuccess()) {
                        // and finally remove the deleted star from the local DB
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newDelete(PritatixContract.Photos.buildStarUri(photoId, userId));
                        // The row is removed only if it is still marked deleted, so a re-star made
                        // in the meantime survives.
                        builder.withSelection("stars_photos_deleted=?",
                                new String[]{
                                        String.valueOf(1)
                                });
                        batch.add(builder.build());
                    } else {
                        if (mContext.getString(R.string.unstar_photo_error_msg_code).equals(result.getMessageCode())) {
                            // already unstarred
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newDelete(PritatixContract.Photos.buildStarUri(photoId, userId));
                            builder.withSelection("stars_photos_deleted=?",
                                    new String[]{
                                            String.valueOf(1)
                                    });
                            batch.add(builder.build());
                        } else {
                            // otherwise unknown problems, fallback to original state
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newUpdate(PritatixContract.Photos.buildStarUri(photoId, userId));
                            builder.withValue("stars_photos_deleted", false);
                            builder.withSelection("stars_photos_deleted=?",
                                    new String[]{
                                            String.valueOf(1)
                                    });
                            batch.add(builder.build());
                            builder = ContentProviderOperation
                                    .newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
                            builder.withValue("photo_self_starred", true);
                            batch.add(builder.build());
                        }
                    }
                }
            }
            // Operations are applied only after every row has been sent. If a call throws midway,
            // none are applied, even for calls that succeeded, and those rows stay pending.
            mContext.getContentResolver().applyBatch("com.pritatix", batch);
        } catch (Throwable e) {
            // errors are swallowed; the ids collected so far are returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Ids are returned even after an error, so stars sent before the failure still filter the
        // event log.
        return starPhotoIds;
    }

    /**
     * Upload all the comments that have not been uploaded yet, and delete on the server the comments that have been
     * deleted locally. Deleted comments that were never uploaded are dropped from the local DB.
     *
     * @param pritaTixService Service that will connect to the server.
     */
    private Cursor uploadComment(PritaTixService pritaTixService) throws RemoteException,
            OperationApplicationException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Cursor cursor = null;
        // Pending rows are comments not yet uploaded, or comments marked deleted.
        try {
            //@formatter:off
            cursor = mContext.getContentResolver().query(PritatixContract.Comments.CONTENT_WITH_GROUP_URI, new String[]{
                            "_id",
                            "comment_id",
                            "comment_message",
                            "photo_id",
                            "comment_deleted",
                            "group_id",
                            "comment_uuid",
                            "photo_uuid"
                    },
                    "comment_uploaded=0 OR comment_deleted=1", null, null);
            //@formatter:on
            while (cursor.moveToNext()) {
                String baseCommentId = cursor.getString(0);
                String commentId = cursor.getString(1);
                String message = cursor.getString(2);
                String photoId = cursor.getString(3);
                boolean deleted = cursor.getInt(4) == 1;
                String groupId = cursor.getString(5);
                String commentUuid = cursor.getString(6);
                String photoUuid = cursor.getString(7);
                // Comments on a photo with a photo_uuid are skipped and stay pending.
                if (photoUuid != null) {
                    continue;
                }
                // An add needs a group id and a photo id without '-'. A failed add leaves the row
                // pending for the next sync.
                if (!deleted && groupId != null && photoId != null && !photoId.contains("-")) {
                    AddCommentResult result = pritaTixService.addComment(photoId, message, groupId, commentUuid);
                    if (result.isSuccess()) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(PritatixContract.Comments.buildBaseUri(baseCommentId));
                        builder.withValue("comment_uploaded", true);
                        // The server's comment id is stored so that a later delete can refer to
                        // it.
                        builder.withValue("comment_id", result.getCommentId().toString());
                        batch.add(builder.build());
                    }
                } else if (commentId != null && photoId != null) {
                    DeleteCommentResult result = pritaTixService.deleteComment(photoId, commentId, groupId);
                    if (result.isSuccess()) {
                        // and finally remove the deleted comment from the local DB
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newDelete(PritatixContract.Comments.buildBaseUri(baseCommentId));
                        batch.add(builder.build());
                    }
                } else if (deleted) {
                    // drop from local DB
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newDelete(PritatixContract.Comments.buildBaseUri(baseCommentId));
                    batch.add(builder.build());
                }
            }
            // Unlike the star upload, exceptions here reach performSync and abort it before stars
            // are uploaded or the log is read.
            mContext.getContentResolver().applyBatch("com.pritatix", batch);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cursor;
    }

    /**
     * For a photo with changed comments, use the first comment returned by the description URI as the description. If
     * no comment is left for this picture, nullify the field.
     *
     * @return Operation that has yet to be delivered.
     */
    private ContentProviderOperation buildUpdateDescriptionOperation(ContentResolver cr, String photoId) {
        Cursor cursor = cr.query(PritatixContract.Photos.buildDescriptionUri(photoId),
                new String[]{"comment_message"}, null, null, null);
        ContentValues updateDescriptionCV = new ContentValues();
        // Only the first row returned by the description URI is used. With no rows, the
        // description becomes null.
        if (cursor.moveToNext()) {
            updateDescriptionCV.put("photo_description", cursor.getString(0));
        } else {
            updateDescriptionCV.putNull("photo_description");
        }
        // Build new operation
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
        builder.withValues(updateDescriptionCV);
        if (cursor != null) {
            cursor.close();
        }

        return builder.build();
    }

    /**
     * An insert with no values; only the group id in the URI is passed on.
     */
    private ContentProviderOperation buildUpdateGroupInfoOperation(String groupId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(PritatixContract.Groups.buildInfoUri(groupId));
        return builder.build();
    }

    private void postInternetConnectionError() {
        PritaTix.getEventBus().post(new NoInternetConnectionEvent());
    }

    private void fireUpdateProgress(long current, long total) {
        UpdateProgressEvent updateProgressEvent = new UpdateProgressEvent();
        updateProgressEvent.progress = (int) (100 * current / total);
        PritaTix.getEventBus().post(updateProgressEvent);
    }

    /**
     * A connecting network counts as online. Failures from that state end up in performSync's
     * catch blocks.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo()
                .isConnectedOrConnecting());
    }

    /**
     * Builds the REST client used to talk to the server.
     */
    protected PritaTixService buildPritaTixService() {
        PritaTix app = PritaTix.get(mContext);
        RestAdapter restAdapter = RestAdapterFactory.provideAdapter(app);
        return restAdapter.create(PritaTixService.class);
    }

}
