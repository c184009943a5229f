/*
 * Robolectric tests of the data layer below the screens: parsing an event-log page with the app's
 * Gson, turning events into ContentProviderOperation batches, and reading the results back through
 * the app's ContentProvider. Each event's process call only appends operations to a list; nothing
 * changes until applyBatch runs them together. The star tests first seed star rows directly, then
 * check how star and unstar events merge with rows already stored, including a change the device's
 * own user has not uploaded yet. One test checks that a cursor hears of inserts and that the
 * returned URI finds the new row.
 */
package com.pritatix;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.pritatix.model.event.AddGroupEvent;
import com.pritatix.model.event.AddPhotoEvent;
import com.pritatix.model.event.Event;
import com.pritatix.model.event.StarPhotoEvent;
import com.pritatix.model.event.UnstarPhotoEvent;
import com.pritatix.model.networkResult.EventLogResult;
import com.pritatix.network.GsonFactory;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * A page of three events, one with the unknown action "dance", whose id sits between the two
     * known ones; last_update is 17.
     */
    private static final String PAGE = "{\"success\":true,\"last_update\":17,\"last_page\":true,\"total_count\":3,\"events\":["
            + "{\"id\":\"15\",\"action\":\"add group\",\"group\":{\"id\":7,\"name\":\"Trip\",\"owner_id\":1,\"type\":\"trip\","
            + "\"created_at\":1700000000,\"users\":[{\"id\":1,\"name\":\"Ann\",\"registered\":true,\"admin\":true,\"active\":true},"
            + "{\"id\":2,\"name\":\"Bob\",\"phone_no\":\"8613800000002\",\"registered\":true,\"active\":true}]}},"
            + "{\"id\":\"16\",\"action\":\"dance\"},"
            + "{\"id\":\"17\",\"action\":\"add photo\",\"group_id\":7,\"photo\":{\"id\":\"99\",\"owner_id\":2}}]}";

    @Test
    public void eventPageIsParsedAndAGroupIsStoredWithItsUsers() throws Exception {
        EventLogResult result = GsonFactory.provideGson().fromJson(PAGE, EventLogResult.class);
        assertTrue(result.isSuccess());
        // Only two events survive parsing, so the unknown action is dropped rather than failing
        // the page.
        assertEquals(2, result.getEvents().size());
        assertTrue(result.getEvents().get(0) instanceof AddGroupEvent);
        assertTrue(result.getEvents().get(1) instanceof AddPhotoEvent);
        assertEquals(17, result.getLastUpdate());

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Processing the add-group event only fills the batch; the group and its users are written
        // when the batch is applied.
        result.getEvents().get(0).process(RuntimeEnvironment.getApplication(), batch);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.applyBatch(PritatixContract.CONTENT_AUTHORITY, batch);

        Cursor groups = resolver.query(PritatixContract.Groups.buildSummaryUri(), null, null, null, null);
        assertEquals(1, groups.getCount());
        groups.moveToFirst();
        assertEquals("Trip", groups.getString(groups.getColumnIndexOrThrow("group_name")));
        groups.close();
        // The group's id 7 from the page is used as its URI key, and both listed users are stored
        // as members.
        Cursor users = resolver.query(PritatixContract.Groups.buildUsersDirUri("7"), null, null, null, null);
        assertEquals(2, users.getCount());
        users.close();
    }

    @Test
    public void aListHearsOfAnInsertedPhotoThatItsUriFinds() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor list = resolver.query(PritatixContract.Photos.CONTENT_URI, null, null, null, null);
        // A one-element array lets the anonymous observer record the change from inside the
        // callback.
        final boolean[] changed = {false};
        list.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues photo = new ContentValues();
        photo.put("photo_id", "99");
        photo.put("updated", 0);
        Uri uri = resolver.insert(PritatixContract.Photos.CONTENT_URI, photo);
        // Idling lets the insert's change notification reach the observer before the check.
        Host.idle();
        assertTrue(changed[0]);
        list.close();
        // The returned URI on its own locates the new row.
        Cursor inserted = resolver.query(uri, new String[]{"photo_id"}, null, null, null);
        assertTrue(inserted.moveToFirst());
        assertEquals("99", inserted.getString(0));
        inserted.close();
    }

    @Test
    public void unstarDeletesOnlyThatUsersStar() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String user : new String[]{"1", "2"}) {
            ContentValues star = new ContentValues();
            star.put("photo_id", "99");
            star.put("user_id", user);
            // Both stars are marked uploaded and not deleted, so neither is a pending local
            // change.
            star.put("stars_photos_uploaded", 1);
            star.put("stars_photos_deleted", 0);
            resolver.insert(PritatixContract.Photos.buildStarUri("99"), star);
        }
        Event unstar = GsonFactory.provideGson().fromJson(
                "{\"id\":\"1\",\"action\":\"unstar photo\",\"photo_id\":\"99\",\"user_id\":2}", UnstarPhotoEvent.class);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        unstar.process(RuntimeEnvironment.getApplication(), batch);
        resolver.applyBatch(PritatixContract.CONTENT_AUTHORITY, batch);

        Cursor stars = resolver.query(PritatixContract.Photos.buildStarUri("99"), new String[]{"user_id"}, null, null, null);
        // Only user 2's row is removed; user 1's star for the same photo remains.
        assertEquals(1, stars.getCount());
        stars.moveToFirst();
        assertEquals(1, stars.getInt(0));
        stars.close();
    }

    @Test
    public void aStarKeepsAPendingUnstarAndIsStoredForItsOwnUser() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // User 1 is made the device's user, so the star event for user 1 meets that user's own
        // pending change.
        AppUtils.setUserId(RuntimeEnvironment.getApplication(), 1);
        // The device's user unstarred photo 99 and has not uploaded it yet.
        ContentValues unstar = new ContentValues();
        unstar.put("photo_id", "99");
        unstar.put("user_id", "1");
        unstar.put("stars_photos_uploaded", 0);
        unstar.put("stars_photos_deleted", 1);
        resolver.insert(PritatixContract.Photos.buildStarUri("99"), unstar);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (String user : new String[]{"1", "2"}) {
            // Event ids come out as "21" and "22", and both events are appended to one batch
            // applied together.
            GsonFactory.provideGson().fromJson("{\"id\":\"2" + user + "\",\"action\":\"star photo\",\"photo_id\":\"99\",\"user_id\":"
                    + user + ",\"group_id\":\"7\"}", StarPhotoEvent.class).process(RuntimeEnvironment.getApplication(), batch);
        }
        resolver.applyBatch(PritatixContract.CONTENT_AUTHORITY, batch);

        Cursor stars = resolver.query(PritatixContract.Photos.buildStarUri("99"), new String[]{"user_id", "stars_photos_deleted"},
                null, null, "stars_photos.user_id");
        assertEquals(2, stars.getCount());
        // User 1's row keeps stars_photos_deleted at 1, so the incoming star does not undo the
        // pending unstar.
        assertTrue(stars.moveToFirst() && stars.getInt(0) == 1 && stars.getInt(1) == 1);
        // User 2 gets a new row of its own that is not marked deleted.
        assertTrue(stars.moveToNext() && stars.getInt(0) == 2 && stars.getInt(1) == 0);
        stars.close();
    }
}
