/*
 * Decides when to show a dialog asking the user to rate the app, and keeps its state in the
 * private apprater preferences. setAppLaunch records the launch time once. app_launched compares
 * the current time with the last prompt time and the stored interval of one or seven days.
 * showRateAlertDialog builds a dialog whose buttons open the store, postpone the prompt or stop
 * it. setAppLaunch must run before app_launched, or the stored interval is never raised from one
 * day to seven. The store link, the visibility of the no-thanks button and cancelability are
 * static and shared by every call in the process.
 */
package com.pritatix.apprater;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pritatix.R;
import com.pritatix.network.TrackSurveyRequest;

public class AppRater {

    /**
     * Prompt intervals in days: one while the app is new, and seven once more than two days have
     * passed since the recorded launch.
     */
    public static final int DAYS_UNTIL_PROMPT_WITHIN_TWO_DAYS = 1;
    public static final int DAYS_UNTIL_PROMPT_AFTER_TWO_DAYS = 7;

    private final static String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private final static String PREF_REMIND_LATER = "remind_me_later";
    private final static String PREF_APP_LAUNCH = "date_app_launch";
    private final static String PREF_FIRST_LAUNCH = "date_firstLaunch";
    private final static String PREF_LAST_LAUNCH = "date_last_launch";

    private final static String PREF_NAME = "apprater";
    private final static String PREF_DAYS_UNTIL_PROMPT = "days_until_prompt";

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000.
     */
    private final static long ONE_DAY = 86400000L;

    private static Market market = new GoogleMarket();

    /**
     * Read when a dialog is built, so a change affects only dialogs shown afterwards.
     */
    private static boolean hideNoButton = false;
    private static boolean isCancelable = true;

