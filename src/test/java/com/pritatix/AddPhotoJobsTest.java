/*
 * Runs the add-photo work under Robolectric: the gallery picker, the camera screen, uploads, the
 * new-picture hint, face counting and database upgrades. Shadows replace the camera's picture
 * callback and the native face detector with values each test presets. MediaProvider gives the app
 * a media store to query. Tests build an album through album() and drive grids with predicate
 * helpers that find cells by what they show. They then check the app's photo rows and Bob's event
 * log on the server. setUp registers the media provider and two cameras before each test, and
 * tearDown destroys the screens opened through open().
 */
package com.pritatix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.camera.Camera;
import com.pritatix.fragment.GroupPhotoFragment;
import com.pritatix.model.Photo;
import com.pritatix.model.event.AddPhotoEvent;
import com.pritatix.model.event.Event;
import com.pritatix.provider.PritatixContract.Activities;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.provider.PritatixContract.Photos;
import com.pritatix.receiver.NotificationReceiver;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.MigrateActivityPhotoIdsService;
import com.pritatix.utils.MigrateGroupPhotoSelfStarredService;
import com.pritatix.utils.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import static com.pritatix.receiver.TakePictureReceiver.ADD_PHOTO_NOTIFICATION_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding photos: gallery (job 10), camera (job 11), photo hints (job 16), background work (job 18). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreensTest.SizedSurfaceView.class, ScreensTest.SizedGLSurfaceView.class,
        AddPhotoJobsTest.DeviceCamera.class, AddPhotoJobsTest.DeviceFaceDetector.class})
public class AddPhotoJobsTest {

