/*
 * Opens the app's screens under Robolectric with the intents their callers build, and waits until
 * a chosen view is shown on each one. The open helper walks a flat list: an Intent resolves and
 * starts a screen, and each Integer id or view finder after it is checked against the latest
 * screen. The two shadows give SurfaceView a fixed 720x1280 frame, and ordinary surface views
 * report a created and changed surface when attached, so camera and scanner previews can start.
 * setUp starts Host and adds a camera before any screen opens.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pritatix.camera.Camera;
import com.pritatix.fragment.ActivityFragment;
import com.pritatix.fragment.GroupStarPhotoFragment;
import com.pritatix.provider.PritatixContract.Groups;
import com.pritatix.scanner.Scanner;
import com.pritatix.sync.EventSyncHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Function;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens every screen as its callers do and checks that the view the user needs is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.SizedSurfaceView.class, ScreensTest.SizedGLSurfaceView.class})
public class ScreensTest {

    /** As on a phone, a preview surface with a frame comes up when the view is attached (no GL here). */
    @Implements(SurfaceView.class)
    public static class SizedSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per view, with a fixed frame, so preview code that reads the frame size gets
         * a phone-like portrait size.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Rect getSurfaceFrame() {
                return new Rect(0, 0, 720, 1280);
            }
        };

        /**
         * Returning the same holder every time means the callbacks the screen adds are the ones
         * fired on attach.
         */
        @Implementation protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation protected void onAttachedToWindow() {
            // GL views are skipped; they get the same holder but never report a surface.
            if (!(realView instanceof GLSurfaceView)) {
                // Iterates over a copy, because a callback may add or remove callbacks while it
                // runs.
                new ArrayList<>(holder.getCallbacks()).forEach(callback -> callback.surfaceCreated(holder));
                // The changed event uses the same 720x1280 size as the frame.
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);
            }
        }
    }

    @Implements(GLSurfaceView.class)
    public static class SizedGLSurfaceView extends SizedSurfaceView {
        /**
         * Pause and resume do nothing, so the activity lifecycle can run through these views
         * without GL.
         */
        @Implementation protected void onPause() {
        }

        @Implementation protected void onResume() {
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    // Finds the first attached fragment of the class and looks up the view inside it. Yields null
    // while no such fragment exists, so waitFor keeps polling.
    private static Function<Activity, View> in(Class<? extends Fragment> cls, int id) {
        return a -> ((FragmentActivity) a).getSupportFragmentManager().getFragments().stream()
                .filter(cls::isInstance).findFirst().map(f -> (View) f.getView().findViewById(id)).orElse(null);
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowCamera.addCameraInfo(0, new CameraInfo());
    }

    /** Each intent opens a screen; each view id or finder after it must be shown there. */
    @SuppressWarnings("unchecked")
    private void open(Object... rows) throws Exception {
        Activity a = null;
        String what = null;
        for (Object row : rows) {
            try {
                if (row instanceof Intent) {
                    Intent intent = (Intent) row;
                    // The intent's URI is kept as the failure message, naming the screen that
                    // failed.
                    what = intent.toUri(0);
                    // Types the intent so a content URI resolves by MIME type; the screen still
                    // receives the intent as given.
                    Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
                    Class<?> cls = Class.forName(typed.resolveActivity(app.getPackageManager()).getClassName());
                    a = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
                } else {
                    Activity screen = a;
                    // An Integer is looked up as a view id on the screen; any other row must be a
                    // finder.
                    Function<Activity, View> find = row instanceof Integer ? x -> x.findViewById((Integer) row) : (Function<Activity, View>) row;
                    // isShown needs the view and every ancestor to be visible, not merely present.
                    Host.waitFor(() -> find.apply(screen) != null && find.apply(screen).isShown());
                }
            } catch (Throwable t) {
                // Wraps any failure with the last intent; the message is null if an error comes
                // before the first intent.
                throw new AssertionError(what, t);
            }
        }
    }

    @Test
    public void signedOutScreens() throws Exception {
        // No one is signed in here, so these are the screens reached before signing in.
        open(new Intent(app, LandingActivity.class), R.id.sign_up,
                new Intent(app, LoginActivity.class), R.id.email,
                PhoneNumberActivity.newIntent(app, true), R.id.phone_no,
                ConfirmationCodeActivity.newIntent(app, "86", "13900000001", true), R.id.confirmation_code_1,
                new Intent(app, CreateProfileActivity.class), R.id.name,
                new Intent(app, ForgotPasswordActivity.class), R.id.next,
                ResetPasswordActivity.newIntent(app, "86", "13900000001"), R.id.password,
                new Intent(app, EmailResetDoneActivity.class), R.id.back_to_login);
    }

    @Test
    public void signedInScreens() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        // Ann owns the album, with Bob as a member, and uploads one photo before signing in.
        String gid = String.valueOf(ann.service.createGroup("Trip", "[" + bob.id + "]", "[]", "[]", "[]", "g-" + ann.id, "trip")
                .getGroup().getId());
        ann.service.createPhoto(gid, new TypedString("p-" + ann.id), new TypedString("0"), new TypedString("0"),
                new TypedString("1700000000"), Api.jpeg(0x3366cc), new TypedString("gallery"), new TypedString("0"),
                new TypedString("0"), new TypedString("0"));
        ann.signInApp();
        EventSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        // After the manual sync runs, the photo is stored locally, and its local id is used to
        // build the photo intent.
        Host.runRequested();
        Cursor c = app.getContentResolver().query(Groups.buildPhotosDirUri(gid), new String[]{"_id"}, null, null, null);
        assertTrue(c.moveToFirst());
        Intent photo = new Intent(Intent.ACTION_VIEW, Groups.buildGroupPhotoUri(gid, c.getString(0)))
                .putExtra(PhotoActivity.EXTRA_STAR, false).putExtra(PhotoActivity.EXTRA_POSITION, 0);
        c.close();
        Uri group = Groups.buildGroupUri(gid);
        open(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class), android.R.id.list,
                new Intent(app, ProfileActivity.class), R.id.name,
                new Intent(app, DataUsageActivity.class), R.id.over_wifi_checkbox,
                new Intent(app, CreateGroupActivity.class).putExtra(CreateGroupActivity.EXTRA_DISABLE_UP, false), R.id.pager,
                new Intent(CreateGroupActivity.ACTION_ADD_PEOPLE).setClass(app, CreateGroupActivity.class)
                        .putExtra(CreateGroupActivity.EXTRA_GROUP_TYPE, "trip").putExtra(CreateGroupActivity.EXTRA_EXCLUDE_PEOPLE,
                        new ArrayList<>(Collections.singletonList(String.valueOf(ann.id)))), R.id.search,
                GroupDetailActivity.newIntent(app, group), android.R.id.list,
                GroupActivity.newIntent(gid, "Trip", -1, 1), android.R.id.list,
                in(GroupStarPhotoFragment.class, android.R.id.empty), in(ActivityFragment.class, android.R.id.list),
                GroupActivity.newIntent(gid, "Trip", 0, -1),
                (Function<Activity, View>) a -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message),
                GroupActivity.newIntent(gid, "Trip", true), (Function<Activity, View>) a ->
                        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qr_code),
                photo, R.id.star,
                new Intent(photo).putExtra(PhotoActivity.EXTRA_FROM_NOTIFICATION, true)
                        .putExtra(PhotoActivity.EXTRA_SHOW_COMMENT, true), R.id.new_message,
                GalleryPickerActivity.newIntent(app, GalleryPickerActivity.EXTRA_FROM_GROUP), android.R.id.list,
                ImageActivity.newIntent(app, "1", ImageActivity.EXTRA_FROM_GROUP), android.R.id.list,
                new Intent(app, Camera.class).putExtra("fromGroupList", true), R.id.snap,
                new Intent(app, Scanner.class), R.id.cancel,
                // Last, as it turns the onboarding flyouts on.
                new Intent(Intent.ACTION_VIEW, group).putExtra("com.pritatix.extra.showTakePhotoFlyout", true), R.id.dialog_box);
        // ManageSpaceActivity shows nothing and is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).setup().get().isFinishing());
    }
}