    public static void setDontRemindButtonVisible(boolean isNoButtonVisible) {
        hideNoButton = !isNoButtonVisible;
    }

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Uses the interval stored by an earlier check, and defaults to one day when none is
        // stored.
        int days = prefs.getInt(PREF_DAYS_UNTIL_PROMPT, DAYS_UNTIL_PROMPT_WITHIN_TWO_DAYS);
        app_launched(context, days);
    }

    public static void app_launched(Context context, int days) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Set by the rate and no-thanks buttons. Once it is true, every check returns without
        // prompting.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) { return; }

        // Get current date
        long now = System.currentTimeMillis();
        // Get date of first launch
        long date_appLaunch = prefs.getLong(PREF_APP_LAUNCH, Long.MAX_VALUE);
        // Get last app launch date
        long lastLaunchDate = prefs.getLong(PREF_LAST_LAUNCH, 0);
        // Prompt once the interval has passed; switch to the weekly interval two days after first launch
        if (now > (lastLaunchDate + (days * ONE_DAY))) {
            // Example: the app was launched at t and is checked on day three. now - t exceeds two
            // days, so seven is stored, and the next call of the one-argument app_launched waits a
            // week after this prompt. If setAppLaunch never ran, date_appLaunch is Long.MAX_VALUE,
            // now minus it is negative, and the interval stays at one day.
            if (days != DAYS_UNTIL_PROMPT_AFTER_TWO_DAYS) {
                if (now - date_appLaunch > (2 * ONE_DAY)) {
                    editor.putInt(PREF_DAYS_UNTIL_PROMPT, DAYS_UNTIL_PROMPT_AFTER_TWO_DAYS);
                }
            }
            // The prompt time is written before the dialog appears, so the next interval counts
            // from now whatever the user chooses. When no value is stored, lastLaunchDate is 0 and
            // the first check prompts at once.
            editor.putLong(PREF_LAST_LAUNCH, now);
            showRateAlertDialog(context, editor);
        }
        // Saves the interval and prompt time while the dialog is still open. The button handlers
        // later write to the same editor and apply again.
        editor.apply();
    }

    public static void rateNow(Context context) {
        // When no installed app can open the store URI, only a log entry is written.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(context)));
        } catch (ActivityNotFoundException e) {
            Log.e(AppRater.class.getSimpleName(), "Market Intent not found");
        }
    }

    @SuppressLint("NewApi")
    private static void showRateAlertDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ApplicationRatingInfo ratingInfo = ApplicationRatingInfo.createApplicationInfo(context);
        // The dialog_title string is a format pattern whose argument is the application name.
        builder.setTitle(String.format(context.getString(R.string.dialog_title), ratingInfo.getApplicationName()));
        builder.setMessage(context.getString(R.string.rate_message));
        builder.setCancelable(isCancelable);

        builder.setPositiveButton(context.getString(R.string.rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the store, reports OPTION_FIVE_STAR when the context implements
                // TrackSurveyListener, and then stops all future prompts.
                rateNow(context);
                if (context instanceof TrackSurveyListener) {
                    ((TrackSurveyListener) context).onTrackSurvey(TrackSurveyRequest.TRACK_SURVEY, TrackSurveyRequest.OPTION_FIVE_STAR, TrackSurveyRequest.ACTION_CLICK);
                }

                if (editor != null) {
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (context instanceof TrackSurveyListener) {
                    ((TrackSurveyListener) context).onTrackSurvey(TrackSurveyRequest.TRACK_SURVEY, TrackSurveyRequest.OPTION_LATER, TrackSurveyRequest.ACTION_CLICK);
                }

                if (editor != null) {
                    // Resetting the prompt time to the click time makes the next prompt wait a
                    // full interval from now. dont_show_again stays false, so prompting continues.
                    Long date_lastLaunch = System.currentTimeMillis();
                    editor.putLong(PREF_LAST_LAUNCH, date_lastLaunch);
                    editor.putBoolean(PREF_REMIND_LATER, true);
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });

        // Without this button the dialog offers only rate and later, and only the rate button
        // stops future prompts.
        if (!hideNoButton) {
            builder.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (context instanceof TrackSurveyListener) {
                        ((TrackSurveyListener) context).onTrackSurvey(TrackSurveyRequest.TRACK_SURVEY, TrackSurveyRequest.OPTION_NO_THANKS, TrackSurveyRequest.ACTION_CLICK);
                    }

                    if (editor != null) {
                        // Stops all future prompts, as rating does, but without opening the store.
                        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                        editor.putBoolean(PREF_REMIND_LATER, false);
                        long date_lastLaunch = System.currentTimeMillis();
                        editor.putLong(PREF_LAST_LAUNCH, date_lastLaunch);
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    public static void setAppLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The body runs only while no launch time is stored, so after the first call this method
        // does nothing.
        long date_appLaunch = prefs.getLong(PREF_APP_LAUNCH, 0);
        if (date_appLaunch == 0) {
            // Set up launch time for the next round of prompting the user:
            // Get the time of original install from preferences
            date_appLaunch = prefs.getLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
            SharedPreferences.Editor editor = prefs.edit();
            // clear removes every rater preference, including dont_show_again and the last prompt
            // time, before the new values are written in the same apply.
            editor.clear();
            long now = System.currentTimeMillis();

            // installed more than two days ago
            if (now - date_appLaunch > (2 * ONE_DAY)) {
                // Example: a first launch stored three days earlier sets the seven-day interval at
                // once, while one stored yesterday leaves the one-day default.
                editor.putInt(AppRater.PREF_DAYS_UNTIL_PROMPT, AppRater.DAYS_UNTIL_PROMPT_AFTER_TWO_DAYS);
            }
            // set the time that app was installed as the prompt date count:
            editor.putLong(AppRater.PREF_APP_LAUNCH, date_appLaunch);
            editor.apply();
        }
    }

    /**
     * Implemented by the context passed to app_launched. It receives the survey name, the chosen
     * option and the action for each button click.
     */
    public interface TrackSurveyListener {
        public void onTrackSurvey(String name, String option, String action);
    }
}
