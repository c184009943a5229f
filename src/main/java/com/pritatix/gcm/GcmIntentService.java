/*
 * Handles received push intents whose JSON payload is filtered by target user and type, then
 * turned into a sync trigger, a system notification, an in-app event and a short sound.
 * onHandleIntent parses the payload into a DataRetriever and hands it to
 * createNotificationIfNeeded, which suppresses, posts a single notification, or merges the push
 * into the app-wide PritaTix.notifications list and posts one summary over that list. A land_on
 * value in the payload routes the tap target through buildNotification instead of the default back
 * stacks. Images are fetched synchronously so they are on the builder before posting.
 * mNotificationManager must be assigned by one of the two show methods before buildNotification
 * runs.
 */
package com.pritatix.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pritatix.CreateGroupActivity;
import com.pritatix.GroupActivity;
import com.pritatix.GroupDetailActivity;
import com.pritatix.MainActivity;
import com.pritatix.PritaTix;
import com.pritatix.PhotoActivity;
import com.pritatix.ProfileActivity;
import com.pritatix.R;
import com.pritatix.event.NewGroupNotificationEvent;
import com.pritatix.model.notification.CommentNotification;
import com.pritatix.model.notification.PritaTixNotification;
import com.pritatix.model.notification.PhotoNotification;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.TriggerEventSyncReceiver;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.BitmapUtils;
import com.pritatix.utils.ContactUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming push notifications and shows the matching notifications.
 * When finished, it calls {@code GcmBroadcastReceiver.completeWakefulIntent()}
 * to release the wake lock held for this service.
 */
public class GcmIntentService extends IntentService {

    /**
     * Id shared by the grouped summary and by every notification posted through buildNotification,
     * so each new one replaces the last; ungrouped notifications with no land_on use a clock-based
     * id instead and stack up separately.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Extra keys this service puts on the launch intents it builds; the camera flag and the push's
     * nsid travel under these names.
     */
    public static final String EXTRA_LAUNCH_CAMERA = "com.pritatix.extra.launch_camera";
    public static final String EXTRA_NSID = "com.pritatix.extra.nsid";

    /**
     * Values of the payload's land_on field matched in buildNotification; any other non-empty
     * value leaves no tap target there, so nothing is posted.
     */
    private static final String NOTIFICATION_LAND_ON_CAMERA = "camera";
    private static final String NOTIFICATION_LAND_ON_ALBUM = "album";
    private static final String NOTIFICATION_LAND_ON_PHOTO = "photo";
    private static final String NOTIFICATION_LAND_ON_ALBUM_LIST = "album list";
    private static final String NOTIFICATION_LAND_ON_ALBUM_SETTINGS = "album settings";
    private static final String NOTIFICATION_LAND_ON_PROFILE_SETTINGS = "profile settings";
    private static final String NOTIFICATION_LAND_ON_CREATE_ALBUM = "create album";
    /**
     * Set by showNotification and showGroupedNotification right before use; buildNotification
     * reads it and depends on one of those having run first in the same push.
     */
    private NotificationManager mNotificationManager;

