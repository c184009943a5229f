/*
 * Downloads one group's event log from the server page by page and writes it into the
 * "com.pritatix" provider, then hands control back to the service for the next pending group.
 * performSync drives all of it: each page starts from the time saved by GroupUtils, and each event
 * appends its own operations to one shared batch. That batch is applied after every ten photo
 * additions and again at the end of the page. Comment events collect photo ids whose description
 * is then rebuilt from the provider, and photo add or delete events collect group ids whose info
 * row is inserted again. A page's last-update time is saved only after all of its batches are
 * applied, and the group is marked complete when a page is empty or the server reports the last
 * page.
 */
package com.pritatix.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;

import com.pritatix.PritaTix;
import com.pritatix.event.CompleteSyncGroupAllPhotosEvent;
import com.pritatix.event.StartSyncGroupAllPhotosEvent;
import com.pritatix.model.event.AddCommentEvent;
import com.pritatix.model.event.AddPhotoEvent;
import com.pritatix.model.event.DeleteCommentEvent;
import com.pritatix.model.event.DeletePhotoEvent;
import com.pritatix.model.event.Event;
import com.pritatix.model.networkResult.EventLogResult;
import com.pritatix.network.PritaTixService;
import com.pritatix.network.RestAdapterFactory;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.GroupUtils;
import com.pritatix.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit.RestAdapter;

/**
 * Pages through one group's event log, starting from its saved last-sync time. Each page is
 * applied to the "com.pritatix" provider, then the next pending group is handed off, so groups sync
 * one at a time.
 */
public class SyncGroupAllPhotosHelper {
    private static final String TAG = "SyncGroupOldPhotoHelper";
    private final Context context;
    private final String groupId;
    /**
     * Number of ADD_PHOTO events after which the batch built so far is applied in the middle of a
     * page; a page with 25 photo additions is written after the 10th and the 20th, and the last 5
     * at the page end.
     */
    private final static int MAX_SIZE = 10;

    public SyncGroupAllPhotosHelper(Context context, String groupId) {
        this.context = context;
        this.groupId = groupId;
    }

    /**
     * A group already marked complete is only dropped from the pending list, and the chain still
     * moves on. When offline or after any exception, completeGroupSync is not reached, the
     * saved time stays at the last fully applied page and the group stays pending for the next
     * start of the service; the chain does not restart at once.
     */
    public void performSync() {
        if (GroupUtils.isGroupSyncCompleted(context, groupId)) {
            GroupUtils.removePendingSyncGroup(context, groupId);
            scheduleNextGroupSync();
            return;
        }
        EventLogResult result;
        final ContentResolver resolver = context.getContentResolver();
        // Shared with every Event.process call, which appends its operations here; it is cleared
        // after each applyBatch so no operation is applied twice.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Photo ids whose comments changed on the current page; being a set, a photo with several
        // comment events gets one description update.
        Set<String> pendingUpdateDescriptionPhotoIds = new HashSet<String>();
        // Group ids touched by photo additions or deletions; the linked set keeps the info inserts
        // in the order the groups first appeared.
        Set<String> pendingUpdateInfoGroupIds = new LinkedHashSet<String>();
        if (isOnline()) {
            try {
                final PritaTixService service = buildPritaTixService();
                do {
                    // Read again on every pass, so each page starts at the time stored after the
                    // previous page.
                    long lastSyncTime = GroupUtils.getLastGroupSyncTime(context, groupId);
                    LogUtils.LOGI(TAG, "Performing sync with Group ID: " + groupId + " at timestamp:" + lastSyncTime);
                    result = service.groupEventLog(groupId, lastSyncTime);
                    Event.List events = result.getEvents();
                    // A null or empty page ends the sync just as the last page does, without
                    // saving a new time.
                    if (emptyEvent(events)) {
                        GroupUtils.completeGroupSync(context, groupId);
                        EventBus.getDefault().post(new CompleteSyncGroupAllPhotosEvent());
                        scheduleNextGroupSync();
                        return;
                    }
                    PritaTix.getEventBus().post(new StartSyncGroupAllPhotosEvent());
                    pendingUpdateDescriptionPhotoIds.clear();
                    int batchEventSize = 0;
                    for (Event event : events) {
                        event.process(context, batch);
                        // Only comment and photo events are tracked here; other event types are
                        // still applied through process but add no follow-up updates.
                        if (event.getAction() == Event.Type.ADD_COMMENT) {
                            AddCommentEvent commentEvent = (AddCommentEvent) event;
                            pendingUpdateDescriptionPhotoIds.add(commentEvent.getPhotoId());
                        } else if (event.getAction() == Event.Type.DELETE_COMMENT) {
                            DeleteCommentEvent commentEvent = (DeleteCommentEvent) event;
                            pendingUpdateDescriptionPhotoIds.add(commentEvent.getPhotoId());
                        } else if (event.getAction() == Event.Type.ADD_PHOTO) {
                            batchEventSize++;
                            AddPhotoEvent addPhotoEvent = (AddPhotoEvent) event;
                            pendingUpdateInfoGroupIds.add(String.valueOf(addPhotoEvent.getGroupId()));
                        } else if (event.getAction() == Event.Type.DELETE_PHOTO) {
                            DeletePhotoEvent deletePhotoEvent = (DeletePhotoEvent) event;
                            pendingUpdateInfoGroupIds.add(String.valueOf(deletePhotoEvent.getGroupId()));
                        }
                        // Counts only ADD_PHOTO events, so a page made only of comments never
                        // flushes inside the loop and goes out in one batch at the page end.
                        if (batchEventSize >= MAX_SIZE) {
                            // Applies the events processed so far, so the group info inserts that
                            // follow run after those rows are written.
                            context.getContentResolver().applyBatch("com.pritatix", batch);
                            batch.clear();
                            // This loop variable hides the groupId field only inside the loop.
                            for (String groupId : pendingUpdateInfoGroupIds) {
                                batch.add(buildUpdateGroupInfoOperation(groupId)); // insert Group info.
                            }
                            context.getContentResolver().applyBatch("com.pritatix", batch);
                            pendingUpdateInfoGroupIds.clear();
                            batch.clear();
                            batchEventSize = 0;
                        }
                    }
                    // Writes the events left after the last mid-page flush, for example the final
                    // 5 of 25 photo additions.
                    if (batch.size() != 0) {
                        context.getContentResolver().applyBatch("com.pritatix", batch);
                        batch.clear();
                    }
                    // Descriptions are rebuilt only after every event of the page is applied, so
                    // the query in buildUpdateDescriptionOperation sees the page's comment
                    // changes.
                    for (String photoId : pendingUpdateDescriptionPhotoIds) {
                        batch.add(buildUpdateDescriptionOperation(resolver, photoId)); // join description info
                    }
                    context.getContentResolver().applyBatch("com.pritatix", batch);
                    batch.clear();

                    for (String groupId : pendingUpdateInfoGroupIds) {
                        batch.add(buildUpdateGroupInfoOperation(groupId)); // insert Group info.
                    }
                    context.getContentResolver().applyBatch("com.pritatix", batch);
                    // Here groupId is the field again, so the time is stored for the group being
                    // synced. Because it is saved after all batches, a failure fetches this page
                    // again from its start time and processes events that were already flushed
                    // mid-page a second time.
                    GroupUtils.setLastGroupSyncTime(context, groupId, result.getLastUpdate());
                    batch.clear();
                } while (result.isLastPage() == false);
                GroupUtils.completeGroupSync(context, groupId);
                EventBus.getDefault().post(new CompleteSyncGroupAllPhotosEvent());
                scheduleNextGroupSync();
            } catch (Exception e) {
                Log.e(TAG, "cannot sync group", e);
            }
        }
    }

