package com.pritatix.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritatix.utils.AppUtils;
import com.pritatix.utils.NotificationUtils;

import static com.pritatix.utils.LogUtils.LOGI;

/**
 * Fired by TakePictureReceiver's alarm an hour after several photos were taken: posts the add-photo
 * hint and records its time for the one-day throttle.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGI(TAG, "Add-photo hint for " + intent.getIntExtra("picture_count", 0) + " pictures");
        AppUtils.setLastAddPhotoNotificationTime(context, System.currentTimeMillis());
        NotificationUtils.postAddPhotoHintNotification(context, TakePictureReceiver.ADD_PHOTO_NOTIFICATION_ID,
                Notification.FLAG_AUTO_CANCEL);
    }
}