    /**
     * The name is the label IntentService gives its single worker thread, on which each intent is
     * handled in turn.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or empty Bundle skips all handling and goes straight to the wake lock release at
        // the end.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                DataRetriever dataRetriever;
                // Only handle received push notifications.
                boolean isMessageType = (JPushInterface.ACTION_NOTIFICATION_RECEIVED).equals(intent.getAction());
                // Intents with any other action are ignored but still reach the release at the
                // bottom.
                if (isMessageType) {
                    // The JPush custom-extra field holds the JSON payload; when it is absent the
                    // default "{}" makes every lookup return null, false or 1, so the target check
                    // below drops the push.
                    dataRetriever = new DataRetriever(extras.getString(JPushInterface.EXTRA_EXTRA, "{}"));
                    // getString turns a numeric JSON value into text, so a payload value of 42
                    // still matches a local user id of 42 once that is passed through
                    // String.valueOf.
                    String targetUserId = dataRetriever.getString("target_user_id");

                    // A push with no target, or aimed at a different user than the one signed in,
                    // is dropped without a sync or a notification.
                    if (targetUserId == null
                            || !String.valueOf(AppUtils.getUserId(this)).equals(targetUserId)) {
                        // Release the wake lock provided by the
                        // WakefulBroadcastReceiver.
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        // Returning here avoids reaching the release at the end a second time for
                        // the same intent.
                        return;
                    }

                    // A push with no type cannot be routed, so it is dropped after the same
                    // release.
                    String type = dataRetriever.getString("type");
                    if (type == null) {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }

                    // The sync broadcast goes out for every accepted push before any suppression
                    // rule, so data refreshes even when no notification is shown.
                    sendBroadcast(new Intent(this, TriggerEventSyncReceiver.class));

                    createNotificationIfNeeded(dataRetriever, type);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Reads the payload's sound, alert, aggregate and show_in_nc flags, each false when missing,
     * then decides in three steps: suppress when the user is already looking at the content, post
     * a single or aggregated notification, and finally post an in-app event and play a sound. An
     * early return in the first two steps also skips the third.
     */
    private void createNotificationIfNeeded(DataRetriever dataRetriever, String type) {
        boolean playSound = dataRetriever.getBoolean("sound");
        boolean needNotification = dataRetriever.getBoolean("alert");
        boolean aggregated = dataRetriever.getBoolean("aggregate");
        boolean showInNC = dataRetriever.getBoolean("show_in_nc");
        String groupId = dataRetriever.getString("group_id");
        // Only the aggregated branch fills this; on every other path the event posted below
        // carries null.
        PritaTixNotification notification = null;
        // With alert false the whole display step is skipped and only the sound and event step can
        // run.
        if (needNotification) {
            if (type.equals("add photo") || type.equals("take photo")
                    || type.equals("star photo") || type.equals("add comment")
                    || type.equals("saw photo")) {
                // Class name of the activity the app object records as current; it is compared
                // case-insensitively against the three screens below.
                String clazz = getCurrentActivity();
                // in group list
                // don't show notificaiton
                if (MainActivity.class.getName().equalsIgnoreCase(clazz)) {
                    // This return, and the two below, end the method, so neither a sound nor the
                    // in-app event follows for a suppressed push.
                    return;
                }
                // in group view
                if (groupId != null && GroupActivity.class.getName().equalsIgnoreCase(clazz)) {
                    // this activity is showing the group
                    // that we are getting notifications from
                    // no need to notify
                    if (groupId.equals(PritaTix.get(this).getCurrentViewingGroup())) {
                        return;
                    }
                }

                // On the photo screen only star, comment and view pushes for the very photo being
                // shown are dropped; new photos still notify.
                if (PhotoActivity.class.getName().equalsIgnoreCase(clazz)) {
                    String photoId = dataRetriever.getString("photo_id");
                    if (photoId != null && (type.equals("star photo") || type.equals("add comment") || type
                            .equals("saw photo"))
                            && photoId.equals(PritaTix.get(this).getCurrentPhotoId())) {
                        return;
                    }
                }
            }

            // Reads as: show when the app is in the background, or in the foreground with
            // show_in_nc set. Example: foreground and show_in_nc false means nothing is posted,
            // though the sound step below still runs.
            if (groupId != null) { // group message
                if (!aggregated) {
                    if (isAppRunningInForeground() && showInNC || !isAppRunningInForeground()) {
                        showNotification(dataRetriever, true);
                    }
                } else {
                    // Null for any type other than the photo and comment types, and that return
                    // also skips the sound step.
                    notification = buildOrAggregateNotification(dataRetriever);
                    if (notification == null) {
                        return;
                    }
                    if (isAppRunningInForeground() && showInNC || !isAppRunningInForeground()) {
                        // The summary is rebuilt from the whole app-wide list, not just this push,
                        // so earlier unread entries appear in it too.
                        showGroupedNotification(PritaTix.notifications, notification, dataRetriever);
                    }
                }
            } else { // user message
                // Pushes without a group id always take the single path, regardless of the
                // aggregate flag.
                if (isAppRunningInForeground() && showInNC || !isAppRunningInForeground()) {
                    showNotification(dataRetriever, false);
                }
            }
        }
        // The foreground sound and event are separate from notification sound; in the background,
        // sound comes only from the notification defaults.
        if (isAppRunningInForeground() && playSound) {
            String userId = dataRetriever.getString("user_id");
            // Pushes the signed-in user caused are ignored here; a missing user_id never equals
            // the local id, so it still gets the event and sound.
            if (!String.valueOf(AppUtils.getUserId(this)).equals(userId)) {

                // Subscribers receive the aggregated entry, or null, along with the group id,
                // which may also be null.
                NewGroupNotificationEvent event = new NewGroupNotificationEvent();
                event.notification = notification;
                event.groupId = groupId;
                PritaTix.getEventBus().post(event);

                if (type.equals("add photo") || type.equals("take photo")
                        || type.equals("star photo") || type.equals("add comment")
                        || type.equals("saw photo")) {
                    // The cling plays only for the five photo and comment types; other types get
                    // just the event.
                    playClingSound();
                }
            }
        }
    }