    /**
     * Starts the service again only when another group is waiting, so the chain stops once the
     * pending list is empty; the service itself chooses which group runs.
     */
    private void scheduleNextGroupSync() {
        if (GroupUtils.getNextPendingSyncGroup(context) != null) {
            context.startService(new Intent(context, SyncGroupAllPhotosService.class));
        }
    }

    private boolean emptyEvent(Event.List events) {
        return events == null || events.isEmpty();
    }

    /**
     * Takes the first row's comment_message from the photo's description URI as photo_description,
     * or null when the query returns no rows, and returns an update on the photo's own URI.
     */
    private ContentProviderOperation buildUpdateDescriptionOperation(ContentResolver resolver, String photoId) {
        Cursor cursor = resolver.query(PritatixContract.Photos.buildDescriptionUri(photoId),
                new String[]{"comment_message"},
                null, null, null);
        ContentProviderOperation.Builder builder;
        ContentValues updateDescriptionCV = new ContentValues();
        if (cursor.moveToNext()) {
            updateDescriptionCV.put("photo_description", cursor.getString(0));
        } else {
            updateDescriptionCV.putNull("photo_description");
        }
        builder = ContentProviderOperation.newUpdate(PritatixContract.Photos.buildPhotoUri(photoId));
        builder.withValues(updateDescriptionCV);
        cursor.close(); //  this is the last time cursor is used so lets close it.
        return builder.build();
    }

    /**
     * A network that is still connecting counts as online; a request that then fails ends up in
     * the catch in performSync.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check the active network is not null.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Protected, so a subclass can supply another service; the Retrofit adapter is built from the
     * application object.
     */
    protected PritaTixService buildPritaTixService() {
        PritaTix pritatix = PritaTix.get(context);
        RestAdapter restAdapter = RestAdapterFactory.provideAdapter(pritatix);
        return restAdapter.create(PritaTixService.class);
    }

    /**
     * An insert with no values on the group's info URI; what gets written is decided by the
     * provider for that URI.
     */
    private ContentProviderOperation buildUpdateGroupInfoOperation(String groupId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildInfoUri(groupId));
        return builder.build();
    }
}
