/*
 * Applies a server-reported new photo. It inserts the photo row only if that id is not stored yet,
 * but always refreshes the group's update time and adds a group activity. Afterwards it prefetches
 * the photo's images and announces the photo on the app event bus. addToDBUpdateBatch records in
 * newPhoto whether the insert was queued, and afterProcess runs once the operations are queued,
 * reading the photo field directly.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.pritatix.PritaTix;
import com.pritatix.event.NewPhotoArrivedEvent;
import com.pritatix.model.Photo;
import com.pritatix.model.Size;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.NetworkUtils;

import java.util.ArrayList;

public class AddPhotoEvent extends Event {

    private long groupId;
    private Photo photo;
    /**
     * Set by addToDBUpdateBatch: true when the photo id had no row before this batch.
     */
    private boolean newPhoto;

    public long getGroupId() {
        return groupId;
    }

    public Photo getPhoto() {
        return photo;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        final Photo photo = getPhoto();
        // havePhoto queries the database before the batch is applied, so a photo that is already
        // stored is not inserted a second time.
        newPhoto = !havePhoto(context, photo.getId());
        if (newPhoto) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Photos.CONTENT_URI);
            builder.withValue("updated", System.currentTimeMillis());
            builder.withValue("photo_id", photo.getId());
            builder.withValue("group_id", getGroupId());
            builder.withValue("photo_thumbnail_url", photo.getThumbnailUrl());
            builder.withValue("photo_cover_url", photo.getCoverUrl());
            builder.withValue("photo_large_url", photo.getLargeUrl());
            builder.withValue("photo_date_taken", photo.getDateTaken());
            builder.withValue("photo_location", photo.getLocation());
            builder.withValue("photo_date", photo.getDate());
            builder.withValue("photo_owner_id", photo.getOwnerId());
            builder.withValue("photo_type", photo.getMethod());
            final Size size = photo.getSize();
            // Without a size, the width and height columns are left out of the insert.
            if (size != null) {
                builder.withValue("photo_width", size.getWidth());
                builder.withValue("photo_height", size.getHeight());
            }
            builder.withValue("photo_uploaded", 1);
            // The new-photo flag is set only when the app is synced and the owner is not the
            // current user; otherwise this insert does not write the column.
            if (needUpdateReadStatus(context, String.valueOf(photo.getOwnerId()))) {
                builder.withValue("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_NEW_PHOTO);
            }

            operations.add(builder.build());
        }

        // update updated at in group
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PritatixContract.Groups.buildGroupUri(String.valueOf(getGroupId())));
        builder.withValue("group_updated_at", System.currentTimeMillis());

        operations.add(builder.build());

        // add to group activity
        builder = ContentProviderOperation.newInsert(PritatixContract.Activities.CONTENT_URI);
        builder.withValue("activity_id", getId());
        builder.withValue("photo2_id", photo.getId());
        builder.withValue("photo_id", photo.getId());
        builder.withValue("group_id", getGroupId());
        // A null method counts as a camera shot: null or "camera" gives take_photo, and any other
        // method gives add_photo.
        if (photo.getMethod() == null || "camera".equals(photo.getMethod())){
            builder.withValue("activity_type", "take_photo");
        } else {
            builder.withValue("activity_type", "add_photo");
        }
        builder.withValue("user_id", photo.getOwnerId());
        builder.withValue("object_id", photo.getId());
        // This column is in seconds, unlike the millisecond columns: 123456789 ms becomes 123456.
        builder.withValue("activity_created_at", System.currentTimeMillis() / 1000);
        operations.add(builder.build());
    }

    @Override
    public void afterProcess(Context context) {
        super.afterProcess(context);

        // if is syncing photo over wifi only and user is not using wifi, don't download photo
        if (!AppUtils.isSyncPhotosOverWifiOnly(context) || NetworkUtils.isUsingWifi(context)) {
            // Requests the three image URLs without a target view, so they are fetched ahead of
            // display. Each request has its own target, keyed by its URL, so none cancels another.
            final ImageSize imageSize = new ImageSize(0, 0);
            ImageLoader.getInstance().displayImage(photo.getLargeUrl(),
                    new NonViewAware(photo.getLargeUrl(), imageSize, ViewScaleType.CROP));
            ImageLoader.getInstance().displayImage(photo.getThumbnailUrl(),
                    new NonViewAware(photo.getThumbnailUrl(), imageSize, ViewScaleType.CROP));
            ImageLoader.getInstance().displayImage(photo.getCoverUrl(),
                    new NonViewAware(photo.getCoverUrl(), imageSize, ViewScaleType.CROP));
        }

        // Posted for every processed photo event, new or not, with the photo id as a string.
        PritaTix.getEventBus().post(new NewPhotoArrivedEvent(String.valueOf(photo.getId())));
    }
}
