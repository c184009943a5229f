/*
 * Tests how pushes sent to Ann become tray notifications, tap back stacks, synced photos, tracking
 * lines or event-bus posts under Robolectric. setUp registers Ann and Bob, has Bob create an album
 * with Ann as a member, and then signs Ann into the app, so Ann's id must exist before newGroup
 * runs. Each test has Bob upload through his service and calls push, which overlays its pairs on a
 * default album payload and hands the JSON to Host.push. The only and tapStack helpers read the
 * single active notification and the intents its tap would start, and open starts one of those
 * intents the way the system would resolve it.
 */
package com.pritatix;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;

import com.pritatix.event.NewGroupNotificationEvent;
import com.pritatix.gcm.GcmIntentService;
import com.pritatix.model.Photo;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.receiver.CloseNotificationReceiver;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.NotificationUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes delivered as JPush does, from the album list in the background or a screen in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    /**
     * Filled by onEvent, but only while a test has registered this object on the app's event bus.
     */
    private final List<NewGroupNotificationEvent> events = new ArrayList<>();
    /**
     * Ann is the receiving, signed-in user; Bob creates the album and sends every push.
     */
    private Api ann, bob;
    private String groupId;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Gives the emulated device a camera, which the camera screen reached from the take-photo
        // push needs.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PritaTix.clearNotification();
        ann = Api.register("Ann");
        bob = Api.register("Bob");
        // Bob creates the album with Ann as a member, so Ann can see both the album and Bob's
        // photos.
        groupId = newGroup("Trip");
        ann.signInApp();
    }

    /**
     * The event bus calls this when the app posts foreground news instead of showing a
     * notification.
     */
    public void onEvent(NewGroupNotificationEvent event) {
        events.add(event);
    }

    private String newGroup(String name) {
        // The client key joins the name and Bob's id, for example "g-Trip7" if Bob's id were 7, so
        // albums with different names get different keys.
        return String.valueOf(bob.service.createGroup(name, "[" + ann.id + "]", "[]", "[]", "[]", "g-" + name + bob.id, "trip").getGroup().getId());
    }

    private Photo addPhoto() throws Exception {
        // The nanoTime suffix gives each upload its own key, so repeated calls add separate
        // photos.
        return bob.service.createPhoto(groupId, new TypedString("p-" + System.nanoTime()), new TypedString("0"), new TypedString("0"),
                new TypedString("1700000000"), Api.jpeg(0x3366cc), new TypedString("gallery"), new TypedString("0"),
                new TypedString("0"), new TypedString("0")).getPhoto();
    }

    /** Bob's push to Ann about the album, as the server sends it; pairs override or add keys. */
    private void push(Object... pairs) throws Exception {
        // The default is an alerting album push whose message template has placeholders; the tests
        // expect them filled in, as in "Bob added 1 photo".
        JSONObject json = new JSONObject().put("target_user_id", ann.id).put("type", "add photo").put("alert", true)
                .put("sound", true).put("group_id", groupId).put("group_name", "Trip").put("user_id", bob.id)
                .put("user_name", "Bob").put("message", "%name% added %count% photo%plural%");
        // Pairs are read two at a time, and a later put replaces a default. With org.json, a null
        // value removes the key, which is how the create push drops group_id.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        Host.push(json.toString());
    }

    private Intent[] tapStack() {
        // The saved intents are the back stack a tap would build: index 0 is the root screen and
        // the last entry is the one shown.
        return shadowOf(only().contentIntent).getSavedIntents();
    }

    private Notification only() {
        // Fails when a push posted nothing or left a second notification, so every caller also
        // checks that pushes replace each other.
        assertEquals(1, manager.getActiveNotifications().length);
        return manager.getActiveNotifications()[0].getNotification();
    }

    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Opens the screen an intent names, as the system resolves it. */
    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The MIME type is resolved so that a content URI matches the screen's intent filter; the
        // untyped intent is still passed to the activity, as a tap would deliver it.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        String name = typed.resolveActivity(app.getPackageManager()).getClassName();
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    private int photos() {
        // Counts the album's photos in the local provider, which is only what a sync has stored.
        Cursor c = app.getContentResolver().query(Groups.buildPhotosDirUri(groupId), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void albumPushesSyncAndOpenTheAlbumOrItsCamera() throws Exception {
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the album list registers for pushes; the test waits for the registration id and
        // then checks that the token was reported for Ann.
        Host.waitFor(() -> !AppUtils.getRegistrationId(app).isEmpty());
        assertTrue(Host.printed("Push token of user " + ann.id + ": jpush " + AppUtils.getRegistrationId(app)));
        // Pausing and stopping the list puts the app in the background, so the pushes that follow
        // go to the tray.
        list.pause().stop();
        Host.runRequested();

        addPhoto();
        push("type", "take photo", "land_on", "camera", "nsid", 72);
        // The take-photo push synced the album, so Bob's upload is now stored locally.
        assertEquals(1, photos());
        Intent[] camera = tapStack();
        // The album push replaces the camera notification; only() confirms that just one remains.
        push("land_on", "album", "nsid", 71, "message", "%name% added a photo");
        Notification n = only();
        assertEquals("Trip", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob added a photo", n.extras.getString(Notification.EXTRA_TEXT));
        Intent[] album = tapStack();
        assertEquals(MainActivity.class.getName(), cls(album[0]));
        assertEquals(Groups.buildGroupUri(groupId), album[1].getData());
        // The tap's top intent, a group URI, resolves to the album screen, and opening it reports
        // nsid 71 as tracked.
        assertTrue(open(album[1]).get() instanceof GroupActivity);
        Host.waitFor(() -> Host.printed("Tracked for user " + ann.id + ": /track_server_notification {nsid=71}"));

        // The camera stack opens the album first, and that screen then starts the camera.
        Activity group = open(camera[1]).get();
        assertEquals(com.pritatix.camera.Camera.class.getName(), cls(shadowOf(group).getNextStartedActivity()));
    }

    @Test
    public void commentPushShowsItsPicturesAndOpensThePhoto() throws Exception {
        Photo photo = addPhoto();
        push("type", "add comment", "message", "%name% commented", "land_on", "photo", "photo_id", photo.getId(), "nsid", 81,
                "photo_url", photo.getLargeUrl(), "icon_url", photo.getThumbnailUrl());
        Notification n = only();
        assertEquals("Bob commented", n.extras.getString(Notification.EXTRA_TEXT));
        // The photo and icon URLs become the expanded picture and the large icon.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        Intent[] stack = tapStack();
        // Three screens deep: album list, album, then the photo with its comments open.
        assertEquals(3, stack.length);
        assertEquals(Groups.buildGroupPhotoUri(groupId, photo.getId()), stack[2].getData());
        assertTrue(stack[2].getBooleanExtra("com.pritatix.extra.showComment", false));
        assertTrue(open(stack[2]).get() instanceof PhotoActivity);
        Host.waitFor(() -> Host.printed("Tracked for user " + ann.id + ": /track_server_notification {nsid=81}"));
        // Opening the photo from the tap also removes its notification.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void settingsPushesOpenTheirScreensAboveTheAlbumList() throws Exception {
        push("type", "add people", "land_on", "album settings", "nsid", 91);
        Intent[] stack = tapStack();
        assertEquals(Groups.buildGroupUri(groupId), stack[1].getData());
        // Album settings sit above the album, which sits above the list.
        assertEquals(GroupDetailActivity.class.getName(), cls(stack[2]));
        push("type", "profile", "land_on", "profile settings");
        assertArrayEquals(new String[]{MainActivity.class.getName(), ProfileActivity.class.getName()},
                new String[]{cls(tapStack()[0]), cls(tapStack()[1])});
        // With group_id removed, the create push still builds a stack from the list to the
        // create-album screen.
        push("type", "create", "group_id", null, "land_on", "create album");
        assertEquals(CreateGroupActivity.class.getName(), cls(tapStack()[1]));
        push("type", "add people", "land_on", "album list", "nsid", 92);
        // Landing on the album list needs no second screen; the nsid travels as an extra on the
        // root intent.
        assertEquals(1, tapStack().length);
        assertEquals(92, tapStack()[0].getIntExtra(GcmIntentService.EXTRA_NSID, 0));
        // The stack saved from the first push still reports nsid 91 after later pushes replaced
        // its notification.
        assertTrue(open(stack[2]).get() instanceof GroupDetailActivity);
        Host.waitFor(() -> Host.printed("Tracked for user " + ann.id + ": /track_server_notification {nsid=91}"));

        // The close broadcast, given id 1, leaves the tray empty.
        app.sendBroadcast(new Intent(app, CloseNotificationReceiver.class).putExtra("com.pritatix.extra.close_notification_id", 1));
        Host.idle();
        assertEquals(0, manager.getActiveNotifications().length);

        // The photo hint's tap is tracked by the screen it opens.
        NotificationUtils.postAddPhotoHintNotification(app, 5, 0);
        open(tapStack()[1]);
        Host.waitFor(() -> Host.printed("Tracked for user " + ann.id
                + ": /track_app_notification {action=click, notification_name=track_app_notification, sample_id=0}"));
    }

    @Test
    public void pushesAreDroppedForOthersAndForWhatIsOnScreen() throws Exception {
        final MediaPlayer[] cling = new MediaPlayer[1];
        // Each sound the app loads reports a 400 ms duration with no preparation delay, and the
        // listener captures the player created for the cling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> cling[0] = player);
        PritaTix.getEventBus().register(this);
        try {
            addPhoto();
            // A push for another user is dropped, and so are malformed JSON and a null body.
            // Neither stores a photo nor notifies.
            push("target_user_id", bob.id);
            Host.push("{broken");
            Host.push(null);
            assertEquals(0, photos());
            assertEquals(0, manager.getActiveNotifications().length);

            // What is on screen is not notified, even when the push asks to show in the tray.
            ActivityController<? extends Activity> album = open(GroupActivity.newIntent(groupId, "Trip", -1, -1));
            String photoId = addPhoto().getId();
            push("photo_id", photoId, "show_in_nc", true);
            album.pause().stop();
            open(new Intent(Intent.ACTION_VIEW, Groups.buildGroupPhotoUri(groupId, photoId)));
            // Waits until the app records the opened photo as current, since the star push is
            // filtered against that id.
            Host.waitFor(() -> photoId.equals(PritaTix.get(app).getCurrentPhotoId()));
            push("type", "star photo", "photo_id", photoId, "show_in_nc", true);
            assertEquals(0, manager.getActiveNotifications().length);
            assertEquals(0, events.size());

            // In the foreground other news plays the cling and goes to the bus, not the tray.
            push("photo_id", "other");
            assertEquals(0, manager.getActiveNotifications().length);
            assertEquals(groupId, events.get(0).groupId);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(cling[0]).getState());
        } finally {
            PritaTix.getEventBus().unregister(this);
        }
    }

    @Test
    public void aggregatedPushesMergeIntoOneSummary() throws Exception {
        // With sound and alert both true, the summary uses every default; increment 1 gives the
        // singular "1 photo".
        push("aggregate", true, "increment", 1, "photo_id", "p1", "photo_url", addPhoto().getLargeUrl());
        Notification n = only();
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Bob added 1 photo", n.tickerText.toString());
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        // Increments add up: 1 + 2 = 3, and the plural suffix becomes "s".
        push("aggregate", true, "increment", 2, "photo_id", "p2");
        n = only();
        assertEquals("Trip", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob added 3 photos", n.extras.getString(Notification.EXTRA_TEXT));

        push("aggregate", true, "type", "add comment", "message", "%name% commented", "photo_id", "p1");
        n = only();
        assertEquals("Bob commented", n.extras.getString(Notification.EXTRA_TEXT));
        // A second kind of update in the same album turns the summary into one line per kind,
        // oldest first.
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Bob added 3 photos", lines[0].toString());
        assertEquals("Bob commented", lines[1].toString());
        Intent[] stack = tapStack();
        // The tap follows the latest update, so it opens photo p1.
        assertEquals(Groups.buildGroupPhotoUri(groupId, "p1"), stack[2].getData());

        // An update from a second album makes the summary app-wide: 3 photos + 1 comment + 1 Hike
        // update = 5 updates from 2 albums. Its tap opens only the album list.
        push("aggregate", true, "group_id", newGroup("Hike"), "group_name", "Hike");
        n = only();
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_updates_from_group, 5, "s", 2, "s"), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, tapStack().length);
    }
}
