/*
 * Robolectric tests that drive the album list, the join-by-code flows and the album details screen
 * against the server reached through the Api helper, then check the server, the content provider
 * and the visible texts. Each test registers users with Api, signs one of them into the app,
 * builds activities with Robolectric and polls with Host.waitFor until the expected state appears.
 * Host.runRequested and Host.idle are called after actions that queue work. The two nested shadows
 * give the scanner a sized preview surface and a camera that only one user can hold at a time.
 * setUp runs before every test and clears FlyoutManager's static instance.
 */
package com.pritatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pritatix.fragment.SelectAlbumTypeFragment;
import com.pritatix.model.Group;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.scanner.Scanner;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.GroupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album list and sync (job 5), join by code (job 7), album details and leaving an album (job 8). */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    /**
     * Intent extra read from the album screen intent; the join tests expect 0 for a user who has
     * just joined and 1 for one who was already a member.
     */
    private static final String DIALOG_TYPE = "com.pritatix.extra.pritatix_dialog_type";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The scanner sizes its viewfinder from the surface frame, which Robolectric's holder lacks. */
    @Implements(SurfaceView.class)
    public static class FramedSurfaceView extends ShadowSurfaceView {
        /**
         * The 320 by 470 frame matches the size passed to emitSurfaceChanged everywhere below.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Rect getSurfaceFrame() {
                return new Rect(0, 0, 320, 470);
            }
        };

        /**
         * Returns the same holder on every call, so the callbacks the scanner registers are the
         * ones the tests fire.
         */
        @Implementation protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A device's camera: one user at a time (another open fails, as while another app holds it), no use after release. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so it outlives a single camera and a single test; each camera test sets it
         * before building the Scanner, false for a free camera and true for one held elsewhere.
         */
        static boolean held;

        @Implementation protected static Camera open() {
            return open(0);
        }

        @Implementation protected static Camera open(int id) {
            if (held) throw new RuntimeException("Fail to connect to camera service");
            held = true;
            return ShadowCamera.open(id);
        }

        @Implementation protected void release() {
            // Before the first release isReleased() is still false, so held becomes false. A
            // second release of an already released camera leaves held unchanged, so it cannot
            // free a camera opened since then.
            held &= isReleased();
            super.release();
        }

        @Implementation protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Fails the way a device does, so a periodic autofocus still aimed at the old camera
            // after a pause shows up as an error.
            if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
            super.autoFocus(callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // FlyoutManager keeps the preferences of the first application it saw; each test has a new one.
        Field flyouts = FlyoutManager.class.getDeclaredField("instance");
        flyouts.setAccessible(true);
        flyouts.set(null, null);
    }

    /**
     * Sends the member ids as a bracketed list, so "12" becomes "[12]", with the other lists
     * empty, and returns the new album's id as a string.
     */
    private static String album(Api owner, String name, String members) {
        return String.valueOf(owner.service.createGroup(name, "[" + members + "]", "[]", "[]", "[]", name + owner.id, "event").getGroup().getId());
    }

    /**
     * Reads the album as the given user sees it on the server, not from the app's local copy.
     */
    private static Group info(Api user, String gid) {
        return user.service.groupInfo(gid).getGroup();
    }

    /**
     * Depth first in tree order; a TextView subclass such as a Button or EditText counts too.
     * Views inside a hidden group are still visited, but isShown() is false for them, so they add
     * nothing.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * ListView only has children for visible rows, so the child index is the position minus the
     * first visible position; the target row must be on screen.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** Taps an item of the latest dialog, or its OK button when which is -1. */
    private static void choose(int which) {
        // The same value serves as both position and id of the list item click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (which < 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else dialog.getListView().performItemClick(null, which, which);
        Host.idle();
    }

    @Test
    public void albumListSyncsOnResumeAndPullDown() throws Exception {
        // signInApp returns its Api, so Ann is signed into the app while Bob exists only on the
        // server.
        Api ann = Api.register("Ann").signInApp(), bob = Api.register("Bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = controller.get();
        Host.runRequested();
        // With no albums yet the empty view shows; tapping it must start album creation.
        View empty = main.findViewById(android.R.id.empty);
        Host.waitFor(empty::isShown);
        empty.performClick();
        assertEquals(CreateGroupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Bob makes an album with Ann and adds a photo; Ann pulls the list down.
        String gid = album(bob, "Trip", "" + ann.id);
        TypedString zero = new TypedString("0");
        bob.service.createPhoto(gid, new TypedString("p" + bob.id), zero, zero, new TypedString("1700000000"), Api.jpeg(0x3366cc),
                new TypedString("gallery"), zero, zero, zero);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_layout);
        // Eight events at x 160: DOWN at y 10, MOVE at 70 through 370, UP at 430, a 420 pixel drag
        // that must be long enough to start the refresh asserted next.
        for (int y = 10; y <= 430; y += 60) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 10 ? MotionEvent.ACTION_DOWN : y == 430 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        assertTrue(refresh.isRefreshing());
        main.onRefresh(); // Robolectric draws no frames, so the layout's end-of-animation call to its listener is made here.
        Host.runRequested();
        // Waits for both the album name and "1" and for the spinner to stop, so the sync has
        // finished rather than merely started.
        Host.waitFor(() -> texts(main).containsAll(Arrays.asList("Trip", "1")) && !refresh.isRefreshing());
        assertTrue(main.findViewById(R.id.single_background).isShown());
        assertEquals("Initializing 100%", ((TextView) main.findViewById(R.id.initializing)).getText().toString());
        assertTrue(GroupUtils.isGroupSyncCompleted(main, gid));
        click((ListView) main.findViewById(android.R.id.list), 0);
        assertEquals(Groups.buildGroupUri(gid), shadowOf(main).getNextStartedActivity().getData());

        // A sync the server refuses shows the no-connection crouton (time passes for croutons queued before it).
        PritaTix.get(main).setAccessToken("+86 " + ann.phone, "expired");
        controller.pause().resume();
        Host.runRequested();
        Host.waitFor(() -> {
            // Each poll moves the main looper 500 ms ahead so croutons already queued expire and
            // the no-connection one can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return texts(main).contains(main.getString(R.string.no_internet_connection));
        });
    }

    @Test
    public void aFirstSyncBringsWhatTheAlbumsAlreadyHold() throws Exception {
        // The photo and Mei's membership exist before Mei signs in, so only her first sync can
        // bring them.
        Api ravi = Api.register("Ravi"), mei = Api.register("Mei");
        String gid = album(ravi, "Harbour Walk", "");
        TypedString zero = new TypedString("0");
        ravi.service.createPhoto(gid, new TypedString("p" + ravi.id), zero, zero, new TypedString("1700000000"), Api.jpeg(0x3366cc),
                new TypedString("gallery"), zero, zero, zero);
        ravi.service.addPeople(gid, "" + mei.id, null, null, null, null, null, 0);
        mei.signInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.runRequested();
        Host.waitFor(() -> texts(main).containsAll(Arrays.asList("Harbour Walk", "1")));
    }

    @Test
    @Config(shadows = FramedSurfaceView.class)
    public void joinByScanningTheAlbumCode() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob").signInApp();
        String gid = album(ann, "Party", "");
        // Registers camera 0 so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class,
                new Intent(app, CreateGroupActivity.class).putExtra(CreateGroupActivity.EXTRA_DISABLE_UP, false)).setup().get();
        ViewGroup types = (ViewGroup) create.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SelectAlbumTypeFragment).findFirst().get().getView();
        // Finds the album type cell whose texts include the scan-code label and taps its icon.
        for (int i = 0; i < types.getChildCount(); i++) {
            View cell = types.getChildAt(i);
            if (texts(cell, new ArrayList<>()).contains(create.getString(R.string.album_type_scan_code))) cell.findViewById(R.id.group_type_icon).performClick();
        }
        // Lets work delayed after the tap run before the started activities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        IntentForResult scan = shadowOf(create).getNextStartedActivityForResult();
        // Takes the same start out of the plain started list, so the peek further down sees only
        // what follows the scan result.
        shadowOf(create).getNextStartedActivity();
        Scanner scanner = Robolectric.buildActivity(Scanner.class, scan.intent).setup().get();
        // The system's part: the preview surface comes up, then the camera delivers frames that show the album's QR code.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) scanner.findViewById(R.id.preview)).getHolder();
        // Iterates over a copy because a callback may change the holder's callback list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
        Field field = Scanner.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        // The camera opens off the main thread, so this polls until the scanner's field is set.
        Host.waitFor(() -> field.get(scanner) != null);
        Camera camera = (Camera) field.get(scanner);
        int w = camera.getParameters().getPreviewSize().width, h = camera.getParameters().getPreviewSize().height;
        // A square code half the preview height wide, carrying a link that ends with the album id.
        BitMatrix qr = new QRCodeWriter().encode("https://albums.example/a/" + gid, BarcodeFormat.QR_CODE, h / 2, h / 2);
        // Preview frame in the NV21 layout: w*h luminance bytes, then w*h/2 chroma bytes. For 640
        // by 480 that is 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // White luminance and neutral chroma give a blank white frame.
        Arrays.fill(frame, 0, w * h, (byte) 255);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            // Dark modules are drawn centred. With h 480 and w 640 a 240 pixel code starts at row
            // 120 and column 200.
            for (int x = 0; x < qr.getWidth(); x++) if (qr.get(x, y)) frame[(y + (h - qr.getHeight()) / 2) * w + x + (w - qr.getWidth()) / 2] = 0;
        }
        // Feeds the same frame until the scanner finishes, since it does not decode every frame it
        // is given.
        Host.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return scanner.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to the creating screen as the system would.
        shadowOf(create).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Host.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent open = shadowOf(create).getNextStartedActivity();
        assertEquals(Groups.buildGroupUri(gid), open.getData());
        assertEquals(0, open.getIntExtra(DIALOG_TYPE, -1));
        assertTrue(bob.service.groupInfo(gid).isSuccess());
        // The content provider must now list Bob among the album's users.
        assertEquals(1, app.getContentResolver().query(Groups.buildUsersDirUri(gid), null, "groups_users.user_id=?",
                new String[]{"" + bob.id}, null).getCount());
    }

    /** The system's part: the scanner's preview surface comes up; returns once the camera thread has run what it was given and what that posted. */
    private static void surfaceCreated(Scanner scanner) throws Exception {
        // The same steps as in joinByScanningTheAlbumCode, followed by a wait on the camera
        // thread.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) scanner.findViewById(R.id.preview)).getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
        Field thread = Scanner.class.getDeclaredField("cameraThread");
        thread.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // Handler on the looper of the scanner's camera thread, taken by reflection.
        Handler camera = new Handler(((HandlerThread) thread.get(scanner)).getLooper());
        // The first runnable runs after everything already queued on the camera thread. The second
        // one it posts runs after anything that work queued there. Host.idle then runs what was
        // posted back to the main thread.
        camera.post(() -> camera.post(done::countDown));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Host.idle();
    }

    @Test
    @Config(shadows = {FramedSurfaceView.class, DeviceCamera.class})
    public void theScannerFocusesAfterAPauseAndOpensTheCameraAfterAStop() throws Exception {
        // Resets the static flag left by earlier tests.
        DeviceCamera.held = false;
        ActivityController<Scanner> controller = Robolectric.buildActivity(Scanner.class).setup();
        Scanner scanner = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) scanner.findViewById(R.id.preview)).getHolder();
        Field camera = Scanner.class.getDeclaredField("mCamera"), thread = Scanner.class.getDeclaredField("cameraThread");
        camera.setAccessible(true);
        thread.setAccessible(true);
        surfaceCreated(scanner);
        // The first round only pauses and resumes. The second also stops, destroys the surface,
        // restarts and brings the surface up again.
        for (boolean stop : new boolean[]{false, true}) {
            // Kept so the wait below can tell a newly opened camera from the old one.
            Object before = camera.get(scanner);
            HandlerThread old = (HandlerThread) thread.get(scanner);
            controller.pause();
            if (stop) {
                controller.stop();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            }
            // Waits for the old camera thread to end, so its release is done before the new open
            // checks DeviceCamera.held.
            old.join();
            (stop ? controller.restart() : controller).resume();
            if (stop) surfaceCreated(scanner);
            // The periodic autofocus runs on the camera opened again, which opens once, with no error.
            Host.waitFor(() -> camera.get(scanner) != before && shadowOf((Camera) camera.get(scanner)).hasRequestedAutoFocus());
            // No dialog means the second open did not fail.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    @Config(shadows = {FramedSurfaceView.class, DeviceCamera.class})
    public void aCameraThatCannotBeOpenedIsToldAndEndsTheScan() throws Exception {
        // The scanner's first open throws, as it does while another app holds the camera.
        DeviceCamera.held = true;
        Scanner scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        surfaceCreated(scanner);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.camera_open_failed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the error must end the scan as cancelled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    @Config(shadows = FramedSurfaceView.class, qualifiers = "xhdpi")
    public void aViewfinderLargerThanTheSurfaceSkipsTheFrame() throws Exception {
        Scanner scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        surfaceCreated(scanner);
        Field field = Scanner.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        int w = camera.getParameters().getPreviewSize().width, h = camera.getParameters().getPreviewSize().height;
        // An all-zero frame; the scanner must neither finish nor throw.
        shadowOf(camera).invokePreviewCallback(new byte[w * h * 3 / 2]);
        assertFalse(scanner.isFinishing());
    }

    /** Opens the album list with the intent; returns the album screen it opens, or null when it shows a dialog. */
    private static Intent openMain(Intent intent) throws Exception {
        // Waits for either an album screen start or the dialog fragment; getNextStartedActivity
        // returns null when only the dialog came up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                || main.getSupportFragmentManager().findFragmentByTag("PritaTixDialogFragment") != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void joinByLinkAndInstallReferrer() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob").signInApp();
        String gid = album(ann, "Party", "");
        // The custom scheme and the web links at 344 and 348 carry the code as the last path
        // segment.
        Intent open = openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("pritatix://addalbum/" + gid)));
        assertEquals(Groups.buildGroupUri(gid), open.getData());
        assertEquals(0, open.getIntExtra(DIALOG_TYPE, -1));
        assertTrue(bob.service.groupInfo(gid).isSuccess());
        // Already a member: the album opens all the same.
        open = openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pritatix.co/" + gid)));
        assertEquals(Groups.buildGroupUri(gid), open.getData());
        assertEquals(1, open.getIntExtra(DIALOG_TYPE, -1));
        // An unknown code shows its message.
        assertNull(openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pritatix.cn/999999"))));
        assertEquals(app.getString(R.string.pritatix_dialog_code_expired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The install referrer's code is joined after sign-up (the flag as the confirmation-code screen sets it).
        String gid2 = album(ann, "Picnic", "");
        // The referrer arrives URL-encoded, with the album id inside utm_content; the broadcast is
        // limited to the app's own package.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dsms%26utm_content%3D" + gid2 + "%26utm_campaign%3Dinvite"));
        Host.idle();
        AppUtils.setFromSignUp(app, true);
        assertEquals(Groups.buildGroupUri(gid2), openMain(new Intent(Intent.ACTION_MAIN)).getData());
        assertTrue(bob.service.groupInfo(gid2).isSuccess());
        // The stored short code is cleared once it has been used.
        assertNull(PritaTix.get(app).getShortCode());
    }

    @Test
    public void albumDetailsChangeTheAlbumOnTheServerThenAnnLeavesIt() throws Exception {
        Api ann = Api.register("Ann").signInApp(), bob = Api.register("Bob"), carl = Api.register("Carl");
        String gid = album(ann, "Trip", "" + bob.id);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runRequested();
        Host.waitFor(() -> texts(main.get()).contains("Trip"));
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                GroupDetailActivity.newIntent(app, Groups.buildGroupUri(gid))).setup().get();
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        Host.waitFor(() -> texts(detail).contains("Bob"));

        // Add people: a user, a phone number and an e-mail, as the add-people screen hands them back.
        click(list, list.getCount() - 4);
        IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertTrue(pick.intent.getStringArrayListExtra(CreateGroupActivity.EXTRA_EXCLUDE_PEOPLE).contains("" + bob.id));
        CreateGroupActivity add = Robolectric.buildActivity(CreateGroupActivity.class, pick.intent).setup().get();
        String phone = Api.newPhone(), email = "dan" + phone + "@example.com";
        // Hands back one user id, a phone with its 86 prefix, an e-mail address and the bare phone
        // number.
        add.onUserSelected(Collections.singleton("" + carl.id), Collections.singletonList("86" + phone), Collections.singletonList(email),
                Collections.singletonList(phone));
        shadowOf(detail).receiveResult(pick.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The server then holds five users: Ann, Bob, Carl, the phone invitee and the e-mail
        // invitee.
        Host.waitFor(() -> list.getCount() == 11);
        assertEquals(5, info(ann, gid).getUsers().size());
        Host.runRequested();
        Host.waitFor(() -> texts(detail).containsAll(Arrays.asList("You", "Admin", "Bob", "Carl", "86" + phone, "Pending")));

        // Rename, then resend the invitation: its text names the new name.
        click(list, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_value)).setText("Road trip");
        choose(-1);
        Host.waitFor(() -> "Road trip".equals(info(ann, gid).getName()));
        Host.runRequested();
        Host.waitFor(() -> texts(detail).contains("Road trip"));
        // Row 5 resends the invitation to the phone invitee, as the printed SMS below shows.
        click(list, 5);
        choose(-1);
        Host.waitFor(() -> Host.printed("SMS to 86" + phone + ": Ann invited you to the PritaTix album \"Road trip\""));

        // Mute for 8 hours, then unmute.
        click(list, list.getCount() - 3);
        choose(0);
        Host.waitFor(() -> info(ann, gid).getDueDate() > System.currentTimeMillis() / 1000 && !info(ann, gid).isNotification());
        click(list, list.getCount() - 3);
        choose(0);
        Host.waitFor(() -> info(ann, gid).isNotification());

        // The owner removes Bob (long press, "remove user"); the album Ann has selected stays selected.
        GroupUtils.setSelectedGroup(app, gid);
        // Row 3 is Bob's; the first item of the long-press menu removes him.
        list.getChildAt(3 - list.getFirstVisiblePosition()).performLongClick();
        choose(0);
        Host.waitFor(() -> !bob.service.groupInfo(gid).isSuccess());
        Host.runRequested();
        Host.waitFor(() -> !texts(detail).contains("Bob"));
        // Ann is still a member, so her selection is kept.
        assertEquals(gid, GroupUtils.getSelectedGroup(app));

        // Leaving: the reply names Ann's own id; the album leaves the list.
        GroupUtils.setSelectedGroup(app, gid);
        // Clears earlier starts so the wait below sees only the start caused by leaving.
        shadowOf(detail).clearNextStartedActivities();
        // The last row is leave; choose(-1) confirms it.
        click(list, list.getCount() - 1);
        choose(-1);
        Host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // Delivers the started intent to the album list as a new intent.
        main.newIntent(shadowOf(detail).getNextStartedActivity());
        assertFalse(ann.service.groupInfo(gid).isSuccess());
        // Leaving clears the album Ann had selected.
        assertNull(GroupUtils.getSelectedGroup(app));
        Host.runRequested();
        Host.waitFor(() -> main.get().findViewById(android.R.id.empty).isShown() && !texts(main.get()).contains("Road trip"));
    }
}
