package com.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

import retrofit.mime.TypedString;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Opens every screen as its callers do and checks that the view the user needs is there. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    private static Function<Activity, View> id(int id) {
        return a -> a.findViewById(id);
    }

    private static Function<Activity, View> in(Class<? extends Fragment> cls, int id) {
        return a -> {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f)) return f.getView().findViewById(id);
            }
            return null;
        };
    }

    private void open(Object... rows) throws Exception {
        for (int i = 0; i < rows.length; i += 2) {
            Intent intent = (Intent) rows[i];
            Class<? extends Activity> cls = intent.getComponent() != null
                    ? Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class)
                    : intent.getType() != null || intent.getData().getPath().contains("/photos/") ? PhotoActivity.class : GroupActivity.class;
            String what = cls.getSimpleName() + " " + intent.toUri(0);
            Activity a;
            try {
                a = Robolectric.buildActivity(cls, intent).setup().get();
                Host.idle();
            } catch (Throwable t) {
                throw new AssertionError(what, t);
            }
            @SuppressWarnings("unchecked") View v = ((Function<Activity, View>) rows[i + 1]).apply(a);
            assertNotNull(what, v);
            assertTrue(what, v.isShown());
        }
    }

    @Test
    public void signedOutScreens() throws Exception {
        open(new Intent(app, LandingActivity.class), id(R.id.sign_up),
                new Intent(app, LoginActivity.class), id(R.id.email),
                PhoneNumberActivity.newIntent(app, true), id(R.id.phone_no),
                ConfirmationCodeActivity.newIntent(app, "86", "13900000001", true), id(R.id.confirmation_code_1),
                new Intent(app, CreateProfileActivity.class), id(R.id.name),
                new Intent(app, ForgotPasswordActivity.class), id(R.id.next),
                ResetPasswordActivity.newIntent(app, "86", "13900000001"), id(R.id.password),
                new Intent(app, EmailResetDoneActivity.class), id(R.id.back_to_login));
    }

    @Test
    public void signedInScreens() throws Exception {
        Api ann = Api.register("Ann"), bob = Api.register("Bob");
        String gid = String.valueOf(ann.service.createGroup("Trip", "[" + bob.id + "]", "[]", "[]", "[]", "g-" + ann.id, "trip")
                .getGroup().getId());
        ann.service.createPhoto(gid, new TypedString("p-" + ann.id), new TypedString("0"), new TypedString("0"),
                new TypedString("1700000000"), Api.jpeg(0x3366cc), new TypedString("gallery"), new TypedString("0"),
                new TypedString("0"), new TypedString("0"));
        ann.signInApp();
        EventSyncHelper.requestManualSync(PritaTix.get(app).getAccount());
        Host.runRequested();
        Cursor c = app.getContentResolver().query(Groups.buildPhotosDirUri(gid), new String[]{"_id"}, null, null, null);
        assertTrue(c.moveToFirst());
        String photo = c.getString(0);
        c.close();
        Uri groupUri = Groups.buildGroupUri(gid);
        Intent view = new Intent(Intent.ACTION_VIEW, Groups.buildGroupPhotoUri(gid, photo))
                .putExtra(PhotoActivity.EXTRA_STAR, false).putExtra(PhotoActivity.EXTRA_POSITION, 0);
        open(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class), id(android.R.id.list),
                new Intent(app, ProfileActivity.class), id(R.id.name),
                new Intent(app, DataUsageActivity.class), id(R.id.over_wifi_checkbox),
                new Intent(app, CreateGroupActivity.class).putExtra(CreateGroupActivity.EXTRA_DISABLE_UP, false), id(R.id.pager),
                new Intent(CreateGroupActivity.ACTION_ADD_PEOPLE).setClass(app, CreateGroupActivity.class)
                        .putExtra(CreateGroupActivity.EXTRA_GROUP_TYPE, "trip")
                        .putExtra(CreateGroupActivity.EXTRA_EXCLUDE_PEOPLE, new ArrayList<>(Arrays.asList(String.valueOf(ann.id)))),
                id(R.id.search),
                GroupDetailActivity.newIntent(app, groupUri), id(android.R.id.list),
                GroupActivity.newIntent(gid, "Trip", -1, 1), id(android.R.id.list),
                GroupActivity.newIntent(gid, "Trip", -1, 1), in(GroupStarPhotoFragment.class, android.R.id.list),
                GroupActivity.newIntent(gid, "Trip", -1, 1), in(ActivityFragment.class, android.R.id.list),
                view, id(R.id.star),
                new Intent(view).putExtra(PhotoActivity.EXTRA_SHOW_COMMENT, true), id(R.id.new_message),
                GalleryPickerActivity.newIntent(app, GalleryPickerActivity.EXTRA_FROM_GROUP), id(android.R.id.list),
                ImageActivity.newIntent(app, "1", ImageActivity.EXTRA_FROM_GROUP), id(android.R.id.list),
                new Intent(app, Camera.class).putExtra("fromGroupList", true), id(R.id.snap),
                new Intent(app, Scanner.class), id(R.id.cancel));
        assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).setup().get().isFinishing());
    }
}
