/*
 * On each broadcast, when AppUtils allows the latest-photos notification, counts the images added
 * in the last hour, twice, through PhotoUtils.recentPhotoQuery with PictureQuery.PROJECTION. At
 * three or more it posts a take-photo hint and reports it to the server; at four or more it
 * schedules NotificationReceiver an hour later with the count. Each check runs only after more
 * than a day has passed since the last time AppUtils holds for that hint kind. The context kept in
 * mContext is what builds the Retrofit service for the tracking call.
 */
package com.pritatix.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.flurry.android.FlurryAgent;
import com.pritatix.PritaTix;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.network.PritaTixService;
import com.pritatix.network.RestAdapterFactory;
import com.pritatix.network.TrackAppNotificationRequest;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.NotificationUtils;
import com.pritatix.utils.PhotoUtils;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TakePictureReceiver extends BroadcastReceiver {

    /**
     * The checks compare with a strict "greater than", so a hint is considered only after more
     * than 86,400,000 ms.
     */
    private final static long MIN_NOTIFICATION_INTERVAL = 1000L * 60 * 60 * 24;  // one day between two notifications

    /**
     * Public, so other code can refer to the take-photo hint by this id.
     */
    public final static int ADD_PHOTO_NOTIFICATION_ID = Integer.MAX_VALUE;

    /**
     * With exactly three recent images only the take-photo hint fires; with four or more both
     * paths fire.
     */
    private final static int ADD_PHOTO_THRESHOLD = 4;
    private final static int TAKE_PHOTO_THRESHOLD = 3;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for buildPritaTixService, which the async tracking call uses after the checks.
        mContext = context;
        if(AppUtils.isShowLatestPhotosNotification(context)) {
            checkTakePhotoHint(context);
            checkAddPhotoHint(context);
        }
        // Logged on every broadcast, even when the setting disables the checks.
        FlurryAgent.logEvent("UploadHintNotificationTaken");
    }

    private void checkAddPhotoHint(Context context) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long lastNotificationTime = AppUtils.getLastAddPhotoNotificationTime(context);

        if (currentTime - lastNotificationTime > MIN_NOTIFICATION_INTERVAL) {
            // Moves the same calendar back one hour, so the query window is the last hour: at
            // 14:30 it spans 13:30 to 14:30.
            calendar.add(Calendar.HOUR, -1);
            long startDate = calendar.getTimeInMillis();
		    Cursor cursor = PhotoUtils.recentPhotoQuery(context.getContentResolver(),
                    PictureQuery.PROJECTION, startDate, currentTime);
            // setPendingIntent reads only the count, so the cursor can be closed right after it
            // returns.
            if (cursor.getCount() >= ADD_PHOTO_THRESHOLD) {
                setPendingIntent(context, cursor);
            }
            cursor.close();
        }
    }

    private void checkTakePhotoHint(Context context) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long lastNotificationTime = AppUtils.getLastTakePhotoNotificationTime(context);

        if (currentTime - lastNotificationTime > MIN_NOTIFICATION_INTERVAL) {
            calendar.add(Calendar.HOUR, -1);
            long startDate = calendar.getTimeInMillis();
            // Same one-hour window as the add-photo check, compared against the lower threshold.
            Cursor cursor = PhotoUtils.recentPhotoQuery(context.getContentResolver(),
                    PictureQuery.PROJECTION, startDate, currentTime);
            if (cursor.getCount() >= TAKE_PHOTO_THRESHOLD) {
                showTakePhotoNotification(context);
                if(AppUtils.isShowLatestPhotosNotification(context)) {
                    sendTrackAppNotificationAsynchronous();
                }
            }
            cursor.close();
        }
    }

    // It is possible that some pictures will be added within a one hour time period.
    // To collect all pictures into a single notification, the NotificationReceiver
    // is triggered an hour later.
    private void setPendingIntent(Context context, Cursor cursor) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        // Read before the caller closes the cursor; only this number goes into the alarm intent.
        int pictureCount = cursor.getCount();
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("picture_count", pictureCount);
        // A fixed request code together with FLAG_CANCEL_CURRENT means a later call replaces any
        // pending alarm, so the broadcast that fires carries the newest count.
        int requestCode = 1;
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm still set for this intent before scheduling the new one, an hour from
        // now, with RTC_WAKEUP.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void showTakePhotoNotification(Context context) {
        // Posts the hint under ADD_PHOTO_NOTIFICATION_ID with ongoing, auto-cancel and no-clear
        // flags combined.
        NotificationUtils.postAddPhotoHintNotification(context, ADD_PHOTO_NOTIFICATION_ID, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR);
    }

    private void sendTrackAppNotificationAsynchronous() {
        PritaTixService pritaTixService = buildPritaTixService();
        // Sends a view action with 0 as its second argument; both callbacks are empty, so neither
        // success nor failure changes anything here.
        pritaTixService.trackAppNotificationAsynchronous(TrackAppNotificationRequest.TRACK_APP_NOTIFICATION,
                0, TrackAppNotificationRequest.ACTION_VIEW, new
                Callback<ApiResult>
                        () {
                    @Override
                    public void success(ApiResult apiResult, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                });
    }

    private PritaTixService buildPritaTixService() {
        // Relies on mContext, which onReceive sets before any check runs.
        PritaTix pritaTix = PritaTix.get(mContext);
        RestAdapter restAdapter = RestAdapterFactory.provideAdapter(pritaTix);
        return restAdapter.create(PritaTixService.class);
    }

    public interface PictureQuery {

        public static final String[] PROJECTION = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
        };

        /**
         * Column positions in a cursor built from PROJECTION: the id at 0 and the data path at 1.
         */
        static final int _ID = 0;
        static final int DATA = 1;
    }
}
