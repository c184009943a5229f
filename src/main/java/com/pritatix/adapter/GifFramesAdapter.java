/*
 * Binds cursor rows to grid cells that show a thumbnail, star and comment counts, and an unread
 * marker. newView inflates an empty cell. bindView looks up the child views once, keeps them in a
 * ViewHolder stored as the view's tag, then fills them from columns read by the GifFramesQuery
 * indexes. The adapter starts without a cursor, so rows appear only after one is supplied, for
 * example through swapCursor. The holder also remembers the last bound photo id, so rebinding the
 * same photo into a recycled cell does not reload its thumbnail.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;
import com.pritatix.utils.GifLoadingListener;

public class GifFramesAdapter extends CursorAdapter {
	private final LayoutInflater layoutInflater;
	private final Context context;
	
	public GifFramesAdapter(Context context) {
		// A null cursor with flags 0 means nothing is shown and no content observer is registered
		// until a cursor is swapped in.
		super(context, null, 0);
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.grid_item_gif_frame, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A freshly inflated view has no tag, so the findViewById lookups run only on a view's
		// first bind.
		GifFramesAdapter.ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.thumbView = (ImageView) view.findViewById(R.id.thumb);
			viewHolder.starsView = (TextView) view.findViewById(R.id.stars_count);
			viewHolder.starsIconView = view.findViewById(R.id.stars_icon);
			viewHolder.unreadIndicatorView = view.findViewById(R.id.unread_indicator);
			viewHolder.commentsView = (TextView) view.findViewById(R.id.comments_count);
			viewHolder.commentsIconView = view.findViewById(R.id.comments_icon);
			viewHolder.wrapperView = view.findViewById(R.id.info_wrapper);
			view.setTag(viewHolder);
		}

		String photoId = cursor.getString(GifFramesQuery.PHOTO_ID);
		viewHolder.position = cursor.getPosition();
		
		String thumbnailUrl = cursor.getString(GifFramesQuery.THUMBNAIL_URL);
		if (thumbnailUrl != null) {
			if (!thumbnailUrl.startsWith("http") && !thumbnailUrl.startsWith("https")) {
				thumbnailUrl = "file://" + thumbnailUrl;
			}
			// viewHolder.photoId still holds the previously bound photo here, because it is
			// updated only at the end of bindView, so an unchanged photo skips the reload.
			if (!photoId.equals(viewHolder.photoId)) {
				// for animated gif
				if (thumbnailUrl.endsWith("gif")) {
					ImageLoader.getInstance().displayImage(thumbnailUrl, viewHolder.thumbView, new GifLoadingListener(viewHolder.thumbView));
				} else {
					ImageLoader.getInstance().displayImage(thumbnailUrl, viewHolder.thumbView);
				}
				
			}
		} else {
			// A recycled view drops the previous photo's thumbnail.
			ImageLoader.getInstance().displayImage(null, viewHolder.thumbView);
		}

		int starsCount = cursor.getInt(GifFramesQuery.STARS_COUNT);
		// A count of zero or less hides both the number and its icon, and setting VISIBLE again is
		// needed because recycled cells may carry GONE.
		if (starsCount > 0) {
			viewHolder.starsView.setText(String.valueOf(starsCount));
			viewHolder.starsView.setVisibility(View.VISIBLE);
			viewHolder.starsIconView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.starsView.setVisibility(View.GONE);
			viewHolder.starsIconView.setVisibility(View.GONE);
		}
		
		int commentsCount = cursor.getInt(GifFramesQuery.COMMENTS_COUNT);
		if (commentsCount > 0) {
			viewHolder.commentsView.setText(String.valueOf(commentsCount));
			viewHolder.commentsView.setVisibility(View.VISIBLE);
			viewHolder.commentsIconView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.commentsView.setVisibility(View.GONE);
			viewHolder.commentsIconView.setVisibility(View.GONE);
		}

		// Show if has comments or stars
		if (starsCount > 0 || commentsCount > 0) {
			viewHolder.wrapperView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.wrapperView.setVisibility(View.GONE);
		}
		
		int readStatus = cursor.getInt(GifFramesQuery.READ_STATUS);
		// A read status of 0 hides the marker with INVISIBLE, which keeps its layout space, unlike
		// the GONE used for the counts.
		if (readStatus == 0) {
			viewHolder.unreadIndicatorView.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.unreadIndicatorView.setVisibility(View.VISIBLE);
		}
		
		// Stored last so the next bind of this view can compare against the photo now displayed.
		viewHolder.photoId = photoId;
	}

	/**
	 * Per-cell cache of child views plus the cursor position and photo id last bound into that
	 * cell.
	 */
	static class ViewHolder {
		TextView starsView;
		View starsIconView;
		TextView commentsView;
		View commentsIconView;
		View wrapperView;
		ImageView thumbView;
		View unreadIndicatorView;
		int position;
		String photoId;
	}
	
	/**
	 * Column indexes into PROJECTION, so each constant must equal its column's position in the
	 * array, and reordering one requires reordering the other.
	 */
	public interface GifFramesQuery {
		int _TOKEN = 0x101;
		String[] PROJECTION = { 
				"_id", 
				"photo_id",
				"photo_thumbnail_url",
				"photo_date_taken",
				"photo_location",
				"photo_star_count",
				"photo_comment_count",
				"photo_uploaded",
				"photo_orientation",
				"photo_read_status",
				"photo_owner_id" }; // 11
		
		int _ID = 0;
		int PHOTO_ID = 1;
		int THUMBNAIL_URL = 2;
		int DATE_TAKEN = 3;
		int LOCATION = 4;
		int STARS_COUNT = 5;
		int COMMENTS_COUNT = 6;
		int UPLOADED = 7;
		int ORIENTATION = 8;
		int READ_STATUS = 9;
		int OWNER =10;
	}
}
