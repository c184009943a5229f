/*
 * Fills a sticky-header grid with device photos from a cursor, each cell showing a thumbnail and a
 * selection mark. Cells and headers read columns by the ImageActivity.ImageQuery indexes. Photos
 * are grouped under headers by the value UIUtils.dateInMillis returns for each photo's date taken.
 * The selectedPhotos map is shared with the caller, keyed by image _id, and read on every bind.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.ImageActivity;
import com.pritatix.R;
import com.pritatix.model.GalleryImage;
import com.pritatix.utils.MediaThumbnailLoader;
import com.pritatix.utils.UIUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.Map;

public class GalleryPhotoAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {

	private final Context context;
	private final MediaThumbnailLoader imageLoader;
	private final LayoutInflater layoutInflater;
	private final Map<Long, GalleryImage> selectedPhotos;
	private final int imageSize;
	
	public GalleryPhotoAdapter(Context context, MediaThumbnailLoader imageLoader, Map<Long,GalleryImage> selectedPhotos) {
		super(context, null, 0);
		this.imageLoader = imageLoader;
		this.selectedPhotos = selectedPhotos;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageSize = (int) context.getResources().getDimension(R.dimen.gallery_photo_image_size);
		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.grid_item_gallery_photo, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) {
			holder = new ViewHolder();
			holder.thumbView = (ImageView) view.findViewById(R.id.thumb);
			holder.selected = (ImageView) view.findViewById(R.id.selected);
			view.setTag(holder);
		}

		// Passes the image id, rotation, target view and a square imageSize to the thumbnail
		// loader.
		final long id = cursor.getLong(ImageActivity.ImageQuery._ID);
		final int rotation = cursor.getInt(ImageActivity.ImageQuery.ORIENTATION);
		imageLoader.get(id, rotation, holder.thumbView, imageSize, imageSize);

		// Selection is read from the shared map on every bind, so calling notifyDataSetChanged
		// after the map changes updates the marks.
		if(selectedPhotos.containsKey(id)) {
			holder.selected.setVisibility(View.VISIBLE);
		} else {
			holder.selected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public long getHeaderId(int position) {
		// getItem moves the cursor to position and returns it, so the date read here belongs to
		// that row.
		final Cursor item = (Cursor) getItem(position);
		final long date = item.getLong(ImageActivity.ImageQuery.DATE_TAKEN);
		// Photos whose date taken gives the same dateInMillis result share one header.
		return UIUtils.dateInMillis(date);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.grid_item_gallery_photo_header, parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// getItem repositions the cursor for this header's row before the date is read.
		final Cursor item = (Cursor) getItem(position);
		holder.textView.setText(UIUtils.formatDateInGallery(context,
				item.getLong(ImageActivity.ImageQuery.DATE_TAKEN)));

		// Stores the header id on the header view under R.id.header_id, so its group can be read
		// back from the view.
		convertView.setTag(R.id.header_id, Long.valueOf(getHeaderId(position)));

		return convertView;
	}

	static class HeaderViewHolder {
		TextView textView;
	}
	
	static class ViewHolder {
		ImageView thumbView;
		ImageView selected;
	}

	/**
	 * Each index matches a position in PROJECTION; for example, DATE_TAKEN = 3 is
	 * "photo_date_taken".
	 */
	public interface GalleryPhotosQuery {
		int _TOKEN = 0x1;

		String[] PROJECTION = { "_id",
				"photo_id", "photo_thumbnail_url",
				"photo_date_taken",
				"photo_location", "photo_star_count",
				"photo_comment_count", "photo_uploaded" };

		int _ID = 0;
		int PHOTO_ID = 1;
		int THUMBNAIL_URL = 2;
		int DATE_TAKEN = 3;
		int LOCATION = 4;
		int STARS_COUNT = 5;
		int COMMENTS_COUNT = 6;
		int UPLOADED = 7;
	}

}