    /**
     * Maps the payload's land_on value to a back stack built with TaskStackBuilder, with
     * MainActivity cleared to the top at the bottom and the target screen above it. Branches that
     * need a group or photo id do nothing when it is empty, and an unknown land_on matches no
     * branch. In those cases pendingIntent stays null and the notification is never posted.
     */
    @SuppressLint("InlinedApi")
    private void buildNotification(NotificationCompat.Builder notificationBuilder, DataRetriever dataRetriever) {

        if (notificationBuilder != null) {
            PendingIntent pendingIntent = null;

            String landOn = dataRetriever.getString("land_on");
            // getInt falls back to 1 when nsid is missing or not a number, so every launch intent
            // here carries some value.
            int nsId = dataRetriever.getInt("nsid");
            String type = dataRetriever.getString("type");
            String groupId = dataRetriever.getString("group_id");
            String photoId = dataRetriever.getString("photo_id");

            // Flyout flags default to false and are used only by the album branch.
            boolean showAddPhotoFlyout = dataRetriever.getBoolean("show_add_photo_flyout");
            boolean showTakePhotoFlyout = dataRetriever.getBoolean("show_take_photo_flyout");

            // Calling equals on the constant keeps a null land_on from throwing; it then falls
            // through every branch.
            if (NOTIFICATION_LAND_ON_CAMERA.equals(landOn)) {
                // 1. Open camera, in the group if a group id is given
                if (!TextUtils.isEmpty(groupId)) {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a second copy beneath the target.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);

                    Intent gotoGroup = new Intent(Intent.ACTION_VIEW, groupUri);
                    gotoGroup.putExtra(EXTRA_LAUNCH_CAMERA, true);
                    gotoGroup.putExtra(EXTRA_NSID, nsId);

                    // Request code from the clock, cast to int, with FLAG_CANCEL_CURRENT, so any
                    // earlier matching PendingIntent is cancelled and the new extras take effect.
                    pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                            .addNextIntent(gotoGroup)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);

                } else { // No group id
                    // Without a group the camera flag rides on MainActivity itself, which is the
                    // only screen in the stack.
                    Intent gotoGroup = new Intent(this, MainActivity.class);
                    gotoGroup.putExtra(EXTRA_LAUNCH_CAMERA, true);
                    gotoGroup.putExtra(EXTRA_NSID, nsId);
                    gotoGroup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = TaskStackBuilder.create(this).addNextIntent(gotoGroup)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                }

            } else if (NOTIFICATION_LAND_ON_ALBUM.equals(landOn)) {
                // 2. Open album, group id required
                if (!TextUtils.isEmpty(groupId)) {
                    // Album landing carries no camera flag; the two flyout flags go on the group
                    // intent instead.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);
                    Intent gotoGroup = new Intent(Intent.ACTION_VIEW, groupUri);
                    gotoGroup.putExtra(EXTRA_NSID, nsId);
                    gotoGroup.putExtra("com.pritatix.extra.showAddPhotoFlyout",
                            showAddPhotoFlyout);
                    gotoGroup.putExtra("com.pritatix.extra.showTakePhotoFlyout",
                            showTakePhotoFlyout);

                    pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                            .addNextIntent(gotoGroup)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                }

            } else if (NOTIFICATION_LAND_ON_PHOTO.equals(landOn)) {
                // 3. Open photo, group id and photo id required
                if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(photoId)) {
                    // A photo landing needs both ids because the photo URI is built under its
                    // group.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);
                    Intent groupIntent = new Intent(Intent.ACTION_VIEW, groupUri);

                    Uri photoUri = PritatixContract.Groups.buildGroupPhotoUri(groupId, photoId);
                    Intent photoIntent = new Intent(Intent.ACTION_VIEW, photoUri);
                    photoIntent.putExtra("com.pritatix.extra.fromNotification", true);
                    photoIntent.putExtra(EXTRA_NSID, nsId);

                    // Only comment pushes open the comment view; star, view and photo pushes land
                    // on the photo itself.
                    if ("add comment".equals(type)) { // show comment page
                        photoIntent.putExtra("com.pritatix.extra.showComment", true);
                    }

                    // Three screens deep: pressing back on the photo returns to its group, then to
                    // the group list.
                    pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                            .addNextIntent(groupIntent).addNextIntent(photoIntent)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                }

            } else if (NOTIFICATION_LAND_ON_ALBUM_LIST.equals(landOn)) {
                // 4. Open album list
                Intent intent = new Intent(this, MainActivity.class);
                // The album list needs no ids, so this branch always yields a tap target; nsid
                // rides on MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_NSID, nsId);

                pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                        .getPendingIntent((int) System.currentTimeMillis(),
                                PendingIntent.FLAG_CANCEL_CURRENT);

            } else if (NOTIFICATION_LAND_ON_ALBUM_SETTINGS.equals(landOn)) {
                // 5.Open album settings, group id required
                if (!TextUtils.isEmpty(groupId)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);
                    Intent groupIntent = new Intent(Intent.ACTION_VIEW, groupUri);
                    // The detail screen gets the group URI as an extra rather than as intent data,
                    // with the group view under it in the stack.
                    Intent gotoGroupDetail = new Intent(this, GroupDetailActivity.class);
                    gotoGroupDetail.putExtra("com.pritatix.extra.group", groupUri);
                    gotoGroupDetail.putExtra(EXTRA_NSID, nsId);

                    pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                            .addNextIntent(groupIntent)
                            .addNextIntent(gotoGroupDetail)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                }

            } else if (NOTIFICATION_LAND_ON_PROFILE_SETTINGS.equals(landOn)) {
                // 6. Open profile settings page
                Intent intent = new Intent(this, MainActivity.class);
                // Profile landing needs no ids, so it always yields a tap target.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent gotoProfile = new Intent(this, ProfileActivity.class);
                gotoProfile.putExtra(EXTRA_NSID, nsId);
                pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                        .addNextIntent(gotoProfile)
                        .getPendingIntent((int) System.currentTimeMillis(),
                                PendingIntent.FLAG_CANCEL_CURRENT);

            } else if (NOTIFICATION_LAND_ON_CREATE_ALBUM.equals(landOn)) {
                // 7. Open create album page
                Intent intent = new Intent(this, MainActivity.class);
                // Create-album landing also needs no ids; disable_up is set to false explicitly on
                // this intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent gotoCreateGroup = new Intent(this, CreateGroupActivity.class);
                gotoCreateGroup.putExtra(EXTRA_NSID, nsId);
                gotoCreateGroup.putExtra("com.pritatix.extra.disable_up", false);
                pendingIntent = TaskStackBuilder.create(this).addNextIntent(intent)
                        .addNextIntent(gotoCreateGroup)
                        .getPendingIntent((int) System.currentTimeMillis(),
                                PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Null here means no branch produced a target, and the prepared builder is dropped
            // unposted.
            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                // Post the notification
                mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    /**
     * Plays the bundled cling scaled to 40 percent of the user's current notification volume.
     * Example: volume 5 of a maximum of 7 gives 5 * 0.4 / 7, about 0.29; a muted stream gives 0.
     * The int product becomes a float before the division, so the result is not truncated to 0.
     */
    private void playClingSound() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.new_message_cling);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * 0.4f
                / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        player.setVolume(volume, volume);
        player.start();
    }

    /**
     * Builds and posts one notification for a single push. The title comes from the local group
     * row, or the app name for user messages, and placeholders in the message are replaced from
     * contacts. A big picture or big text style is added, plus an optional round icon and sound.
     * With no land_on it attaches a default tap target and posts under a clock-based id; otherwise
     * it hands the builder to buildNotification.
     */
    @SuppressLint("InlinedApi")
    private void showNotification(DataRetriever dataRetriever, boolean isGroup) {
        String groupId = dataRetriever.getString("group_id");
        String message = dataRetriever.getString("message");
        // Defaults to the empty string, so the name used for the placeholder later is never null.
        String userName = dataRetriever.optString("user_name", "");
        String userPhoneNo = dataRetriever.getString("user_phone_no");
        String userEmail = dataRetriever.getString("user_email");
        String userId = dataRetriever.getString("user_id");
        String fallbackGroupName = dataRetriever.getString("group_name");
        boolean playSound = dataRetriever.getBoolean("sound");

        String landOn = dataRetriever.getString("land_on");
        boolean launchCamera = dataRetriever.getBoolean("launch_camera");
        boolean showAddPhotoFlyout = dataRetriever.getBoolean("show_add_photo_flyout");
        boolean showTakePhotoFlyout = dataRetriever.getBoolean("show_take_photo_flyout");
        int nsId = dataRetriever.getInt("nsid");
        String photoUrl = dataRetriever.getString("photo_url");
        String iconUrl = dataRetriever.getString("icon_url");
        // Assigned here because buildNotification, reached at the end of this method, posts
        // through this field.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title;
        if (isGroup) {
            // Projection has one column, so index 0 below is group_name; groupId is non-null on
            // this path because the caller checks it first.
            Cursor groupCursor = getContentResolver().query(
                    PritatixContract.Groups.buildGroupUri(groupId),
                    new String[] {
                        "group_name"
                    }, null, null, null);

            // With no local row for the group, such as one not synced yet, the payload's
            // group_name is used and may be null.
            if (groupCursor.moveToFirst()) {
                title = groupCursor.getString(0);
            } else {
                title = fallbackGroupName;
            }
            groupCursor.close();
        } else {
            title = getString(R.string.app_name);
        }

        // Resolves the sender's display name through ContactUtils from the user id, with the
        // payload's user name as the fallback argument.
        String contactName = ContactUtils.getContactName(getContentResolver(), userId, userName);

        // message must be present in the payload; each %name% token becomes the contact name.
        message = message.replace("%name%", contactName);

        // Phone runs before email, and each replaces the placeholder only on a contact match, so a
        // phone match wins. Example: "Photo by %user_name_by_phone_no_and_email%" with a phone
        // match Ann becomes "Photo by Ann"; with no match by phone or email, the payload's
        // user_name fills it below.
        message = replacePhone(message, userPhoneNo);
        message = replaceEmail(message, userEmail);
        // Any placeholder still left after both lookups is filled from the payload name, which is
        // empty when user_name was missing.
        if (userName != null) {
            message = message.replace("%user_name_by_phone_no_and_email%", userName);
        } else {
            message = message.replace("%user_name_by_phone_no_and_email%", "");
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setTicker(message)
                .setAutoCancel(true).setContentText(message);
        // The image loads on this thread before the post; a failed load leaves the big picture
        // style unset. With a photo URL, no BigTextStyle is applied.
        if (!TextUtils.isEmpty(photoUrl)) {
            // Final copies so the anonymous listener can capture the title and text computed
            // above.
            final String finalMessage = message;
            final String notificationTitle = title;
            loadImageNow(photoUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(loadedImage);
                    bigPictureStyle.setBigContentTitle(notificationTitle);
                    bigPictureStyle.setSummaryText(finalMessage);

                    notificationBuilder.setStyle(bigPictureStyle);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // adding big style
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // The icon is framed into a circle; when framing returns null, neither the large icon nor
        // the accent color is set.
        if (!TextUtils.isEmpty(iconUrl)) {
            loadImageNow(iconUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap framedBitmap = BitmapUtils.addCircularFrameOnBitmap(loadedImage);
                            if (framedBitmap != null) {
                                notificationBuilder.setLargeIcon(framedBitmap);
                                notificationBuilder.setColor(getResources().getColor(
                                        R.color.pritatix_color));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        }
        // adding vibrate and sound

        if (playSound) {
            // Sound, vibration and lights come from system defaults only when the payload's sound
            // flag is true; unlike the grouped path, this does not check whether the app is in the
            // foreground.
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setVibrate(new long[] {
                500
            });
        }

        // Empty land_on means the default target below; any value goes to buildNotification, which
        // may post nothing.
        if (TextUtils.isEmpty(landOn)) {
            if (isGroup) {
                // The group branch opens the group view by its content URI directly, with no
                // MainActivity beneath it, and carries the camera and flyout flags from the
                // payload.
                final Uri groupUri = PritatixContract.Groups.buildGroupUri(groupId);
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
                        groupUri);
                notificationIntent.putExtra(EXTRA_LAUNCH_CAMERA, launchCamera);
                notificationIntent.putExtra("com.pritatix.extra.showAddPhotoFlyout",
                        showAddPhotoFlyout);
                notificationIntent.putExtra("com.pritatix.extra.showTakePhotoFlyout",
                        showTakePhotoFlyout);

                notificationIntent.putExtra(EXTRA_NSID, nsId);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                // Set the intent that will fire when the user taps the
                // notification
                notificationBuilder.setContentIntent(contentIntent);
                // The post that follows uses a clock-based id rather than NOTIFICATION_ID, so
                // successive single pushes appear as separate entries.
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);

                // Post the notification
                mNotificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
            } else {
                // no group: open the group list
                Intent notificationIntent = new Intent(this, MainActivity.class);
                // A user message with no land_on opens only the cleared-to-top group list,
                // carrying the camera flag and nsid.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra(EXTRA_LAUNCH_CAMERA, launchCamera);
                notificationIntent.putExtra(EXTRA_NSID, nsId);
                PendingIntent contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(notificationIntent)
                        .getPendingIntent((int) System.currentTimeMillis(),
                                PendingIntent.FLAG_CANCEL_CURRENT);

                // Set the intent that will fire when the user taps the
                // notification
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                // Post the notification
                mNotificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
            }

        } else {
            // The builder here has no tap target yet; buildNotification adds one and posts it
            // under NOTIFICATION_ID.
            buildNotification(notificationBuilder, dataRetriever);
        }

    }

    /**
     * Turns the push into an entry in the app-wide PritaTix.notifications list and returns the
     * entry that now stands for it. Photo types merge into an equal existing entry by adding
     * counts, comment pushes are always appended, and any other type returns null without touching
     * the list.
     */
    private PritaTixNotification buildOrAggregateNotification(DataRetriever dataRetriever) {

        String type = dataRetriever.getString("type");
        PritaTixNotification notification = null;
        if (type.equals("take photo") || type.equals("add photo") || type.equals("star photo")
                || type.equals("saw photo")) {
            PhotoNotification photoNotification = new PhotoNotification();
            fillData(dataRetriever, photoNotification);
            if (type.equals("add photo")) {
                // Example: an existing entry with count 2 plus an add photo push with increment 3
                // leaves the stored entry at 5; a missing increment or count counts as 1.
                photoNotification.count = dataRetriever.getInt("increment");
            } else {
                photoNotification.count = dataRetriever.getInt("count");
            }

            int existedIndex = PritaTix.notifications.indexOf(photoNotification);
            // The size check restates what indexOf already ensures; a found index is always inside
            // the list.
            if (existedIndex > -1 && PritaTix.notifications.size() > existedIndex) {
                notification = PritaTix.notifications.get(existedIndex);
                notification.count = notification.count + photoNotification.count;
            } else {
                PritaTix.notifications.add(photoNotification);
                notification = photoNotification;
            }

            photoNotification.launchCamera = dataRetriever.getBoolean("launch_camera");
        } else if (type.equals("add comment")) {
            // Comments are never merged, so each one adds a line to the summary inbox and 1 or
            // more to the group's count.
            CommentNotification commentNotification = new CommentNotification();
            fillData(dataRetriever, commentNotification);
            PritaTix.notifications.add(commentNotification);
            commentNotification.launchCamera = dataRetriever.getBoolean("launch_camera");

            notification = commentNotification;
        }

        return notification;
    }

    /**
     * Copies payload fields onto an entry; the timestamp is the local time of receipt, and id
     * comes from nsid, which is 1 when missing.
     */
    private void fillData(DataRetriever dataRetriever, PritaTixNotification notification) {
        notification.groupId = dataRetriever.getString("group_id");
        notification.type = dataRetriever.getString("type");
        notification.userId = dataRetriever.getString("user_id");
        notification.timestamp = System.currentTimeMillis();
        notification.photoId = dataRetriever.getString("photo_id");
        notification.message = dataRetriever.getString("message");
        notification.fallbackGroupName = dataRetriever.getString("group_name");
        notification.fallbackUserName = dataRetriever.optString("user_name", "");
        notification.userPhoneNo = dataRetriever.getString("user_phone_no");
        notification.userEmail = dataRetriever.getString("user_email");
        notification.id = dataRetriever.getInt("nsid");
        notification.landOn = dataRetriever.getString("land_on");
    }

    /**
     * Posts one summary over every entry in the shared list under NOTIFICATION_ID, replacing the
     * previous summary. It picks a title and text for one group or many, then a big picture for a
     * newest photo entry or an inbox of one line per entry. An optional icon and sound follow,
     * then a tap target: the group list, the group, or a single photo, or one routed by land_on
     * through buildNotification.
     */
    @SuppressLint("InlinedApi")
    private void showGroupedNotification(List<PritaTixNotification> notifications,
            PritaTixNotification latest, DataRetriever dataRetriever) {

        // The caller has just added or merged an entry, so an empty list only appears if the list
        // was cleared in between.
        if (notifications.size() == 0) {
            return;
        }

        String landOn = dataRetriever.getString("land_on");

        boolean playSound = dataRetriever.getBoolean("sound");
        String iconUrl = dataRetriever.getString("icon_url");
        String photoUrl = dataRetriever.getString("photo_url");

        // This also adds each group id to PritaTix.notifiedGroup (value false) if it is absent. The
        // result is the size of that whole map, so it counts groups recorded by earlier pushes
        // that are still in it.
        int groupCount = getGroupCountFromNotifications(notifications);
        // More than one group means the summary shows counts instead of a single message and opens
        // only the group list.
        final boolean isMultiGroup = groupCount > 1;

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Total activity is the sum of entry counts. Example: entries with counts 2 and 3 give 5.
        int activityCount = 0;
        for (PritaTixNotification notification : notifications) {
            activityCount += notification.count;
        }

        String title;
        String message;

        ContentResolver contentResolver = getContentResolver();
        if (isMultiGroup) {
            // The two "s" arguments pluralize the format. Example: 5 updates from 2 groups passes
            // 5, "s", 2, "s"; 1 update from 1 group passes empty suffixes.
            message = getString(R.string.notification_updates_from_group, activityCount,
                    activityCount > 1 ? "s" : "", groupCount, groupCount > 1 ? "s" : "");
        } else {
            // With one group the collapsed text is the newest entry's own message.
            message = latest.getMessage(contentResolver, false);
        }

        // The size test always passes here because an empty list returned at the top.
        if (!isMultiGroup && notifications.size() > 0) {
            String groupName = latest.getGroupName(contentResolver);
            if (!TextUtils.isEmpty(groupName)) {
                title = groupName;
            } else {
                title = getString(R.string.app_name);
            }
        } else {
            title = getString(R.string.app_name);
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setAutoCancel(true).setContentText(message);

        // The sender icon is shown only while the list holds a single entry; a summary of several
        // has none.
        if (notifications.size() == 1 && !TextUtils.isEmpty(iconUrl)) {
            loadImageNow(iconUrl,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap framedBitmap = BitmapUtils.addCircularFrameOnBitmap(loadedImage);

                            if (framedBitmap != null) {
                                notificationBuilder.setLargeIcon(framedBitmap);
                                notificationBuilder.setColor(getResources().getColor(
                                        R.color.pritatix_color));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        }

        // The big picture replaces the inbox list only when the newest entry is a photo. Both
        // carry the newest entry's ticker, and the sound below.
        if (!TextUtils.isEmpty(photoUrl) && latest instanceof PhotoNotification) {
            // The ticker is set here because the inbox branch sets its own ticker below.
            notificationBuilder.setTicker(latest.getMessage(contentResolver, false));

            // Final copies for capture by the listener, as in showNotification.
            final String groupTitle = title;
            final String groupMessage = message;
            loadImageNow(photoUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(loadedImage);
                    bigPictureStyle.setBigContentTitle(groupTitle);
                    bigPictureStyle.setSummaryText(groupMessage);

                    notificationBuilder.setStyle(bigPictureStyle);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // The inbox lists every entry; multi-group summaries carry the counts as summary text,
            // and single-group ones use the group name or the app name as the expanded title.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            if (isMultiGroup) {

                style.setBigContentTitle("");
                style.setSummaryText(getString(R.string.notification_updates_from_group,
                        activityCount, activityCount > 1 ? "s" : "", groupCount,
                        groupCount > 1 ? "s" : ""));
            } else {
                String groupName = latest.getGroupName(contentResolver);
                if (!TextUtils.isEmpty(groupName)) {
                    style.setBigContentTitle(groupName);
                } else {
                    style.setBigContentTitle(getString(R.string.app_name));
                }
            }

            // One line per entry in list order, each asked for its multi-group or single-group
            // wording.
            for (PritaTixNotification notification : notifications) {
                final String msg = notification.getMessage(contentResolver, isMultiGroup);
                style.addLine(msg);
            }
            // Reassigning message changes only the ticker; the collapsed content text was already
            // fixed on the builder.
            message = latest.getMessage(contentResolver, false);
            notificationBuilder.setTicker(message);

            notificationBuilder.setStyle(style);
        }

        // adding vibrate and sound
        if (playSound && !isAppRunningInForeground()) {
            // Foreground pushes get no notification sound here because createNotificationIfNeeded
            // plays the quieter cling for them instead.
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setVibrate(new long[] {
                500
            });
        }

        // Empty land_on builds the default stack below; otherwise buildNotification routes the tap
        // and posts.
        if (TextUtils.isEmpty(landOn)) {
            // group list is the bottom of the task stack
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent;
            // Across groups there is no single place to land, so the tap opens just the group list
            // with the newest entry's nsid.
            if (isMultiGroup) {

                notificationIntent.putExtra(EXTRA_NSID, latest.id);
                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(notificationIntent)
                        .getPendingIntent((int) System.currentTimeMillis(),
                                PendingIntent.FLAG_CANCEL_CURRENT);
            } else {

                // When every entry concerns one photo, the tap opens that photo above its group;
                // the newest entry supplies the ids.
                if (isSamePhoto(PritaTix.notifications)) {
                    final Uri groupUri = PritatixContract.Groups.buildGroupUri(latest.groupId);
                    final Uri photoUri = PritatixContract.Groups.buildGroupPhotoUri(latest.groupId,
                            latest.photoId);

                    Intent photoIntent = new Intent(Intent.ACTION_VIEW, photoUri);
                    photoIntent.putExtra("com.pritatix.extra.fromNotification", true);
                    photoIntent.putExtra(EXTRA_LAUNCH_CAMERA, latest.launchCamera);
                    Intent groupIntent = new Intent(Intent.ACTION_VIEW, groupUri);
                    if (latest instanceof CommentNotification) {
                        photoIntent.putExtra("com.pritatix.extra.showComment", true);
                    }

                    photoIntent.putExtra(EXTRA_NSID, latest.id);

                    contentIntent = TaskStackBuilder.create(this)
                            .addNextIntent(notificationIntent)
                            .addNextIntent(groupIntent)
                            .addNextIntent(photoIntent)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    // Entries about different photos in one group open the group itself, with the
                    // camera flag on the MainActivity intent.
                    final Uri groupUri = PritatixContract.Groups.buildGroupUri(latest.groupId);

                    notificationIntent.putExtra(EXTRA_LAUNCH_CAMERA, latest.launchCamera);
                    Intent gotoGroup = new Intent(Intent.ACTION_VIEW, groupUri);
                    gotoGroup.putExtra(EXTRA_NSID, latest.id);
                    contentIntent = TaskStackBuilder.create(this)
                            .addNextIntent(notificationIntent)
                            .addNextIntent(gotoGroup)
                            .getPendingIntent((int) System.currentTimeMillis(),
                                    PendingIntent.FLAG_CANCEL_CURRENT);

                }
            }
            // Set the intent that will fire when the user taps the
            // notification
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            // Post the notification
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else {

            // The summary's text and style are kept and only the tap target comes from land_on;
            // with no match, the summary is not posted.
            buildNotification(notificationBuilder, dataRetriever);
        }

    }

    /**
     * Collects photo ids into a set and checks for exactly one distinct value. Example: a, a gives
     * 1 and true; a, b gives 2 and false; entries all lacking a photo id share null and also give
     * true.
     */
    private boolean isSamePhoto(List<PritaTixNotification> ns) {
        Set<String> pIds = new HashSet<String>();
        for (PritaTixNotification n : ns) {
            pIds.add(n.photoId);
        }

        return pIds.size() == 1;
    }

    /**
     * Only adds keys; values already in the map are left as they are.
     */
    private int getGroupCountFromNotifications(List<PritaTixNotification> allNotifications) {
        for (PritaTixNotification n : allNotifications) {
            if (!PritaTix.notifiedGroup.containsKey(n.groupId)) {
                PritaTix.notifiedGroup.put(n.groupId, false);
            }
        }
        return PritaTix.notifiedGroup.size();
    }

    /**
     * Replaces the placeholder with the contact name stored for this email; with no email or no
     * matching contact, the message comes back unchanged.
     */
    private String replaceEmail(String msg, String userEmail) {
        String retVal = msg;

        if (userEmail != null) {
            String userName = ContactUtils.getContactNameFromEmail(getContentResolver(), userEmail);

            if (userName != null) {
                retVal = msg.replace("%user_name_by_phone_no_and_email%", userName);
            }
        }
        return retVal;
    }

    /**
     * The payload number has no plus sign, so one is prefixed for the contact lookup. Example:
     * 8612345 is looked up as +8612345.
     */
    private String replacePhone(String msg, String userPhoneNo) {
        String retVal = msg;
        if (userPhoneNo != null) {
            String userName = ContactUtils.getContactNameFromPhone(getContentResolver(), "+"
                    + userPhoneNo);

            if (userName != null) {
                retVal = msg.replace("%user_name_by_phone_no_and_email%", userName);
            }
        }
        return retVal;
    }

    /**
     * Reads typed values from either a Bundle or a parsed JSON object; each constructor sets
     * exactly one of them. Missing values give null for strings, false for booleans and 1 for
     * ints, whichever source is used.
     */
    private static class DataRetriever {
        private final Bundle bundle;
        private final JSONObject dataSet;

        /**
         * With a Bundle, every value is read as a string and converted in the getters below.
         */
        public DataRetriever(Bundle bundle) {
            super();
            this.bundle = bundle;
            this.dataSet = null;
        }

        /**
         * A parse failure is printed and leaves dataSet empty, so the push is dropped.
         */
        public DataRetriever(String json) {
            this.bundle = null;
            // Starting from an empty object keeps dataSet non-null, so every getter works after a
            // parse failure.
            JSONObject temp = new JSONObject();
            try {
                temp = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.dataSet = temp;
        }

        /**
         * isNull is true both for a missing key and for JSON null, and both return null; other
         * values come back as text, so a number 7 reads as "7".
         */
        public String getString(String key) {
            return bundle == null ? (dataSet.isNull(key) ? null : dataSet.optString(key))
                    : bundle.getString(key);
        }

        /**
         * The fallback applies only to null; an empty string is returned as it is.
         */
        public String optString(String key, String fallback) {
            String retValue = getString(key);
            if (retValue != null) {
                return retValue;
            }
            return fallback;
        }

        /**
         * JSON gives false for a missing key; the Bundle path is true only for the exact string
         * "true", so "TRUE" or "1" read as false.
         */
        public boolean getBoolean(String key) {
            return bundle == null ? dataSet.optBoolean(key) : "true".equals(bundle.getString(key));
        }

        /**
         * Both paths default to 1, not 0. Integer.parseInt throws NumberFormatException for null
         * as well as for text like "abc", so a missing Bundle key also yields 1.
         */
        public int getInt(String key) {
            int retValue;
            if (bundle == null) {
                retValue = dataSet.optInt(key, 1);
            } else {
                try {
                    retValue = Integer.parseInt(bundle.getString(key));
                } catch (NumberFormatException e) {
                    retValue = 1;
                }
            }

            return retValue;
        }
    }

    /**
     * Loads on this service thread, so the image is on the builder before the notification is
     * posted.
     */
    private void loadImageNow(String url, ImageLoadingListener listener) {
        // Blocks until the image is fetched or fails; a null result skips the listener, so the
        // caller's style or icon is simply not set.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
        if (bitmap != null) {
            listener.onLoadingComplete(url, null, bitmap);
        }
    }

    /**
     * Foreground state is kept by the app object; this method only reads it.
     */
    private boolean isAppRunningInForeground() {
        return PritaTix.get(this).isAppRunningInForeground();
    }

    /**
     * Fully qualified class name the app object records for the visible activity, compared against
     * activity class names in createNotificationIfNeeded.
     */
    private String getCurrentActivity() {
        return PritaTix.get(this).getCurrentClass();
    }

}
