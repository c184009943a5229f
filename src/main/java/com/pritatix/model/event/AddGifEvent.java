/*
 * Records a newly arrived GIF as an Event. addToDBUpdateBatch appends provider operations to the
 * caller's batch, and afterProcess then warms the image cache and posts a NewPhotoArrivedEvent.
 * The GIF row is inserted, and its frame photos are linked to it, only when the photo is not
 * already stored. The group's timestamp update is added in both cases. Only operations are queued
 * here, and they take effect when the caller applies the batch.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.PritaTix;
import com.pritatix.event.NewPhotoArrivedEvent;
import com.pritatix.model.Gif;
import com.pritatix.model.Size;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AddGifEvent extends Event {
	private Gif gif;
	private long groupId;
	private ArrayList<String> photoIds;

	public long getGroupId() {
		return groupId;
	}

	public Gif getGif() {
		return gif;
	}

	public java.util.List<String> getPhotoIds() {
		return photoIds;
	}

	@Override
	protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> batchOperations) {
		// SAVE GIF PHOTO
		Gif gif = getGif();
		// When havePhoto reports the id as stored, both the insert and the frame linking are
		// skipped, so processing the same event twice adds no duplicate row.
		if (!havePhoto(context, gif.getId())) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Photos.CONTENT_URI);
			builder.withValue("updated", System.currentTimeMillis());
			builder.withValue("photo_id", gif.getId());
			builder.withValue("group_id", getGroupId());
			builder.withValue("photo_thumbnail_url", gif.getThumbnailUrl());
			builder.withValue("photo_cover_url", gif.getCoverUrl());
			builder.withValue("photo_large_url", gif.getLargeUrl());
			builder.withValue("photo_date_taken", gif.getDateCreated());
			builder.withValue("photo_location", gif.getLocation());
			builder.withValue("photo_date", gif.getDate());
			builder.withValue("photo_owner_id", gif.getOwnerId());
			builder.withValue("photo_type", "gif");
			Size size = gif.getSize();
			// Width and height are written only when a size is present, and the columns are left
			// unset otherwise.
			if (size != null) {
				builder.withValue("photo_width", size.getWidth());
				builder.withValue("photo_height", size.getHeight());
			}
			builder.withValue("photo_uploaded", 1);
			// The new-photo read status is set only when needUpdateReadStatus allows it for this
			// owner, otherwise the column gets whatever default the provider applies.
			if (needUpdateReadStatus(context, String.valueOf(gif.getOwnerId()))) {
				builder.withValue("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_NEW_PHOTO);
			}
			batchOperations.add(builder.build());

			// LINK FRAME PHOTOS TO THE GIF
			builder = ContentProviderOperation.newUpdate(PritatixContract.Photos.CONTENT_URI);
			builder.withValue("photo_gif_id", gif.getId());
			builder.withValue("photo_read_status", PritatixContract.Photos.PHOTO_READ_STATUS_DEFAULT);
			java.util.List<String> ids = getPhotoIds();
			StringBuilder build = new StringBuilder();
			build.append("(photo_id IN (");
			// Builds one placeholder per id, for example ids a, b and c give "(photo_id IN
			// (?,?,?))" with arguments a, b and c.
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					build.append(",");
				}
				build.append("?");
			}
			build.append("))");
			builder.withSelection(build.toString(), ids.toArray(new String[ids.size()]));
			batchOperations.add(builder.build());
		}

		// UPDATE GROUP TIMESTAMP
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PritatixContract.Groups.buildGroupUri(String.valueOf(getGroupId())));
		builder.withValue("group_updated_at", System.currentTimeMillis());
		batchOperations.add(builder.build());
	}

	@Override
	protected void afterProcess(Context ctx) {
		super.afterProcess(ctx);

		// PRELOAD EVERY IMAGE SIZE
		ImageLoader.getInstance().loadImage(gif.getLargeUrl(), null);
		ImageLoader.getInstance().loadImage(gif.getThumbnailUrl(), null);
		ImageLoader.getInstance().loadImage(gif.getCoverUrl(), null);

		// The id is sent as a string and is posted after the preload requests have been issued.
		PritaTix.getEventBus().post(new NewPhotoArrivedEvent(String.valueOf(gif.getId())));
	}
}
