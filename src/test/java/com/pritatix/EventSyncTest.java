/*
 * Runs the app's event sync under Robolectric against the API server Host starts, with users and
 * their content made through Api calls and the results read back from the app's content provider.
 * The first test walks the stored last_event_timestamp through a full first sync, an incremental
 * one, an album backfill and a page the server refuses. The second checks that a backfill started
 * with no network stops itself and leaves its album pending. Every test calls Host.start first,
 * and sync() only queues a request that Host then runs together with every service it starts.
 */
package com.pritatix;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.pritatix.model.Group;
import com.pritatix.model.Photo;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.sync.SyncGroupAllPhotosService;
import com.pritatix.utils.GroupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventSyncTest {

    /**
     * Every helper queries through this resolver, so all reads go to the app's own provider rather
     * than to the server.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * The cursor is closed before returning, and a null cursor from the provider would throw here
     * rather than count as zero.
     */
    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private String groupName(String id) {
        // Only group_name is projected, so column 0 is the name; a group the store does not hold
        // leaves the cursor empty and getString throws.
        Cursor c = resolver.query(PritatixContract.Groups.buildGroupUri(id), new String[]{"group_name"}, null, null, null);
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        return name;
    }

    private static void sync() throws Exception {
        // This only records the request for the account; Host.runRequested does the work, and it
        // runs no sync while the app has no account, so a user must be signed in first.
        EventSyncHelper.requestManualSync(PritaTix.get(RuntimeEnvironment.getApplication()).getAccount());
        Host.runRequested();
    }

    private long lastUpdate() {
        // Reads the event cursor that sync keeps in the app's default preferences file; -1 means
        // no sync has stored one yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pritatix_preferences", 0)
                .getLong("last_event_timestamp", -1);
    }

    @Test
    public void syncFillsTheStoreThenBringsOnlyWhatChanged() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        // Bob's id goes in the first JSON array, which makes him a member next to Ann; the store
        // is then expected to hold two users for this group.
        Group group = ann.service.createGroup("Trip", "[" + bob.id + "]", "[]", "[]", "[]", "g-" + ann.id, "trip").getGroup();
        String groupId = String.valueOf(group.getId());
        Photo photo = ann.service.createPhoto(groupId, new TypedString("p-" + ann.id), new TypedString("0"), new TypedString("0"),
                new TypedString("1700000000"), Api.jpeg(0x3366cc), new TypedString("gallery"), new TypedString("0"),
                new TypedString("0"), new TypedString("0")).getPhoto();
        bob.service.addComment(photo.getId(), "Nice one", groupId, "c-" + bob.id);

        ann.signInApp();
        // The first sync starts from an empty store, so it must bring the group, both members, the
        // photo and Bob's comment.
        sync();
        assertEquals(1, count(PritatixContract.Groups.CONTENT_URI));
        assertEquals(2, count(PritatixContract.Groups.buildUsersDirUri(groupId)));
        assertEquals(1, count(PritatixContract.Groups.buildPhotosDirUri(groupId)));
        assertEquals(1, count(PritatixContract.Photos.buildCommentUri(photo.getId())));
        // Kept to prove that the next sync moves the cursor forward instead of starting again from
        // the beginning.
        long firstUpdate = lastUpdate();

        // Only what changed is fetched: a comment removed locally stays away. A comment on a photo
        // still known only by its local id cannot be sent yet and stays pending.
        resolver.delete(PritatixContract.Photos.buildCommentUri(photo.getId()), null, null);
        ContentValues pending = new ContentValues();
        pending.put("comment_uuid", "c-pending-" + ann.id);
        pending.put("photo_id", "local-" + ann.id);
        pending.put("comment_message", "Later");
        pending.put("comment_uploaded", false);
        pending.put("updated", 0);
        // The comment is marked as not uploaded and points at a photo_id that exists only on the
        // phone, so the sync has no server photo to send it to.
        resolver.insert(PritatixContract.Comments.CONTENT_URI, pending);
        bob.service.updateGroupInfo(groupId, "Road trip");
        sync();
        assertEquals("Road trip", groupName(groupId));
        assertEquals(0, count(PritatixContract.Photos.buildCommentUri(photo.getId())));
        assertEquals(1, count(PritatixContract.Photos.buildCommentUri("local-" + ann.id)));
        // A strict increase shows the sync stored the cursor of the new page and did not keep or
        // reset the old one.
        assertTrue(lastUpdate() > firstUpdate);

        // The album's backfill brings its photos from its start.
        resolver.delete(PritatixContract.Photos.buildPhotoUri(photo.getId()), null, null);
        // The backfill is started as a service for this group; Host.runRequested then runs it,
        // along with any sync it asks for.
        RuntimeEnvironment.getApplication().startService(
                SyncGroupAllPhotosService.newIntent(RuntimeEnvironment.getApplication(), groupId));
        Host.runRequested();
        assertEquals(1, count(PritatixContract.Groups.buildPhotosDirUri(groupId)));

        // A page the server refuses keeps the stored cursor where it was.
        long before = lastUpdate();
        // An access token the server does not accept makes the next event page fail; the rename
        // queued after it must not reach the store.
        PritaTix.get(RuntimeEnvironment.getApplication()).setAccessToken("+86 " + ann.phone, "expired");
        bob.service.updateGroupInfo(groupId, "Lost trip");
        sync();
        assertEquals(before, lastUpdate());
        assertEquals("Road trip", groupName(groupId));
    }

    @Test
    public void anAlbumBackfillOfflineWaitsForItsNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Api ann = Api.register("Ann").signInApp();
        String groupId = String.valueOf(ann.service.createGroup("Trip", "[]", "[]", "[]", "[]", "g-" + ann.id, "trip").getGroup().getId());
        // With no active network the backfill has nothing it can fetch, which is the case this
        // test covers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(SyncGroupAllPhotosService.newIntent(app, groupId));
        // The started intent is taken off the queue and run here by hand, since Host.runRequested
        // would go on to run whatever the service queues next.
        Service service = Robolectric.buildService(SyncGroupAllPhotosService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create().startCommand(0, 1).get();
        // The wait ends once the service calls stopSelf, so the assertions below see the queue
        // after it has finished.
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // It does not start itself again at once; the album stays pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(groupId, GroupUtils.getNextPendingSyncGroup(app));
    }
}
