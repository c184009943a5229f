/*
 * Drives the album, photo viewer and comment screens as a user would, through Robolectric activity
 * controllers, and checks both what the screens show and what each sync sent to the server. setUp
 * registers Ann and Bob and has Bob create an album with Ann in it. Each test then adds photos and
 * comments through the API, signs Ann in and syncs so the provider holds them, and opens screens
 * from intents resolved the way the system would. Every screen opened is kept in a list that
 * tearDown destroys. The helpers wait on the main looper through Host.waitFor, and serverLog reads
 * the album's event log as Bob to confirm what reached the server.
 */
package com.pritatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.camera.Camera;
import com.pritatix.event.UploadCompletedEvent;
import com.pritatix.fragment.ActivityFragment;
import com.pritatix.fragment.GroupPhotoFragment;
import com.pritatix.fragment.GroupStarPhotoFragment;
import com.pritatix.model.Photo;
import com.pritatix.model.event.AddCommentEvent;
import com.pritatix.model.event.DeleteCommentEvent;
import com.pritatix.model.event.DeletePhotoEvent;
import com.pritatix.model.event.Event;
import com.pritatix.model.event.StarPhotoEvent;
import com.pritatix.model.event.UnstarPhotoEvent;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.provider.PritatixContract.Photos;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.UIUtils;
import com.pritatix.view.PritaTixPhotoLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo jobs, from their screens to the provider and the stand-in server: album (9), photo viewer (12), comments (13). */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by start(), which open() also goes through, so tearDown can destroy every screen a
     * test opened, including those reached by following intents.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Api ann, bob;
    private String gid;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Registers camera 0 with the shadow camera so the screens that ask for one find a camera.
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        // Onboarding flyouts are switched off so they do not cover the views the tests tap;
        // job9EmptyAlbumFlyouts switches them back on.
        FlyoutManager.getInstance(app).setNeedNewOnboardingFlyouts(false);
        ann = Api.register("Ann");
        bob = Api.register("Bob");
        // Bob owns the album and Ann is added through the member array, so photos either of them
        // creates land in the same album that Ann syncs.
        gid = String.valueOf(bob.service.createGroup("Trip", "[" + ann.id + "]", "[]", "[]", "[]", "g" + ann.id, "trip").getGroup().getId());
    }

    /** The screens are left, so no load still under way reaches the next test. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) screen.destroy();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the returned activity is already laid out and
        // its loaders have started.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Photo photo(Api who, int rgb, String method) throws Exception {
        return photo(who, rgb, method, "1700000000");
    }

    private Photo photo(Api who, int rgb, String method, String dateTaken) throws Exception {
        // The photo uuid is built from the colour and the album id, for example "p3368652-" + gid
        // for 0x3366cc, so every photo in one test needs its own colour.
        return who.service.createPhoto(gid, new TypedString("p" + rgb + "-" + gid), new TypedString("0"), new TypedString("0"),
                new TypedString(dateTaken), Api.jpeg(rgb), new TypedString(method), new TypedString("0"),
                new TypedString("0"), new TypedString("0")).getPhoto();
    }

    private void sync() throws Exception {
        EventSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        Host.runRequested();
    }

    /** Bob's view of the album's event log: what reached the server. */
    private List<String> serverLog() throws Exception {
        List<String> out = new ArrayList<>();
        // Reads from time 0, so the log holds every event of the album; events of any other type
        // add no line.
        for (Event e : bob.service.groupEventLog(gid, 0L).getEvents()) {
            if (e instanceof StarPhotoEvent) out.add("star " + ((StarPhotoEvent) e).getPhotoId() + " by " + ((StarPhotoEvent) e).getUserId());
            if (e instanceof UnstarPhotoEvent) out.add("unstar " + ((UnstarPhotoEvent) e).getPhotoId() + " by " + ((UnstarPhotoEvent) e).getUserId());
            if (e instanceof DeletePhotoEvent) out.add("delete " + ((DeletePhotoEvent) e).getPhotoId());
            if (e instanceof AddCommentEvent) out.add("comment " + ((AddCommentEvent) e).getPhotoId() + " " + ((AddCommentEvent) e).getComment().getMessage());
            if (e instanceof DeleteCommentEvent) out.add("uncomment " + ((DeleteCommentEvent) e).getCommentId());
        }
        return out;
    }

    /** Opens the screen the system picks for the intent. */
    private Activity open(Intent intent) throws Exception {
        // An intent with a component is used as it is; otherwise the data's MIME type is set so
        // filters that name a type match. The class is resolved from this typed copy, but the
        // original intent is the one started.
        Intent typed = intent.getComponent() != null ? intent : new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        return start(Class.forName(typed.resolveActivity(app.getPackageManager()).getClassName()).asSubclass(Activity.class), intent);
    }

    private Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is followed only once.
        return open(shadowOf(from).getNextStartedActivity());
    }

    private String localId(String photoId) {
        // Maps a server photo id to the provider's local _id, which is the id screen URIs use; a
        // photo not in the store makes getString throw.
        Cursor c = app.getContentResolver().query(Photos.buildPhotoUri(photoId), new String[]{"_id"}, null, null, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view missing from the layout counts as not shown instead of throwing.
        return v != null && v.isShown();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v) {
        // Collects the texts depth first, parent before children, so the order matches how the
        // rows read on screen, as in job9's "[Recent, Recent, Recent, 1, 1, , , , ]".
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static AbsListView list(FragmentActivity a, Class<? extends Fragment> cls) {
        // The first fragment of the class wins; null when the activity holds none. The fragment's
        // view must contain android.R.id.list.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return (AbsListView) f.getView().findViewById(android.R.id.list);
        return null;
    }

    /** Opens the album and taps its photo in the given row, newest first, below the day header and the camera tile. */
    private PhotoActivity openFromGrid(int row) throws Exception {
        GroupActivity group = (GroupActivity) open(new Intent(Intent.ACTION_VIEW, Groups.buildGroupUri(gid)));
        AbsListView grid = list(group, GroupPhotoFragment.class);
        // Children 0 to 3 are the day header cells and the camera tile (job9 reaches the camera by
        // tapping child 3), so row 0 is child 4. The wait makes sure that child is laid out before
        // it is clicked.
        Host.waitFor(() -> grid.getChildCount() > 4 + row);
        grid.getChildAt(4 + row).performClick();
        PhotoActivity photo = (PhotoActivity) follow(group);
        settle(photo);
        return photo;
    }

    /** Lets the photo screen's loaders (the photos, the page's star) finish, as a user waits for the page to show. */
    private static void settle(PhotoActivity photo) throws Exception {
        // An AsyncTaskLoader's mTask is null while no load is running, so it is read by reflection
        // to tell whether a load has finished.
        java.lang.reflect.Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        task.setAccessible(true);
        // Three passes over loaders 0 and 1, so that a load started when an earlier result was
        // delivered is waited for as well.
        for (int pass = 0; pass < 3; pass++) {
            for (int id = 0; id < 2; id++) {
                Loader<Cursor> loader = photo.getSupportLoaderManager().getLoader(id);
                // The load's result is delivered on the main looper, so it is idled while waiting.
                if (loader != null) Host.waitFor(() -> task.get(loader) == null);
            }
            Host.idle();
        }
    }

    /** The pager moves to the page and settles, as after a swipe; the frames drawn meanwhile run its scroller. */
    private static void swipe(PhotoActivity photo, int page) throws Exception {
        ViewPager pager = ((PritaTixPhotoLayout) photo.findViewById(R.id.pager_container)).getOverscrollView();
        pager.setCurrentItem(page);
        // Sixty 16 ms frames give the pager about 960 ms of looper time. computeScroll is called
        // by hand because nothing draws under Robolectric.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        settle(photo);
    }

    /** Toggles the comments panel; returns its list when it opens. */
    private static ListView comments(PhotoActivity photo) throws Exception {
        // The same tap opens and closes the panel, so callers call this twice to close it again;
        // they only use the list returned by an opening call.
        photo.findViewById(R.id.comment_wrapper).performClick();
        Host.idle();
        return (ListView) photo.findViewById(R.id.overlay).findViewById(android.R.id.list);
    }

    /** Long-presses the row showing the text; returns the context menu's items. */
    private static List<String> contextMenu(ListView list, String text) {
        // Every visible row whose texts include the text is long-pressed; the menu items are then
        // read from the latest alert dialog.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performLongClick();
        Host.idle();
        return menuItems();
    }

    private static List<String> menuItems() {
        List<String> items = new ArrayList<>();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Each item's toString is the label shown, for example "Copy", "Delete" or "Cancel".
        for (int j = 0; j < menu.getAdapter().getCount(); j++) items.add(menu.getAdapter().getItem(j).toString());
        return items;
    }

    private static void pick(String item) {
        // The item is clicked by its position in the latest dialog, so the label must match one of
        // menuItems exactly.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItems().indexOf(item));
        Host.idle();
    }

    @Test
    public void job9AlbumScreen() throws Exception {
        photo(bob, 0x3366cc, "camera");
        Photo mine = photo(ann, 0xcc6633, "gallery");
        // The star and the comment on Ann's photo give it the two "1" counts in the grid, one row
        // in the starred tab and two entries in the activity feed.
        bob.service.starPhoto(mine.getId(), gid);
        String commentId = bob.service.addComment(mine.getId(), "Lovely", gid, "c" + bob.id).getCommentId().toString();
        ann.signInApp();
        sync();

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ListView albums = (ListView) main.findViewById(android.R.id.list);
        Host.waitFor(() -> albums.getCount() > 1);
        shadowOf(albums).performItemClick(0);
        GroupActivity group = (GroupActivity) follow(main);
        AbsListView grid = list(group, GroupPhotoFragment.class);
        Host.waitFor(() -> grid.getChildCount() > 5);
        // A day header over the camera tile and the photos with their star and comment counts.
        assertEquals("[Recent, Recent, Recent, 1, 1, , , , ]", texts(grid).toString());
        grid.getChildAt(3).performClick();
        assertEquals(Camera.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(4).performClick();
        // Peek leaves the intent on the queue for follow() to open. The URI carries the photo's
        // local _id, not its server id.
        assertEquals(Groups.buildGroupPhotoUri(gid, localId(mine.getId())), shadowOf(group).peekNextStartedActivity().getData());
        assertTrue(follow(group) instanceof PhotoActivity);

        AbsListView starred = list(group, GroupStarPhotoFragment.class);
        Host.waitFor(() -> starred.getAdapter() != null && starred.getChildCount() > 3);
        // A header row over Ann's photo, the only one starred.
        assertEquals(6, starred.getChildCount());
        // Column 1 of the starred tab's cursor holds the server photo id.
        assertEquals(mine.getId(), ((Cursor) starred.getItemAtPosition(3)).getString(1));
        AbsListView feed = list(group, ActivityFragment.class);
        Host.waitFor(() -> feed.getChildCount() == 4);
        // The feed lists events newest first, so row 0 is Bob's comment; clicking it must pass
        // that comment's server id to the photo screen.
        assertEquals("[Bob commented: Lovely, Bob starred a photo of Ann, Ann added a photo, Bob took a photo]", texts(feed).toString());
        shadowOf((ListView) feed).performItemClick(0);
        assertEquals(commentId, shadowOf(group).peekNextStartedActivity().getStringExtra(PhotoActivity.EXTRA_SHOW_COMMENT_ID));
        assertTrue(follow(group) instanceof PhotoActivity);

        shadowOf(group).clickMenuItem(R.id.action_add_photo);
        assertEquals(GalleryPickerActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        shadowOf(group).clickMenuItem(R.id.action_qr_code);
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A QR bitmap of width greater than zero shows that the code was drawn into the popup
        // sheet.
        assertTrue(((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.qr_code)).getDrawable()).getBitmap().getWidth() > 0);
    }

    /** Past the days merged under "Recent", a day's header shows its own date. */
    @Test
    public void job9LaterDayHeaderShowsItsDate() throws Exception {
        // Twelve photos with the default date fall under "Recent"; the thirteenth has an earlier
        // date, so it gets a header of its own.
        for (int i = 0; i < 12; i++) photo(bob, 0x3366cc + i, "camera");
        photo(bob, 0x33cc66, "camera", "1600000000");
        ann.signInApp();
        sync();
        GroupActivity group = (GroupActivity) open(new Intent(Intent.ACTION_VIEW, Groups.buildGroupUri(gid)));
        AbsListView grid = list(group, GroupPhotoFragment.class);
        Host.waitFor(() -> grid.getChildCount() > 4);
        // The last photo is only laid out once the grid has scrolled to it; 100 ms of looper time
        // lets the list lay out again.
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(grid.getCount() - 1, grid.getLastVisiblePosition());
        // 1600000000000L is the thirteenth photo's dateTaken of 1600000000 seconds times 1000, in
        // milliseconds.
        assertTrue(texts(grid).contains(UIUtils.formatDateInGallery(app, 1600000000000L)));
    }

    /** After signing up, the flyouts of an empty album lead to the gallery picker, the album's code, then the camera. */
    @Test
    public void job9EmptyAlbumFlyouts() throws Exception {
        ann.signInApp();
        sync();
        // Turned on only after the sync, so the flyouts show on the album screen opened next.
        FlyoutManager.getInstance(app).setNeedNewOnboardingFlyouts(true);
        GroupActivity group = start(GroupActivity.class, GroupActivity.newIntent(gid, "Trip", -1, 0));
        // The album is the first screen this test starts, so its controller is the first one in
        // the list.
        ActivityController<? extends Activity> controller = screens.get(0);
        Host.waitFor(() -> shown(group, R.id.flyout_add_photo));
        group.findViewById(R.id.flyout_add_photo).performClick();
        Host.idle();
        Intent picker = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals(GalleryPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The screen is paused and stopped before the result arrives and restarted after it, as
        // when the picker covers it; the result's photo count of 2 moves the flyouts on to the
        // album's code.
        controller.pause().stop();
        shadowOf(group).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("com.pritatix.extra.photos_count", 2));
        controller.restart().resume();
        Host.waitFor(() -> shown(group, R.id.flyout_qr_code));
        group.findViewById(R.id.flyout_qr_code).performClick();
        Host.idle();
        // The QR popup must be dismissed before the camera flyout shows.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        Host.waitFor(() -> shown(group, R.id.flyout_camera_holder));
        group.findViewById(R.id.flyout_camera_holder).performClick();
        assertEquals(Camera.class.getName(), shadowOf(group).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void job12ViewStarUnstarDownloadShareCodeAndDelete() throws Exception {
        Photo mine = photo(ann, 0xcc6633, "gallery");
        Photo his = photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();

        // Both photos share a date, and the grid's row 1 is Ann's own photo, which is page 1 in
        // the pager; page 0 is Bob's.
        PhotoActivity photo = openFromGrid(1);
        // The first photo viewed asks for a rating; "later" keeps it away for a day.
        AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rater.isShowing() && rater.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        // The neutral button is "later"; the last lines of this test check that the dialog does
        // not come back.
        rater.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Ann", text(photo, R.id.user_name));
        assertTrue(shown(photo, R.id.delete_photo));
        swipe(photo, 0);
        assertEquals("Bob", text(photo, R.id.user_name));
        // The delete button shows only on the signed-in user's own photos.
        assertFalse(shown(photo, R.id.delete_photo));

        // Star and unstar: the count and the starred-by list follow; the server gets each at the next sync.
        photo.findViewById(R.id.star_wrapper).performClick();
        assertEquals("1", text(photo, R.id.stars_count));
        ListView starred = comments(photo);
        Host.waitFor(() -> texts(starred).contains("Starred by Ann"));
        // The second tap closes the panel before the sync, so the sync runs with the comments
        // panel closed.
        comments(photo);
        sync();
        assertTrue(serverLog().contains("star " + his.getId() + " by " + ann.id));
        photo.findViewById(R.id.star_wrapper).performClick();
        assertEquals("0", text(photo, R.id.stars_count));
        ListView unstarred = comments(photo);
        Host.waitFor(() -> texts(unstarred).contains("No stars yet"));
        comments(photo);
        sync();
        assertTrue(serverLog().contains("unstar " + his.getId() + " by " + ann.id));
        // After the unstar syncs, the photo has no star rows left in the store.
        assertEquals(0, count(Photos.buildStarUri(his.getId())));

        photo.findViewById(R.id.download).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Photo saved to the gallery", ShadowToast.getTextOfLatestToast());
        photo.findViewById(R.id.share).performClick();
        Host.waitFor(() -> shadowOf(photo).peekNextStartedActivity() != null);
        Intent share = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is read back through the resolver; 64 is the width of the photo
        // Api.jpeg made.
        try (InputStream in = app.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }

        // A long press pops up the photo's code: its link as a QR code.
        View frame = (View) photo.findViewById(R.id.pager_container).getParent();
        // A down event with no matching up, followed by a second of looper time, is taken as a
        // long press.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> shown(photo, R.id.photo_code));
        assertTrue(((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo_code)).getDrawable()).getBitmap().getWidth() > 0);
        photo.findViewById(R.id.done).performClick();
        Host.idle();
        assertFalse(shown(photo, R.id.photo_code));

        swipe(photo, 1);
        photo.findViewById(R.id.delete_photo).performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pager shrinking to one page shows the local delete took effect before any sync ran.
        Host.waitFor(() -> ((PritaTixPhotoLayout) photo.findViewById(R.id.pager_container)).getOverscrollView().getAdapter().getCount() == 1);
        sync();
        assertTrue(serverLog().contains("delete " + mine.getId()));
        assertEquals(0, count(Photos.buildPhotoUri(mine.getId())));

        photo.finish();
        // With one photo left it is in row 0; this second photo view must not bring the rating
        // dialog back.
        openFromGrid(0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Opened with the photo-code extra, the screen pops up the photo's code. */
    @Test
    public void photoCodeOpensWhenTheScreenIsAskedForIt() throws Exception {
        Photo his = photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();
        PhotoActivity photo = (PhotoActivity) open(new Intent(Intent.ACTION_VIEW, Groups.buildGroupPhotoUri(gid, localId(his.getId())))
                .putExtra("com.pritatix.extra.photo_code", true));
        settle(photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown(photo, R.id.photo_code));
    }

    /** After a turn of the phone the photo's code still shows, and still closes. */
    @Test
    public void photoCodeClosesAfterARotation() throws Exception {
        photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();
        PhotoActivity photo = openFromGrid(0);
        View frame = (View) photo.findViewById(R.id.pager_container).getParent();
        frame.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> shown(photo, R.id.photo_code));
        PhotoActivity turned = (PhotoActivity) screens.get(screens.size() - 1).recreate().get();
        settle(turned);
        assertTrue(shown(turned, R.id.photo_code));
        turned.findViewById(R.id.done).performClick();
        Host.idle();
        assertFalse(shown(turned, R.id.photo_code));
    }

    @Test
    public void notificationOpensThePhotoByItsServerId() throws Exception {
        Photo mine = photo(ann, 0xcc6633, "gallery");
        Photo his = photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();
        // Ann's photo happens to have Bob's photo's server id as its local _id.
        ContentValues v = new ContentValues();
        // Bob's row is moved out of the way first, so Ann's row can take his server id as its _id
        // without two rows sharing a key.
        v.put("_id", 1000000);
        app.getContentResolver().update(Photos.buildBaseUri(localId(his.getId())), v, null, null);
        v.put("_id", Long.parseLong(his.getId()));
        app.getContentResolver().update(Photos.buildBaseUri(localId(mine.getId())), v, null, null);

        // The intent GcmIntentService puts in the notification about Bob's photo.
        PhotoActivity photo = (PhotoActivity) open(new Intent(Intent.ACTION_VIEW, Groups.buildGroupPhotoUri(gid, his.getId()))
                .putExtra(PhotoActivity.EXTRA_FROM_NOTIFICATION, true));
        settle(photo);
        assertEquals("Bob", text(photo, R.id.user_name));
    }

    @Test
    public void job13CommentsAddCopyDeleteAndDraft() throws Exception {
        Photo his = photo(bob, 0x3366cc, "camera");
        photo(bob, 0x33cc66, "camera");
        bob.service.addComment(his.getId(), "Nice light", gid, "c" + bob.id);
        ann.signInApp();
        sync();

        PhotoActivity photo = openFromGrid(1);
        ListView list = comments(photo);
        EditText box = (EditText) photo.findViewById(R.id.new_message);
        // Text made only of spaces must not be sent: the comment count stays at Bob's one comment.
        box.setText("   ");
        photo.findViewById(R.id.send).performClick();
        assertEquals(1, count(Photos.buildCommentUri(his.getId())));
        box.setText("Great shot");
        photo.findViewById(R.id.send).performClick();
        assertEquals("", box.getText().toString());
        sync();
        // Only a row that has been uploaded has its server comment_id, which the delete is later
        // checked against in the server log.
        Cursor c = app.getContentResolver().query(Photos.buildCommentUri(his.getId()), new String[]{"comment_id"},
                "comment_message=? AND comment_uploaded=?", new String[]{"Great shot", "1"}, null);
        assertTrue(c.moveToFirst());
        String commentId = c.getString(0);
        c.close();
        assertTrue(serverLog().contains("comment " + his.getId() + " Great shot"));

        Host.waitFor(() -> texts(list).contains("Great shot"));
        // Copy and Delete are offered on Ann's own comment; Bob's comment below gets only Copy and
        // Cancel.
        assertEquals("[Copy, Delete, Cancel]", contextMenu(list, "Great shot").toString());
        pick("Copy");
        assertEquals("Great shot", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        contextMenu(list, "Great shot");
        pick("Delete");
        Host.waitFor(() -> !texts(list).contains("Great shot"));
        sync();
        assertTrue(serverLog().contains("uncomment " + commentId));
        // Back to Bob's one comment once Ann's deletion has synced.
        assertEquals(1, count(Photos.buildCommentUri(his.getId())));
        // Someone else's comment can be copied, not deleted.
        assertEquals("[Copy, Cancel]", contextMenu(list, "Nice light").toString());
        pick("Cancel");

        // A draft is kept per photo.
        box.setText("Half a thought");
        comments(photo);
        swipe(photo, 0);
        comments(photo);
        assertEquals("", text(photo, R.id.new_message));
        comments(photo);
        swipe(photo, 1);
        comments(photo);
        assertEquals("Half a thought", text(photo, R.id.new_message));
    }

    /** An upload that ends while the comments of a photo are open, just after a sync removed the photo. */
    @Test
    public void uploadEndsWhileTheCommentsOfARemovedPhotoOpen() throws Exception {
        Photo his = photo(bob, 0x3366cc, "camera");
        photo(bob, 0x33cc66, "camera");
        ann.signInApp();
        sync();
        PhotoActivity photo = openFromGrid(1);
        // The photo is removed from the store while its screen is still open, as a sync would
        // remove it.
        app.getContentResolver().delete(Photos.buildPhotoUri(his.getId()), null, null);
        comments(photo);
        // The event bus logs "Could not dispatch" under the tag "Event" when a subscriber throws,
        // so no such line means the screen handled the upload event for the missing photo.
        PritaTix.getEventBus().post(new UploadCompletedEvent(UUID.randomUUID().toString(), "1"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) assertFalse(item.msg, item.msg.startsWith("Could not dispatch"));
    }

    /** The phone is turned just as an empty comment list opens, before its keyboard comes up. */
    @Test
    public void commentsTurnedAsTheyOpen() throws Exception {
        photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();
        PhotoActivity photo = openFromGrid(0);
        ActivityController<? extends Activity> screen = screens.get(screens.size() - 1);
        photo.findViewById(R.id.comment_wrapper).performClick();
        // Only the tasks due are run, one by one, so the turn comes right after the list's first load.
        long end = System.currentTimeMillis() + 20000;
        // The loop stops once comment_box is laid out with height 600, which happens after the
        // list's first load. Running one task at a time leaves the rest of the queue for after the
        // turn.
        while (photo.findViewById(R.id.comment_box) == null || photo.findViewById(R.id.comment_box).getLayoutParams().height != 600) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The test passes if the recreated screen and 200 ms of looper time after it raise
        // nothing.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** After a turn of the phone the comments still say who starred the photo. */
    @Test
    public void starredByListOutlastsARotation() throws Exception {
        photo(bob, 0x3366cc, "camera");
        ann.signInApp();
        sync();
        PhotoActivity photo = openFromGrid(0);
        photo.findViewById(R.id.star_wrapper).performClick();
        ListView starred = comments(photo);
        Host.waitFor(() -> texts(starred).contains("Starred by Ann"));
        // recreate() returns a new activity instance; its loaders must load the star again before
        // the list can show it.
        PhotoActivity turned = (PhotoActivity) screens.get(screens.size() - 1).recreate().get();
        settle(turned);
        ListView list = (ListView) turned.findViewById(R.id.overlay).findViewById(android.R.id.list);
        Host.waitFor(() -> texts(list).size() > 0);
        assertTrue(texts(list).contains("Starred by Ann"));
    }

    @Test
    public void starAndCommentOnAnUploadingPhotoReachTheServerAfterItsUpload() throws Exception {
        ann.signInApp();
        sync();
        // A photo just picked in the gallery, as ImageActivity stores it: its uuid is its temporary photo_id.
        String path = Api.jpeg(0x66cc33).file().getPath(), uuid = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        // The file path doubles as both image URLs, so the screens can show the photo before any
        // server URL exists.
        for (String column : new String[]{"photo_file_path", "photo_large_url", "photo_thumbnail_url"}) v.put(column, path);
        v.put("photo_date_taken", System.currentTimeMillis() / 1000);
        v.put("updated", System.currentTimeMillis());
        v.put("group_id", gid);
        v.put("photo_owner_id", ann.id);
        v.put("photo_type", "gallery");
        v.put("photo_uuid", uuid);
        // Until the upload ends, photo_id holds the uuid, so the star and the comment below are
        // first recorded against that uuid.
        v.put("photo_id", uuid);
        app.getContentResolver().insert(Photos.CONTENT_URI, v);

        PhotoActivity photo = openFromGrid(0);
        // The indicator shows while the photo is not yet uploaded.
        assertTrue(shown(photo, R.id.upload_indicator));
        photo.findViewById(R.id.star_wrapper).performClick();
        comments(photo);
        ((EditText) photo.findViewById(R.id.new_message)).setText("Just now");
        photo.findViewById(R.id.send).performClick();
        sync();
        // After the first sync the photo is uploaded and its row holds the server id that the star
        // and the comment must end up using.
        Cursor c = app.getContentResolver().query(Photos.CONTENT_URI, new String[]{"photo_id"}, "photo_uploaded=?", new String[]{"1"}, null);
        assertTrue(c.moveToFirst());
        String id = c.getString(0);
        c.close();
        // The second sync sends the star and the comment under the server id, which the server log
        // must then show.
        sync();
        assertTrue(serverLog().containsAll(Arrays.asList("star " + id + " by " + ann.id, "comment " + id + " Just now")));
    }
}
