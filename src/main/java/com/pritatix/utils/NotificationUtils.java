/*
 * Posts a notification asking the user to add a photo, unless AppUtils reports that these
 * notifications are turned off. Tapping it opens the camera on top of MainActivity, so backing out
 * of the camera lands on the main screen.
 */
package com.pritatix.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.pritatix.MainActivity;
import com.pritatix.R;
import com.pritatix.camera.Camera;

import java.util.Calendar;

public class NotificationUtils {
  public static final String EXTRA_FROM_NOTIFICATION = "com.pritatix.extra.from_notification";
  public static final String EXTRA_CLOSE_NOTIFICATION_ID = "com.pritatix.extra.close_notification_id";

  /*
   * Show a hint notification that opens the camera
   */
  @SuppressLint("InlinedApi")
  public static void postAddPhotoHintNotification(Context context, int notiID, int flag) {
    if (!AppUtils.isShowLatestPhotosNotification(context)) {
      return;
    }

    // The post time is recorded before the notification is built, and only when the setting allows
    // posting.
    AppUtils.setLastTakePhotoNotificationTime(context, Calendar.getInstance().getTimeInMillis());

    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    String contentText = context.getString(R.string.notification_add_photo);

    NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_launcher)
          .setAutoCancel(false)
          .setContentTitle(context.getResources().getString(R.string.app_name))
          .setContentText(contentText);

    Intent homeIntent = new Intent(context, MainActivity.class);
    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    Intent cameraIntent = new Intent(context, Camera.class);
    cameraIntent.putExtra(EXTRA_FROM_NOTIFICATION, true);

    // The request code is the current time cut to an int, so successive posts get separate
    // PendingIntents. FLAG_CANCEL_CURRENT replaces any existing one with the same code.
    PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
            .addNextIntent(homeIntent)
            .addNextIntent(cameraIntent)
            .getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_CANCEL_CURRENT);

    mBuilder.setContentIntent(resultPendingIntent);
    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
    Notification notification = mBuilder.build();
    // Assigning flags replaces any flags the builder set, so the caller's flag value alone decides
    // the notification's flags.
    notification.flags = flag;
    notificationManager.notify(notiID, notification);
  }
}
