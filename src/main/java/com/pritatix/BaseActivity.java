/*
 * Base activity that the app's screens extend for shared lifecycle behaviour. A Calligraphy
 * context wrapper supplies the default font, and a RoboSpice manager is started in onStart and
 * stopped in onStop for subclasses to use through getSpiceManager. The launching intent and any
 * later intent are checked for notification extras, which trigger tracking requests, and for a
 * flag that opens the camera screen. Analytics sessions follow the lifecycle, and helpers show a
 * reusable progress dialog and croutons.
 */
package com.pritatix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.pritatix.camera.Camera;
import com.pritatix.db.MyDbHelper;
import com.pritatix.network.PritatixSpiceService;
import com.pritatix.network.TrackAppNotificationRequest;
import com.pritatix.network.TrackServerNotificationRequest;
import com.pritatix.utils.AppUtils;
import com.pritatix.view.LightProgressDialog;
import com.umeng.analytics.MobclickAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends ActionBarActivity {

    /**
     * Set from the Application object in onCreate, so subclasses can use it from onCreate onward
     * after calling super.
     */
    protected PritaTix pritatix;

    /**
     * Created on the first showProgress call and reused after that; it stays null until then.
     */
    private Dialog mProgressDialog;

    /**
     * Each activity instance has its own manager, tied to onStart and onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(PritatixSpiceService.class);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast assumes the application class is PritaTix.
        pritatix = (PritaTix) this.getApplication();

        // Sets the default font that the CalligraphyContextWrapper from attachBaseContext applies
        // to inflated views; it runs again on every onCreate.
        CalligraphyConfig.initDefault("fonts/Roboto-Regular.ttf");

        // make the action bar home icon fill the bar height without margins
        ImageView icon = (ImageView) findViewById(android.R.id.home);
        if (icon != null) {
            FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon
                    .getLayoutParams();
            iconLp.topMargin = 0;
            iconLp.bottomMargin = 0;
            iconLp.rightMargin = 0;
            iconLp.leftMargin = 0;
            iconLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            iconLp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            icon.setLayoutParams(iconLp);
        }

        // onCreate handles the intent that created the activity, and onNewIntent handles intents
        // delivered to an instance that already exists, so both paths report the same extras.
        sendTrackNotificationIfNeeded(getIntent());

        if (getIntent().getBooleanExtra(
                "com.pritatix.extra.launch_camera", false))
            startCameraView();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendTrackNotificationIfNeeded(intent);
        if (intent != null
                && intent.getBooleanExtra(
                "com.pritatix.extra.launch_camera", false))
            startCameraView();
    }

    /**
     * The two extras are checked separately, so an intent carrying both sends both requests.
     * Putting nsid in the cache key gives each notification its own key, ALWAYS_EXPIRED forces a
     * fresh request instead of a cached result, and the null listener means the response is
     * ignored.
     */
    private void sendTrackNotificationIfNeeded(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("com.pritatix.extra.nsid")) {
                int nsid = intent.getIntExtra("com.pritatix.extra.nsid", 0);
                TrackServerNotificationRequest request = new TrackServerNotificationRequest(
                        nsid);
                getSpiceManager().execute(request,
                        "pritatix-track-server-" + nsid, DurationInMillis.ALWAYS_EXPIRED, null);
            }

            if (intent.hasExtra("com.pritatix.extra.from_notification")) {
                TrackAppNotificationRequest request = new TrackAppNotificationRequest(
                        TrackAppNotificationRequest.TRACK_APP_NOTIFICATION, TrackAppNotificationRequest.ACTION_CLICK);
                getSpiceManager().execute(request,
                        "pritatix-track-app-notification", DurationInMillis.ALWAYS_EXPIRED, null);
            }
        }
    }

    private void startCameraView() {
        Intent intent = new Intent(this, Camera.class);
        startActivity(intent);
        // Passing zero for both animations makes the camera screen appear without a transition.
        overridePendingTransition(0, 0);
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
        // A stored user id of 0 counts as no signed-in user, and in that case no Flurry user id is
        // set.
        if (AppUtils.getUserId(this) != 0) {
            String userId = String.valueOf(AppUtils.getUserId(this));
            FlurryAgent.setUserId(userId);
        }
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any activity clears the current viewing group when it resumes, so a subclass that sets
        // one must do so after super.onResume.
        PritaTix.get(this).setCurrentViewingGroup(null);
        AppEventsLogger.activateApp(getApplicationContext(),
                getString(R.string.facebook_app_id)); // Facebook
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes croutons still queued for this activity so none are shown after it is destroyed;
        // the shared database helper is then closed.
        Crouton.clearCroutonsForActivity(this);
        MyDbHelper.getInstance(this).closeDB();
    }

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays visible until hideProgress is
     * called.
     */
    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = LightProgressDialog.create(this,
                    getString(R.string.loading));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();

    }

    /**
     * Does nothing if showProgress has never been called.
     */
    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    protected void setHasTabs() {
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.actionbar_background_noshadow));
    }

    @Deprecated
    protected void makeToast(int res) {
        Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    protected void makeToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each crouton overload ends in makeCrouton(String, Style), and INFO is the default style.
     */
    public void makeCrouton(int res) {
        makeCrouton(res, Style.INFO);
    }

    public void makeCrouton(String text) {
        makeCrouton(text, Style.INFO);
    }

    public void makeCrouton(int res, Style style) {
        String text = getString(res);
        makeCrouton(text, style);
    }

    public void makeCrouton(String text, Style style) {
        Crouton.makeText(this, text, style).show();
    }

}