    /** The device's camera hands the picture callback the JPEG its sensor took (the stock shadow: none). */
    @Implements(android.hardware.Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static so the test can set it before the camera screen takes a picture; it stays set for
         * later tests.
         */
        static byte[] sensorJpeg;
        @RealObject private android.hardware.Camera camera;

        /**
         * Only the JPEG callback is called, at once, with the preset bytes; the shutter and raw
         * callbacks are not used.
         */
        @Implementation protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
            jpeg.onPictureTaken(sensorJpeg, camera);
        }
    }

    /** The device's native face-detection library: reports the faces it sees, with their confidence. */
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * The number of confidences is the number of faces found. side keeps the shorter side of
         * the last bitmap searched, for the face test to check.
         */
        static float[] confidences = {};
        static int side;

        /**
         * Replaces the native detection step: it reports as many faces as there are preset
         * confidences.
         */
        @Implementation protected int fft_detect(Bitmap bitmap) {
            side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            return confidences.length;
        }

        @Implementation protected void fft_get_face(FaceDetector.Face face, int i) {
            // Writes the private field through reflection, so the face reports the preset
            // confidence for index i.
            ReflectionHelpers.setField(face, "mConfidence", confidences[i]);
        }
    }

    /** The device's media store, which Robolectric lacks: image rows of files, bucketed by folder. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database, so every test starts with an empty store and it is gone once
         * closed.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the columns the app reads from the media store are created.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                    + " datetaken INTEGER, orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER, latitude REAL, longitude REAL)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // An item URI ending in a number selects that row. For item 5 with "mime_type=?", the
            // selection becomes "_id=5 AND (mime_type=?)".
            if (uri.getLastPathSegment().matches("\\d+")) {
                selection = "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The bucket is derived from the folder: the hash of its lower-cased path is the id
            // and its last name is the display name. Files in DCIM/Camera therefore share one
            // bucket named "Camera".
            File dir = new File(values.getAsString(Media.DATA)).getParentFile();
            values.put(Media.BUCKET_ID, String.valueOf(dir.getPath().toLowerCase().hashCode()));
            values.put(Media.BUCKET_DISPLAY_NAME, dir.getName());
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file is opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(column(uri, Media.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return column(uri, Media.MIME_TYPE);
        }

        /**
         * Reads one column of the row the URI names; null when there is no such row.
         */
        private String column(Uri uri, String column) {
            try (Cursor c = query(uri, new String[]{column}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        /**
         * Updates and deletes change nothing and report zero rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public void shutdown() {
            db.close();
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Registering under MediaStore.AUTHORITY makes the app's queries on media URIs reach this
        // provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CameraInfo back = new CameraInfo(), front = new CameraInfo();
        // Camera 0 faces back, turned 90 degrees; camera 1 faces front, turned 270. The camera
        // test expects these ids before and after switching.
        back.orientation = 90;
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Screens are closed after each test, as the app's process ends. */
    @After
    public void tearDown() {
        // Only screens built through open() are tracked and closed.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        media.shutdown();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    // Every pixel gets the one colour. The format follows the file name: .png writes PNG, anything
    // else JPEG.
    private static File jpeg(int rgb, int w, int h, File file) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, rgb);
        ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** A picture file in a folder of the device, added to the media store as a camera app does. */
    private long picture(String folder, String name, int w, int h, long takenMs) throws Exception {
        // The file is written under the public folder first, then the row is inserted with its
        // path, type, date and size. Its id is returned.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        ContentValues v = new ContentValues();
        v.put(Media.DATA, jpeg(0x3366cc, w, h, file).getPath());
        v.put(Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(Media.DATE_TAKEN, takenMs);
        v.put(Media.WIDTH, w);
        v.put(Media.HEIGHT, h);
        return ContentUris.parseId(resolver.insert(Media.EXTERNAL_CONTENT_URI, v));
    }

    /** Ann's album with Bob in it; Ann is signed in and synced. */
    private String album(Api ann, Api bob) throws Exception {
        // Ann creates the album with Bob in it, signs in and syncs. The app's database then holds
        // the group before any screen opens.
        String gid = String.valueOf(ann.service.createGroup("Trip", "[" + bob.id + "]", "[]", "[]", "[]", "g-" + ann.id, "trip")
                .getGroup().getId());
        ann.signInApp();
        EventSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        Host.runRequested();
        return gid;
    }

    /** The given column of the album's photo rows, in the order they were added. */
    private List<String> rows(String gid, String column) {
        List<String> values = new ArrayList<>();
        // Sorting by _id gives insertion order.
        try (Cursor c = resolver.query(Photos.CONTENT_URI, new String[]{column}, "group_id=?", new String[]{gid}, "_id")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** The album's photos on the server, as Bob's event log brings them. */
    private static List<Photo> serverPhotos(Api bob, String gid) {
        List<Photo> photos = new ArrayList<>();
        // Reading the log from 0 returns the album's whole history; only add-photo events are
        // kept, in log order.
        for (Event e : bob.service.groupEventLog(gid, 0L).getEvents()) {
            if (e instanceof AddPhotoEvent) photos.add(((AddPhotoEvent) e).getPhoto());
        }
        return photos;
    }

    // Uploads the file to the album as the given user with the camera method; the same file is
    // returned so the caller can use its path.
    private static TypedFile photo(Api bob, String gid, String uuid, TypedFile file) {
        bob.service.createPhoto(gid, new TypedString(uuid), new TypedString("0"), new TypedString("0"), new TypedString("1700000000"),
                file, new TypedString("camera"), new TypedString("0"), new TypedString("0"), new TypedString("0"));
        return file;
    }

    // Counts only the cells laid out now, not every item the adapter has.
    private static int shown(GridView grid, Predicate<View> which) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) if (which.test(grid.getChildAt(i))) n++;
        return n;
    }

    private static Predicate<View> loaded(int id) {
        // instanceof is false for a missing view, so a cell without that view never matches.
        return v -> v.findViewById(id) instanceof ImageView && ((ImageView) v.findViewById(id)).getDrawable() != null;
    }

    private static Predicate<View> text(int id, Predicate<String> which) {
        return v -> v.findViewById(id) instanceof TextView && which.test(((TextView) v.findViewById(id)).getText().toString());
    }

    private static Predicate<View> item(GridView grid, long id) {
        // The position comes from the view itself, and the null item check keeps header or empty
        // cells out.
        return v -> grid.getItemAtPosition(grid.getPositionForView(v)) != null && grid.getItemIdAtPosition(grid.getPositionForView(v)) == id;
    }

    private static void tap(GridView grid, Predicate<View> which) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (which.test(grid.getChildAt(i))) {
                // Child index plus the first visible position is the adapter position, e.g. child
                // 2 with position 6 first gives 8.
                int p = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), p, grid.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError("not shown");
    }

    // Pictures chosen in the gallery picker become album rows, are uploaded, and show as done in
    // the album.
    @Test
    public void galleryPhotosGoToTheAlbumAndTheServer() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        String gid = album(ann, bob);
        long now = System.currentTimeMillis(), day = 86400000L;
        String camera = Environment.DIRECTORY_DCIM + "/Camera";
        // Three pictures go in DCIM/Camera and one PNG in Pictures/Screenshots, so the picker
        // shows two buckets.
        long big = picture(camera, "big.jpg", 1600, 1200, now);
        long early = picture(camera, "early.jpg", 640, 480, now - 2 * day);
        picture(camera, "late.jpg", 640, 480, now - 2 * day + 1000);
        picture(Environment.DIRECTORY_PICTURES + "/Screenshots", "shot.png", 300, 200, now - day);

        GroupActivity group = open(GroupActivity.class, new Intent(Intent.ACTION_VIEW, Groups.buildGroupUri(gid)));
        shadowOf(group).clickMenuItem(R.id.action_add_photo);
        GalleryPickerActivity picker = open(GalleryPickerActivity.class, shadowOf(group).getNextStartedActivity());
        GridView albums = (GridView) picker.findViewById(android.R.id.list);
        Host.waitFor(() -> shown(albums, loaded(R.id.thumbnail)) == 2);
        // The Camera bucket lists all three of its pictures.
        assertEquals(1, shown(albums, text(R.id.title, "Camera"::equals).and(text(R.id.count, "3"::equals))));
        tap(albums, text(R.id.title, "Camera"::equals));
        // The picker starts the image screen for a result. The test opens that screen itself and
        // hands its result back below.
        ShadowActivity.IntentForResult forImages = shadowOf(picker).getNextStartedActivityForResult();
        ImageActivity images = open(ImageActivity.class, forImages.intent);
        GridView grid = (GridView) images.findViewById(android.R.id.list);
        Host.waitFor(() -> shown(grid, loaded(R.id.thumb)) == 3);
        tap(grid, item(grid, big));
        tap(grid, text(R.id.date, d -> !d.equals(app.getString(R.string.today))));
        tap(grid, item(grid, early));
        // After the three taps, two pictures are selected: the title says 2, and the rows below
        // are big.jpg and late.jpg.
        assertEquals(app.getString(R.string.selected, "2"), images.getSupportActionBar().getTitle());

        shadowOf(images).clickMenuItem(R.id.action_upload);
        assertEquals(2, shadowOf(images).getResultIntent().getIntExtra(GalleryPickerActivity.ARG_PHOTOS_COUNT, 0));
        // Returning the result to the picker makes it finish.
        shadowOf(picker).receiveResult(forImages.intent, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertTrue(picker.isFinishing());
        List<String> files = rows(gid, "photo_file_path");
        assertTrue(files.get(0).endsWith("big.jpg") && files.get(1).endsWith("late.jpg") && files.size() == 2);
        // The rows exist but nothing is uploaded until the requested work runs.
        assertEquals("[0, 0]", rows(gid, "photo_uploaded").toString());

        Host.runRequested();
        assertEquals("[1, 1]", rows(gid, "photo_uploaded").toString());
        // The local file is kept after its upload.
        assertTrue(new File(files.get(0)).exists());
        List<Photo> onServer = serverPhotos(bob, gid);
        // The row takes the id and large URL the server gave.
        assertEquals(rows(gid, "photo_id").get(0), onServer.get(0).getId());
        assertEquals(onServer.get(0).getLargeUrl(), rows(gid, "photo_large_url").get(0));
        assertEquals("gallery", onServer.get(0).getMethod());
        // The 1600-pixel-wide picture arrives 750 wide, while the 640-wide one keeps its width.
        assertEquals(750, onServer.get(0).getSize().getWidth());
        assertEquals(640, onServer.get(1).getSize().getWidth());
        // The album grid is found in the group screen's photo fragment.
        GridView albumGrid = group.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GroupPhotoFragment)
                .map(f -> (GridView) f.getView().findViewById(android.R.id.list)).findFirst().get();
        Host.waitFor(() -> shown(albumGrid, loaded(R.id.thumb)) == 2);
        // Each uploaded photo's cell showed the done image.
        assertEquals(2, shown(albumGrid, v -> v.findViewById(R.id.upload_indicator) != null && ((ImageView) v.findViewById(R.id.upload_indicator))
                .getDrawable() == ReflectionHelpers.getField(v.findViewById(R.id.upload_indicator), "doneDrawble")));

        // With no bucket the image screen lists every JPEG and PNG.
        GridView all = (GridView) open(ImageActivity.class, new Intent(app, ImageActivity.class)).findViewById(android.R.id.list);
        // Three JPEGs and the PNG make 4.
        Host.waitFor(() -> shown(all, loaded(R.id.thumb)) == 4);
    }

    // A camera picture: filter swipe, switch to the front camera, flash, snap, then the upload.
    @Test
    public void aCameraPictureGoesToTheAlbumAndTheServer() throws Exception {
        // The sensor returns a 64 by 48 JPEG of one colour.
        ByteArrayOutputStream sensor = new ByteArrayOutputStream();
        Files.copy(jpeg(0x2266aa, 64, 48, File.createTempFile("sensor", ".jpg")).toPath(), sensor);
        DeviceCamera.sensorJpeg = sensor.toByteArray();
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        String gid = album(ann, bob);

        GroupActivity group = open(GroupActivity.class, new Intent(Intent.ACTION_VIEW, Groups.buildGroupUri(gid)));
        ((View) group.findViewById(R.id.preview).getParent()).performClick();
        // Clicking the parent of the group screen's preview starts the camera screen, which opens
        // the back camera, id 0.
        Camera camera = open(Camera.class, shadowOf(group).getNextStartedActivity());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        View preview = camera.findViewById(R.id.preview);
        // A swipe from x 300 to 80 at y 200, one step each 50 ms, moves to the cinematic filter,
        // stored as type 1.
        int[][] swipe = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 80}};
        for (int i = 0; i < swipe.length; i++) preview.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, swipe[i][0], swipe[i][1], 200, 0));
        assertEquals(app.getString(R.string.camera_filter_cinematic), ((TextView) camera.findViewById(R.id.filter_name)).getText().toString());
        assertEquals(1, PritaTix.get(app).getCameraFilterType());
        android.graphics.Rect onScreen = new android.graphics.Rect();
        // The filter name must be on screen with a non-zero height.
        assertTrue(camera.findViewById(R.id.filter_name).getGlobalVisibleRect(onScreen) && onScreen.height() > 0);
        camera.findViewById(R.id.switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.flash).performClick();
        camera.findViewById(R.id.snap).performClick();
        // The main looper runs 300 ms of posted work so the snap finishes and the screen closes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(camera.isFinishing());

        assertEquals("[camera]", rows(gid, "photo_type").toString());
        // The front camera marks the photo as a selfie, and the flash tap marks the flash.
        assertEquals("[1]", rows(gid, "photo_is_selfie").toString());
        assertEquals("[1]", rows(gid, "photo_is_flash_light").toString());
        // The 64 by 48 picture is stored 48 wide and arrives 64 high: it was turned a quarter
        // turn.
        assertEquals("[48]", rows(gid, "photo_width").toString());
        Host.runRequested();
        assertEquals("[1]", rows(gid, "photo_uploaded").toString());
        Photo photo = serverPhotos(bob, gid).get(0);
        assertEquals("camera", photo.getMethod());
        BufferedImage uploaded = ImageIO.read(new URL(photo.getLargeUrl()));
        // A pixel near the middle is read; red and blue must be within 8 levels of the sensor
        // colour, allowing for JPEG loss.
        int rgb = uploaded.getRGB(24, 32);
        assertTrue(uploaded.getHeight() == 64 && Math.abs((rgb >> 16 & 0xff) - 0x22) < 8 && Math.abs((rgb & 0xff) - 0xaa) < 8);
    }

    // Of three queued uploads, one the server already has and one unreadable file, the queue still
    // ends with the good photo uploaded.
    @Test
    public void uploadsTheServerRefusesAreDropped() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        String gid = album(ann, bob);
        // The server already has the first (its answer never came back); the second's file is no picture;
        // the third is a good one, after them in the queue.
        File sent = photo(ann, gid, "sent-before", Api.jpeg(0x3366cc)).file();
        // A file holding text, so it cannot be decoded as a picture.
        File broken = new File(app.getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes());
        // The rows are written as the app writes them; the first one's uuid matches the photo
        // already on the server.
        for (File file : new File[]{sent, broken, Api.jpeg(0x44aa66).file()}) {
            ContentValues v = new ContentValues();
            v.put("photo_file_path", file.getPath());
            v.put("updated", System.currentTimeMillis());
            v.put("photo_date_taken", System.currentTimeMillis() / 1000);
            v.put("group_id", gid);
            v.put("photo_type", file == sent ? "camera" : "gallery");
            v.put("photo_uuid", file == sent ? "sent-before" : file.getName());
            v.put("photo_id", file == sent ? "sent-before" : file.getName());
            resolver.insert(Photos.CONTENT_URI, v);
        }
        EventSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        Host.runRequested();
        // Two rows remain and both are uploaded: the broken file's row is gone.
        assertEquals("[1, 1]", rows(gid, "photo_uploaded").toString());
        // The server has two photos, so the one it already had was not added twice.
        assertEquals(2, serverPhotos(bob, gid).size());
        // The dropped row's file stays on disk.
        assertTrue(broken.exists());
    }

    // A burst of recent pictures brings an add-photo notification and an hour-later reminder, each
    // once a day.
    @Test
    public void recentPicturesBringTheAddPhotoHintOnceADay() throws Exception {
        Api ann = Api.register("Ann").signInApp();
        long now = System.currentTimeMillis(), last = 0;
        // One picture is three hours old; four more are 0 to 3 minutes old. last keeps the id of
        // the fourth.
        picture(Environment.DIRECTORY_DCIM, "old.jpg", 64, 48, now - 3 * 3600000L);
        for (int i = 0; i < 4; i++) last = picture(Environment.DIRECTORY_DCIM, i + ".jpg", 64, 48, now - i * 60000L);
        Intent newPicture = new Intent("android.hardware.action.NEW_PICTURE", ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, last));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        Host.broadcast(newPicture);
        // The notification's content intents are kept so the last one, which opens the camera, can
        // be checked.
        Intent[] opens = shadowOf(notifications.getNotification(ADD_PHOTO_NOTIFICATION_ID).contentIntent).getSavedIntents();
        Host.waitFor(() -> Host.printed("Tracked for user " + ann.id + ": /track_app_notification {action=view"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The reminder is due about an hour after now, within a minute.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 3600000L) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
        // The count is 4: the three-hour-old picture is left out.
        assertEquals(4, fired.getIntExtra("picture_count", 0));

        // With the notification gone, firing the alarm posts it again and records when it was
        // shown.
        manager.cancelAll();
        alarms.fireAlarm(alarm);
        Host.idle();
        assertNotNull(notifications.getNotification(ADD_PHOTO_NOTIFICATION_ID));
        assertTrue(AppUtils.getLastAddPhotoNotificationTime(app) > 0);
        Intent toCamera = opens[opens.length - 1];
        assertEquals(Camera.class.getName(), toCamera.getComponent().getClassName());
        assertTrue(toCamera.getBooleanExtra(NotificationUtils.EXTRA_FROM_NOTIFICATION, false));
        open(Camera.class, toCamera);

        // More pictures the same day bring neither hint again.
        manager.cancelAll();
        // The alarms are counted before the next picture to show that none is added.
        int scheduled = alarms.getScheduledAlarms().size();
        picture(Environment.DIRECTORY_DCIM, "more.jpg", 64, 48, now);
        Host.broadcast(newPicture);
        assertEquals(0, notifications.size());
        assertEquals(scheduled, alarms.getScheduledAlarms().size());
    }

    // Faces are counted on a synced photo and on a gallery photo still waiting for upload, using
    // the detector's confidences.
    @Test
    public void facesAreCountedOnTheAlbumsPhotos() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        String gid = album(ann, bob);
        photo(bob, gid, "p-" + bob.id, new TypedFile("image/jpeg", jpeg(0xe0b090, 640, 480, File.createTempFile("face", ".jpg"))));
        // Each photo reports three faces, but 2 are counted, so 0.3 falls below the cut-off and
        // 0.4 does not.
        DeviceFaceDetector.confidences = new float[]{0.9f, 0.4f, 0.3f};
        // A gallery photo still waiting for its upload when the app starts, as ImageActivity adds it.
        String path = jpeg(0xe0b090, 640, 480, File.createTempFile("waiting", ".jpg")).getPath();
        // All three path and URL columns point at the local file of the waiting photo.
        ContentValues v = new ContentValues();
        for (String column : new String[]{"photo_file_path", "photo_large_url", "photo_thumbnail_url"}) v.put(column, path);
        v.put("group_id", gid);
        v.put("updated", System.currentTimeMillis());
        v.put("photo_date_taken", System.currentTimeMillis() / 1000);
        v.put("photo_type", "gallery");
        v.put("photo_uuid", "waiting");
        v.put("photo_id", "waiting");
        resolver.insert(Photos.CONTENT_URI, v);
        // Opening the main screen requests the work; runRequested then runs it.
        open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.runRequested();
        assertEquals("[2, 2]", rows(gid, "photo_faces").toString());
        // The photos were 640 by 480, and the detector got a bitmap whose shorter side is 200:
        // they were scaled down first.
        assertEquals(200, DeviceFaceDetector.side);
    }

    // A database at schema version 6 is upgraded when the app opens it, and the one-shot
    // migrations then fill the new columns.
    @Test
    public void oneShotMigrationsRunOnADatabaseFromAnOlderVersion() throws Exception {
        // User 7 is the signed-in user, so only stars by '7' count as the user's own.
        AppUtils.setUserId(app, 7);
        File path = app.getDatabasePath("pritatix.db");
        path.getParentFile().mkdirs();
        // Version 6: the tables and columns the later upgrade steps and the migrations touch.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The database file is written directly at the app's path with the version-6 tables,
        // before the app opens it.
        String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        for (String sql : new String[]{
                "CREATE TABLE activities (" + id + "group_id TEXT, photo_id TEXT, activity_created_at INTEGER)",
                "CREATE TABLE photos (" + id + "photo_id TEXT, photo_owner_id TEXT, group_id INTEGER, photo_date_taken INTEGER,"
                        + " photo_cover_url TEXT, photo_large_url TEXT, photo_width INTEGER, photo_height INTEGER, photo_type TEXT,"
                        + " photo_deleted INTEGER NOT NULL DEFAULT 0, photo_read_status INTEGER NOT NULL DEFAULT 0, photo_gif_id TEXT)",
                "CREATE TABLE groups (" + id + "group_id INTEGER)",
                "CREATE TABLE groups_users (" + id + "user_id TEXT, group_id TEXT)",
                "CREATE TABLE groups_info (" + id + "group_id TEXT, photos TEXT, user_photos TEXT)",
                "CREATE TABLE stars_photos (" + id + "user_id TEXT, photo_id TEXT)",
                "CREATE TABLE comments (" + id + "photo_id TEXT)",
                "INSERT INTO photos (photo_id, group_id) VALUES ('11', 1), ('12', 1)",
                "INSERT INTO stars_photos (user_id, photo_id) VALUES ('7', '11'), ('8', '12')",
                "INSERT INTO activities (group_id, photo_id) VALUES ('1', '11'), ('1', '12')"}) {
            old.execSQL(sql);
        }
        old.setVersion(6);
        old.close();

        // This first query opens the database, runs the upgrade and sees the new column at 0 for
        // both photos.
        assertEquals("[0, 0]", rows("1", "photo_self_starred").toString());
        Host.runRequested();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MigrateActivityPhotoIdsService.KEY_HAS_MIGRATE, false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MigrateGroupPhotoSelfStarredService.KEY_HAS_MIGRATE, false));
        // Photo 11 was starred by user 7 and becomes 1; photo 12, starred by user 8, stays 0.
        assertEquals("[1, 0]", rows("1", "photo_self_starred").toString());
        // Each activity's photo id is copied into photo2_id.
        try (Cursor c = resolver.query(Activities.CONTENT_URI, new String[]{"photo2_id"}, null, null, "_id")) {
            assertTrue(c.moveToNext() && "11".equals(c.getString(0)) && c.moveToNext() && "12".equals(c.getString(0)));
        }
        // The migrate route with no selection copies the photo id of every row.
        ContentValues activity = new ContentValues();
        // A row added after the migrations gets photo2_id only when the migrate URI is updated
        // with no selection.
        activity.put("photo_id", "13");
        resolver.insert(Activities.CONTENT_URI, activity);
        resolver.update(Activities.MIGRATE_CONTENT_URI, null, null, null);
        try (Cursor c = resolver.query(Activities.CONTENT_URI, new String[]{"photo2_id"}, "photo_id=?", new String[]{"13"}, null)) {
            assertTrue(c.moveToNext() && "13".equals(c.getString(0)));
        }
    }
}
