/*
 * Runs the account screens end to end under Robolectric: sign-up, log-in, password reset, profile
 * and log-out. Each test opens a screen, types and taps through small helpers, and follows the app
 * onward. Robolectric only records the activities the app starts, so started() reads each recorded
 * intent and next() builds the activity from it. Results are checked on both sides. me() asks the
 * server for the profile. The local side is the account manager, the PritaTix object and AppUtils
 * preferences. setUp runs before every test so each begins with Host started and no queued
 * messages.
 */
package com.pritatix;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.pritatix.model.CurrentUser;
import com.pritatix.model.Photo;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.EventSyncHelper;
import com.pritatix.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign up (2), log in (3), forgot password (4) and profile (14), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * The application context and the PritaTix object are shared by all tests; the assertions read
     * the token and account through them.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final PritaTix pritatix = PritaTix.get(app);

    @Before
    public void setUp() throws Exception {
        Host.start();
        Crouton.cancelAllCroutons(); // still queued for an earlier test's screens
    }

    /** The next screen the app started, which must be of the given class. */
    private static Intent started(Class<?> cls) throws Exception {
        // Waits until the app has started some activity, then takes that intent off the queue. The
        // next call therefore sees the following start, and the class check fails the test if the
        // app went elsewhere.
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> system.peekNextStartedActivity() != null);
        Intent intent = system.getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The captured intent is turned into a real, resumed activity, because the app's start alone
     * creates nothing here.
     */
    private static <T extends Activity> T next(Class<T> cls) throws Exception {
        return open(cls, started(cls));
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void tap(Activity a, int id) {
        // performClick runs the view's click listener at once, on the test's thread.
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message the screen shows (a crouton), which is then dismissed. */
    private static String told(Activity a) {
        // Idling first lets pending main-thread work post the message. Clearing afterwards keeps
        // it from being read again in a later check. Null means no message was shown.
        Host.idle();
        TextView crouton = a.getWindow().getDecorView().findViewById(257); // Crouton's text view
        Crouton.clearCroutonsForActivity(a);
        return crouton == null ? null : crouton.getText().toString();
    }

    /** Taps the picture and picks a JPEG in the gallery. */
    private static void pickPicture(Activity a, int id) throws Exception {
        // The dialog's first item is expected to ask for a picture with GET_CONTENT. The result is
        // then delivered as a gallery would return it: a file URI to a JPEG.
        tap(a, id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Api.jpeg(0x3366cc).file())));
    }

    /** A text message as the phone delivers it to the app. */
    private static Intent sms(String body) throws Exception {
        // The fixed header bytes are written before the body, packed in GSM 7-bit, as one PDU. It
        // goes in the "pdus" extra of the broadcast the platform sends for an incoming SMS.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }

    /** The signed-in user, as the server has it. */
    private CurrentUser me() {
        // Uses the app's current token, so it shows what the server stored rather than what the
        // app cached.
        return Api.as(pritatix.getAccessToken()).getProfile().getUser();
    }

    /**
     * Sign-up by phone: pick a country, get the code by SMS, create a profile with a picture, and
     * land on the main screen.
     */
    @Test
    public void signUpByPhone() throws Exception {
        String phone = Api.newPhone();
        tap(open(LandingActivity.class, null), R.id.sign_up);
        PhoneNumberActivity number = next(PhoneNumberActivity.class);
        tap(number, R.id.country_code);
        Host.idle();
        // The third entry of the country list is asserted to be +44.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("+44", text(number, R.id.country_code));
        type(number, R.id.phone_no, phone);
        tap(number, R.id.next);
        ConfirmationCodeActivity confirm = next(ConfirmationCodeActivity.class);
        // The code is not typed: it arrives as an incoming SMS, and the confirmation screen is
        // expected to read it and move on.
        String code = Host.smsCode(phone);
        app.sendBroadcast(sms("Your PritaTix code is " + code));

        CreateProfileActivity create = next(CreateProfileActivity.class);
        type(create, R.id.name, "Sam");
        ImageView picture = (ImageView) create.findViewById(R.id.profile_image);
        Drawable placeholder = picture.getDrawable();
        pickPicture(create, R.id.profile_image_wrapper);
        // Waits until the image view's drawable is no longer the placeholder, so the picked
        // picture is loaded before Next is tapped.
        Host.waitFor(() -> picture.getDrawable() != placeholder);
        tap(create, R.id.next);
        // The landing screen is started again and launches the main screen; that second start is
        // only checked, not opened.
        next(LandingActivity.class);
        started(MainActivity.class);
        // The avatar URL appears on the server only after the upload ends, so the test waits for
        // it.
        Host.waitFor(() -> me().getAvatarUrl() != null);
        assertEquals("Sam", me().getName());
        assertEquals(me().getId(), AppUtils.getUserId(app));
        // The account is named by country code, a space and the number, e.g. "+44 " followed by
        // the phone.
        assertEquals("+44 " + phone, pritatix.getAccount().name);
        assertFalse(AppUtils.isHasShownTutorial(app));
        // The code from the SMS was verified once: no second reply cleared it or opened a screen again.
        assertEquals(code, text(confirm, R.id.confirmation_code));
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    /**
     * Log-in by e-mail and password, then by phone and code, each ending on the main screen as the
     * same user.
     */
    @Test
    public void logInByEmailThenByPhone() throws Exception {
        // Kim gets an e-mail address, then a password through the forgot and reset calls with the
        // SMS code, so an e-mail log-in can succeed.
        Api kim = Api.register("Kim");
        String email = "kim" + kim.id + "@example.com";
        kim.service.updateUser(null, null, null, new TypedString(email), null);
        Api.as("").forgotPassword(null, "86", kim.phone);
        Api.as("").resetPassword("86", kim.phone, "secret123", Host.smsCode(kim.phone));

        tap(open(LandingActivity.class, null), R.id.login);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret123");
        tap(login, R.id.login);
        next(LandingActivity.class);
        started(MainActivity.class);
        assertEquals(kim.id, me().getId());
        assertEquals(kim.id, AppUtils.getUserId(app));
        assertEquals(email, AppUtils.getUserEmail(app));
        assertEquals(email, pritatix.getAccount().name);
        // The password is kept in the account manager alongside the account.
        assertEquals("secret123", AccountManager.get(app).getPassword(pritatix.getAccount()));

        // By phone, where the log-in screen sends a user whose number is not verified.
        PhoneNumberActivity number = open(PhoneNumberActivity.class, PhoneNumberActivity.newIntent(app, false));
        type(number, R.id.phone_no, kim.phone);
        tap(number, R.id.next);
        // Typing the code from Host is enough for the screen to verify it and go on.
        type(next(ConfirmationCodeActivity.class), R.id.confirmation_code, Host.smsCode(kim.phone));
        next(LandingActivity.class);
        started(MainActivity.class);
        assertEquals(kim.id, me().getId());
        // After the phone log-in the account is renamed to the phone form, with the +86 prefix
        // from the country code used at reset.
        assertEquals("+86 " + kim.phone, pritatix.getAccount().name);
        // For this returning user the tutorial flag is set, unlike the new sign-up above.
        assertTrue(AppUtils.isHasShownTutorial(app));
    }

    /**
     * Forgot password: by e-mail it ends on a done screen with a way back, and by phone it resets
     * with the SMS code.
     */
    @Test
    public void forgotPasswordByEmailAndByPhone() throws Exception {
        Api lee = Api.register("Lee");
        String email = "lee" + lee.id + "@example.com";
        lee.service.updateUser(null, null, null, new TypedString(email), null);
        tap(open(LoginActivity.class, null), R.id.forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.email, email);
        tap(forgot, R.id.next);
        tap(next(EmailResetDoneActivity.class), R.id.back_to_login);
        started(LoginActivity.class);

        // The e-mail is emptied so the same screen takes the phone branch.
        type(forgot, R.id.email, "");
        type(forgot, R.id.phone_no, lee.phone);
        tap(forgot, R.id.next);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        type(reset, R.id.confirmation_code, Host.smsCode(lee.phone));
        type(reset, R.id.password, "newsecret");
        tap(reset, R.id.next);
        started(LoginActivity.class);
        // A direct log-in with the new password proves the reset reached the server.
        assertNotNull(Api.as("").login(null, null, email, "newsecret").getAccessToken());
    }

    /**
     * Profile edits, the data-usage choice for fetching photos ahead, log-out, and signing Eve
     * back in by phone.
     */
    @Test
    public void profileDataUsageAndLogOut() throws Exception {
        // Bob creates a group with Eve in it, so Eve's sync brings one album with Bob's photos.
        Api eve = Api.register("Eve").signInApp(), bob = Api.register("Bob");
        String gid = String.valueOf(bob.service.createGroup("Trip", "[" + eve.id + "]", "[]", "[]", "[]", "g-" + bob.id, "trip")
                .getGroup().getId());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The loop drains every activity the main screen started. The only start left is then the
        // profile screen the menu opens.
        Host.runRequested();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        shadowOf(main.get()).clickMenuItem(R.id.menu_profile);
        // The main screen is paused and stopped, as it would be once the profile screen covers it.
        main.pause().stop();
        ProfileActivity profile = next(ProfileActivity.class);
        // The name field is filled from the server after the screen opens, so the test waits for
        // "Eve".
        Host.waitFor(() -> text(profile, R.id.name).equals("Eve"));
        type(profile, R.id.name, "Eve Lin");
        tap(profile, R.id.save);
        Host.waitFor(() -> "Eve Lin".equals(me().getName()));
        pickPicture(profile, R.id.profile_image);
        Host.waitFor(() -> me().getAvatarUrl() != null);

        // Photos a sync brings are fetched ahead (with the default display options) only where the
        // choice allows it; this phone is on a mobile network.
        List<String> fetched = new CopyOnWriteArrayList<>();
        // The shared loader is destroyed and set up again to change its configuration. The list
        // passed as the downloader extra marks downloads made with the default display options.
        // The identity check below records only those.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().extraForDownloader(fetched).build())
                .imageDownloader(new BaseImageDownloader(app) {
                    @Override
                    protected InputStream getStreamFromNetwork(String uri, Object extra) throws IOException {
                        if (extra == fetched) fetched.add(uri);
                        return super.getStreamFromNetwork(uri, extra);
                    }
                }).build());
        tap(profile, R.id.data_usage);
        DataUsageActivity usage = next(DataUsageActivity.class);
        // Wi-Fi only is the starting choice.
        assertTrue(((CheckBox) usage.findViewById(R.id.over_wifi_checkbox)).isChecked());
        // The first photo syncs while Wi-Fi only is chosen, so it is not fetched. After the tap
        // allows mobile networks, the second one is.
        Photo first = photo(bob, gid, 0x112233);
        tap(usage, R.id.over_wifi_mobile_container);
        Photo second = photo(bob, gid, 0x445566);
        Host.waitFor(() -> fetched.contains(second.getLargeUrl()));
        assertFalse(fetched.contains(first.getLargeUrl()));

        // The token is kept to check afterwards that the server no longer accepts it.
        String token = pritatix.getAccessToken();
        tap(profile, R.id.logout);
        // Log-out restarts the main screen, which then sends the user to the landing screen.
        next(MainActivity.class);
        LandingActivity landing = next(LandingActivity.class);
        assertNull(pritatix.getAccessToken());
        assertNull(pritatix.getAccount());
        assertEquals(0, AppUtils.getUserId(app));
        // The local groups table is emptied on log-out.
        assertEquals(0, app.getContentResolver().query(PritatixContract.Groups.CONTENT_URI, null, null, null, null).getCount());
        assertEquals("er_invalid_token", Api.as(token).getProfile().getMessageCode());

        // Signing up again with the number signs Eve back in, and her album comes with the sync.
        tap(landing, R.id.sign_up);
        PhoneNumberActivity number = next(PhoneNumberActivity.class);
        type(number, R.id.phone_no, eve.phone);
        tap(number, R.id.next);
        type(next(ConfirmationCodeActivity.class), R.id.confirmation_code, Host.smsCode(eve.phone));
        next(LandingActivity.class);
        next(MainActivity.class);
        Host.runRequested();
        assertEquals(eve.id, AppUtils.getUserId(app));
        // Both photos Bob added come back with Eve's sync: the count is 2.
        assertEquals(2, app.getContentResolver().query(PritatixContract.Photos.CONTENT_URI, null, "group_id=?", new String[]{gid}, null).getCount());
    }

    /** Adds a photo to the album, then the app syncs. */
    private Photo photo(Api who, String gid, int rgb) throws Exception {
        // The uuid "p" plus the colour differs between the two photos. The sync requested
        // afterwards is run before returning, so the photo has reached the app.
        Photo photo = who.service.createPhoto(gid, new TypedString("p" + rgb), new TypedString("0"), new TypedString("0"),
                new TypedString("1700000000"), Api.jpeg(rgb), new TypedString("gallery"), new TypedString("0"),
                new TypedString("0"), new TypedString("0")).getPhoto();
        EventSyncHelper.requestManualSync(pritatix.getAccount());
        Host.runRequested();
        return photo;
    }

    /**
     * Input the screens refuse: empty or malformed log-in fields, a wrong password, and a new
     * password that is too short.
     */
    @Test
    public void refusals() throws Exception {
        // Log-in: nothing is sent without a valid e-mail and a password; a wrong password is told, and the wait ends.
        LoginActivity login = open(LoginActivity.class, null);
        tap(login, R.id.login);
        // With both fields empty, both errors are shown on two lines, the password one first.
        assertEquals(app.getString(R.string.error_password_field_required) + "\n" + app.getString(R.string.error_email_field_required),
                told(login));
        type(login, R.id.email, "kim@example");
        type(login, R.id.password, "secret123");
        tap(login, R.id.login);
        // "kim@example" is refused before anything is sent, so no progress dialog was opened.
        assertEquals(app.getString(R.string.error_invalid_email), told(login));
        assertNull(ShadowDialog.getLatestDialog());
        type(login, R.id.email, "nobody@example.com");
        tap(login, R.id.login);
        // The progress dialog closing means the answer came back; the server's message is then
        // shown.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wrong e-mail or password", told(login));

        // A new password needs Config.PASSWORD_REQUIRED_LENGTH characters.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, ResetPasswordActivity.newIntent(app, "86", "13900000001"));
        type(reset, R.id.confirmation_code, "1234");
        type(reset, R.id.password, "short");
        tap(reset, R.id.next);
        // "short" has five characters; the error names the required length.
        assertEquals(app.getString(R.string.error_password_too_short, Config.PASSWORD_REQUIRED_LENGTH), told(reset));
    }

    /** The code screen runs on the test's clock here, so that its countdown can run out. */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "com.pritatix.ConfirmationCodeActivity")
    public void wrongCodeIsClearedAndANewOneIsSentAfterTheCountdown() throws Exception {
        // The default zone is JVM-wide, so it is restored in finally to keep it out of other
        // tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Api ann = Api.register("Ann");
            ConfirmationCodeActivity confirm = open(ConfirmationCodeActivity.class,
                    ConfirmationCodeActivity.newIntent(app, "86", ann.phone, false));
            // The countdown text is awaited with two or three minutes left, e.g. "2:59" or "3:00"
            // inside the formatted string.
            TextView countDown = (TextView) confirm.findViewById(R.id.confirmation_code_count_down);
            // m:ss of the time left, also in a zone that is not a whole number of hours off UTC.
            Host.waitFor(() -> countDown.getText().toString()
                    .matches(app.getString(R.string.confirmation_code_resend_count_down, "[23]:\\d\\d")));
            assertFalse(countDown.isEnabled());
            type(confirm, R.id.confirmation_code, Host.smsCode(ann.phone)); // used at sign-up
            // A wrong code empties the field.
            Host.waitFor(() -> text(confirm, R.id.confirmation_code).isEmpty());
            assertEquals("Wrong confirmation code", told(confirm));
            assertNull(pritatix.getAccessToken());
            // The main looper's clock is moved 181 seconds, past the three minutes the countdown
            // showed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
            Host.waitFor(countDown::isEnabled);
            tap(confirm, R.id.confirmation_code_count_down);
            // The resend tap must have sent a new code: verifying with the code Host now has
            // succeeds, while the old one failed above.
            Host.waitFor(() -> Api.as("").verify("86", ann.phone, Host.smsCode(ann.phone)).isSuccess());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
