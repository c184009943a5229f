/*
 * Robolectric end-to-end tests for album creation and contact sync, driven through the real
 * activities and fragments while Host runs the server and any background work. A small
 * ContentProvider registered under the contacts authority holds device contacts in an in-memory
 * SQLite database. Each test registers users through Api, fills the address book, signs one user
 * in, then taps through screens and checks both the UI and server state. Host.idle, runRequested
 * and waitFor are called after each action so that queued work finishes before the next assertion.
 */
package com.pritatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.fragment.SelectAlbumTypeFragment;
import com.pritatix.fragment.SelectPeopleFragment;
import com.pritatix.model.Group;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.ContactSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.ContactUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedString;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6 (create an album) and job 17 (contact sync), from their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreateAlbumJobsTest {

    /**
     * Stands in for the system's contacts provider, which Robolectric lacks: raw contacts and their data rows;
     * raw contacts of the same name join one contact, as the provider's aggregation joins them.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * In-memory database built in onCreate; every query and insert goes through it.
         */
        private SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT, display_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            // data_v attaches each data row's contact_id, account_type, sourceid and display_name,
            // which is how per-row queries read contact fields.
            db.execSQL("CREATE VIEW data_v AS SELECT data.*, contact_id, account_type, sourceid, display_name FROM data JOIN raw_contacts r ON r._id = raw_contact_id");
            // One row per contact_id. MIN picks one name when several raw contacts are joined, and
            // the same value fills the alternate display name.
            db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MIN(display_name) AS display_name, MIN(display_name) AS display_name_alt FROM raw_contacts GROUP BY contact_id");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // Only /data/phones and /data/emails narrow rows by mimetype; other paths leave the
            // caller's selection unchanged.
            String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
            // The caller's selection is wrapped in parentheses so its ORs stay inside the mimetype
            // test, e.g. "data1=?" becomes "mimetype='…' AND (data1=?)".
            if (kind != null) selection = "mimetype='" + kind + "'" + (selection != null ? " AND (" + selection + ")" : "");
            // /contacts reads the view, /raw_contacts reads the table, and every other path,
            // including phones and emails, reads data_v.
            return db.query(path.equals("/contacts") ? "contacts" : path.equals("/raw_contacts") ? "raw_contacts" : "data_v",
                    projection, selection, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            boolean raw = uri.getPath().equals("/raw_contacts");
            // account_type is the null-column hack, so an insert with empty ContentValues, as
            // contact() does, still adds a row.
            long id = db.insert(raw ? "raw_contacts" : "data", "account_type", values);
            // A new raw contact starts as its own contact; a later name row may join it to another
            // one.
            if (raw) db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
            else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
                db.execSQL("UPDATE raw_contacts SET display_name = ?1, contact_id = (SELECT MIN(contact_id) FROM raw_contacts"
                        + " WHERE display_name = ?1 OR _id = ?2) WHERE _id = ?2", new Object[]{values.getAsString("data1"), values.getAsLong("raw_contact_id")});
            // The returned URI ends in the new row id, which contact() parses to link its data
            // rows.
            return ContentUris.withAppendedId(uri, id);
        }

        public String getType(Uri uri) { return null; }
        /**
         * Updates and deletes change nothing and report zero rows.
         */
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the server is up before any Api or screen call.
        Host.start();
        // Contacts URIs resolved through the app's ContentResolver now reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the album screen looks for one
    }

    /** A contact in the phone's address book. */
    private void contact(String name, String phone, String email) {
        // Inserting the raw contact first yields the id that each data row points to.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[] kinds = {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE};
        String[] values = {name, phone, email};
        for (int i = 0; i < 3; i++) {
            // A null value adds no row, so a contact without a phone or e-mail simply lacks that
            // kind.
            if (values[i] == null) continue;
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", raw);
            v.put("mimetype", kinds[i]);
            v.put("data1", values[i]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    private String contactName(long userId) {
        // Reads the contact name the sync wrote for the user into the app's own provider, from the
        // first row.
        Cursor c = resolver.query(PritatixContract.Users.buildUserUri("" + userId), new String[]{"user_contact_name"}, null, null, null);
        c.moveToFirst();
        return c.getString(0);
    }

    private static <T extends Fragment> T fragment(CreateGroupActivity activity, Class<T> cls) {
        // Returns the first attached fragment of the class and fails the test if none is present.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls + " not shown");
    }

    private static List<String> rows(StickyListHeadersListView list) {
        List<String> names = new ArrayList<>();
        // Column 2 of each list row is taken as the displayed name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Cursor) list.getAdapter().getItem(i)).getString(2));
        return names;
    }

    private static void tap(StickyListHeadersListView list, int position) {
        ListView inner = list.getWrappedList();
        // Clicks through the wrapped ListView, with a newly built row view, so the fragment's own
        // click listener runs; idling afterwards lets any dialog or count update appear.
        inner.performItemClick(inner.getAdapter().getView(position, null, inner), position, inner.getAdapter().getItemId(position));
        Host.idle();
    }

    private static boolean shows(View v, String text) {
        // Depth-first search for a TextView whose text matches exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens album creation as the album list does, lets the host run the contact sync it asks for, picks a type. */
    private CreateGroupActivity openNamePage() throws Exception {
        CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class,
                new Intent(app, CreateGroupActivity.class).putExtra(CreateGroupActivity.EXTRA_DISABLE_UP, false)).setup().get();
        // Runs the contact sync the screen requests on open, so the people page has contacts
        // later.
        Host.runRequested();
        RecyclerView types = (RecyclerView) fragment(activity, SelectAlbumTypeFragment.class).getView();
        // Adapter position 1 is the family type, which moves the pager on to the name page.
        types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.group_type_icon).performClick(); // family
        // Lets the main looper run 600 ms of posted work so the page change finishes before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        return activity;
    }

    @Test
    public void createAnAlbumWithAUserAndAnEmailInvitee() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        // Building the address from bob.id keeps it unique across runs.
        String danEmail = "dan" + bob.id + "@example.com";
        // bob's phone is filed under a different name, so the list has to show the address-book
        // name.
        contact("Bobby", bob.phone, null);
        contact("Dan", null, danEmail);
        ann.signInApp();
        CreateGroupActivity activity = openNamePage();

        ((EditText) activity.findViewById(R.id.create_album_enter_name)).setText("Family");
        shadowOf(activity).clickMenuItem(R.id.action_next);
        // Next starts the gallery picker for a result; the following assertion checks the same
        // intent is also the next started activity.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(gallery, shadowOf(activity).getNextStartedActivity());
        assertEquals(GalleryPickerActivity.class.getName(), gallery.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(GalleryPickerActivity.class, gallery).setup().get();
        // Pressing home in the picker finishes it, and its result is passed back to the album
        // screen.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(gallery, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Returning from the picker moves the pager on to page 2, the people page.
        assertEquals(2, pager.getCurrentItem());
        StickyListHeadersListView list = (StickyListHeadersListView) fragment(activity, SelectPeopleFragment.class).getView().findViewById(android.R.id.list);
        // Rows arrive from the contact query asynchronously, so the test waits for both before
        // checking their order.
        Host.waitFor(() -> rows(list).size() == 2);
        assertEquals(List.of("Bobby", "Dan"), rows(list));
        // The matched user is added directly; the e-mail-only contact opens a dialog instead.
        tap(list, 0);
        tap(list, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Dan cancelled: one counted
        Host.idle();
        assertEquals(app.getString(R.string.num_people_added, 1), ((TextView) activity.findViewById(R.id.num_of_people)).getText().toString());
        // The second tap opens the dialog again, and its first list item, the e-mail, is chosen.
        tap(list, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the e-mail
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.action_next);

        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The album's group id is read from the data URI of the started activity.
        String groupId = PritatixContract.Groups.getGroupId(album.getData());
        assertTrue(activity.isFinishing());
        assertFalse(Robolectric.buildActivity(GroupActivity.class, album).setup().get().isFinishing());
        // The added user sees the new group on the server with the given id, name and type.
        Group onServer = bob.service.getGroups().getGroups().get(0);
        assertEquals(groupId + " Family family", onServer.getId() + " " + onServer.getName() + " " + onServer.getType());
        // The e-mail invitee is reached by an e-mail that Host prints, not by membership.
        assertTrue(Host.printed("Email to " + danEmail + ": Ann invited you to the PritaTix album \"Family\""));
        Cursor members = resolver.query(PritatixContract.Groups.buildUsersDirUri(groupId), new String[]{"user_id"}, null, null, null);
        // The app's provider lists two users for the new group.
        assertEquals(2, members.getCount());
        members.close();
    }

    @Test
    public void anEmptyAlbumNameIsRefused() throws Exception {
        Api ann = Api.register("Ann").signInApp();
        CreateGroupActivity activity = openNamePage();
        shadowOf(activity).clickMenuItem(R.id.action_next);
        Host.idle();
        // The error text must appear somewhere in the window's views.
        assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.error_create_album_empty_name)));
        // The pager stays on the name page, nothing is started, and no group reaches the server.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ann.service.getGroups().getGroups().isEmpty());
    }

    @Test
    public void contactSyncMatchesDeviceContactsWithTheServersUsers() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob"), cat = Api.register("Cat");
        // Gives cat a lowercase e-mail so the mixed-case address book entry below tests case-blind
        // matching.
        cat.service.updateUser(null, null, null, new TypedString("cat" + cat.id + "@example.com"), null);
        // The phone is stored with a space after its first three digits, so matching has to ignore
        // that spacing.
        contact("Bobby", bob.phone.substring(0, 3) + " " + bob.phone.substring(3), null);
        contact("Kitty", null, "Cat" + cat.id + "@Example.com");
        // A fresh, never-registered number: this contact is listed but matches no user.
        contact("Dan", Api.newPhone(), null);
        ann.signInApp();

        CreateGroupActivity picker = Robolectric.buildActivity(CreateGroupActivity.class, new Intent(CreateGroupActivity.ACTION_ADD_PEOPLE)
                .setClass(app, CreateGroupActivity.class).putExtra(CreateGroupActivity.EXTRA_GROUP_TYPE, "trip")).setup().get();
        // The add-people screen shows a waiting dialog on open; the sync has to close it.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        Host.runRequested();
        Host.waitFor(() -> !waiting.isShowing());

        assertTrue(AppUtils.isSyncedContact(app));
        assertEquals("Bobby", contactName(bob.id));
        assertEquals("Kitty", contactName(cat.id));
        assertEquals("Bobby", ContactUtils.getContactName(resolver, String.valueOf(bob.id), null));
        assertEquals("Kitty", ContactUtils.getContactName(resolver, String.valueOf(cat.id), null));
        StickyListHeadersListView list = (StickyListHeadersListView) picker.findViewById(android.R.id.list);
        // All three address-book contacts are listed in this order, matched or not.
        Host.waitFor(() -> rows(list).equals(List.of("Bobby", "Kitty", "Dan")));

        // A later sync adds no second raw contact for a user already written.
        ContactSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        Host.runRequested();
        // Only the app's account type is counted, so the two raw contacts written for the two
        // matched users are the only ones expected.
        Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "account_type=?", new String[]{"com.pritatix.account"}, null);
        assertEquals(2, raw.getCount());
        raw.close();
    }
}
