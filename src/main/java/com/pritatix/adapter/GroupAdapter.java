/*
 * Binds a cursor of groups (columns in `GroupsQuery` order) to list rows. Each row shows the group
 * name, photo count, an unread-event badge, up to five member avatars and a photo background. The
 * background is either one image or a scrolling carousel fed through a `GroupThumbnailAdapter`
 * wrapped in a `CircularListAdapter`. When `hasAddGroup` is true, `getCount`, `getItemViewType`
 * and `getView` together add one extra last row with its own layout that never reads the cursor.
 * `setPhotoFilePaths` stores up to five "path;width;height" strings from a `PictureQuery` cursor,
 * which `bindView` uses to fill the carousel of a lone group row when the flyout check passes.
 */
package com.pritatix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;
import com.pritatix.utils.FlyoutManager;
import com.pritatix.utils.GroupUtils;
import com.pritatix.view.CircularListAdapter;
import com.pritatix.view.HorizontalListView;

public class GroupAdapter extends CursorAdapter {

	private ImageLoader imageLoader;

	private final LayoutInflater layoutInflater;

	/**
	 * Defaults to true, so the extra last row exists until `setHasAddGroup(false)` is called; it
	 * also changes the view type count, which a list reads when the adapter is attached.
	 */
	private boolean hasAddGroup = true;

	private final Context context;

	public GroupAdapter(Context context) {
		super(context, null, 0);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.list_item_group, parent,
				false);
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Type 1 is the extra last row; type 0 covers every cursor row.
		return hasAddGroup ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: a cursor of 3 groups with the extra row gives `getCount()` 4, so position 3 is
		// type 1 and positions 0 to 2 are type 0.
		return hasAddGroup && (position == getCount() - 1) ? 1 : 0;
	}

	@Override
	public int getCount() {
		return hasAddGroup ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The extra row is intercepted here because `CursorAdapter.getView` would fail to move the
		// cursor to a position past its last row; that row is inflated fresh each time and
		// `convertView` is not reused.
		return getItemViewType(position) == 1 ? layoutInflater.inflate(R.layout.list_item_add_group, parent, false)
				: super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Cursor positions stay below `super.getCount()`, so with the extra row present they never
		// reach its position and every cursor row is bound here.
		if (getItemViewType(cursor.getPosition()) == 0) {

			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// The child lookups and the thumbnail adapter chain are built once per inflated view
			// and kept in its tag, so rebinding a recycled view reuses them.
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) view.findViewById(android.R.id.title);
				viewHolder.photoCountView = (TextView) view.findViewById(R.id.photo_count);
				viewHolder.firstImageView = (ImageView) view.findViewById(R.id.first_image);
				viewHolder.secondImageView = (ImageView) view.findViewById(R.id.second_image);
				viewHolder.thirdImageView = (ImageView) view.findViewById(R.id.third_image);
				viewHolder.forthImageView = (ImageView) view.findViewById(R.id.forth_image);
				viewHolder.fifthImageView = (ImageView) view.findViewById(R.id.fifth_image);
				viewHolder.moreView = (TextView) view.findViewById(R.id.more);
				viewHolder.eventCountView = (TextView) view.findViewById(R.id.unread_count);
				viewHolder.backgroundView = (HorizontalListView) view.findViewById(R.id.background);
				viewHolder.cameraIndicatorView = (ImageView) view.findViewById(R.id.indicator);
				viewHolder.singleBackgroundView = (ImageView) view.findViewById(R.id.single_background);
				viewHolder.moreWrapperView = view.findViewById(R.id.more_wrapper); 
				// Each row owns its own thumbnail adapter, wrapped for circular scrolling and
				// attached to that row's horizontal list.
				viewHolder.groupThumbnailAdapter = new GroupThumbnailAdapter(context);
				viewHolder.circularListAdapter = new CircularListAdapter(viewHolder.groupThumbnailAdapter);
				viewHolder.backgroundView.setAdapter(viewHolder.circularListAdapter);
				view.setTag(viewHolder);
			}
			String group_name = cursor.getString(GroupsQuery.GROUP_NAME);
			int photos_count = cursor.getInt(GroupsQuery.PHOTOS_COUNT);
			String user_photos = cursor.getString(GroupsQuery.USER_PHOTOS);
			String photos = cursor.getString(GroupsQuery.PHOTOS);
			int users_count = cursor.getInt(GroupsQuery.USERS_COUNT);
			int events_count = cursor.getInt(GroupsQuery.EVENTS_COUNT);

			viewHolder.titleView.setText(group_name);
			viewHolder.photoCountView.setText(String.valueOf(photos_count));

			if (events_count > 0) {
				viewHolder.eventCountView.setText(String.valueOf(events_count));
				viewHolder.eventCountView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.eventCountView.setVisibility(View.INVISIBLE);
			}

			// Recycled views keep the previous row's visibility, so all avatar slots and the more
			// wrapper are hidden first and then shown as needed.
			viewHolder.firstImageView.setVisibility(View.INVISIBLE);
			viewHolder.secondImageView.setVisibility(View.INVISIBLE);
			viewHolder.thirdImageView.setVisibility(View.INVISIBLE);
			viewHolder.forthImageView.setVisibility(View.INVISIBLE);
			viewHolder.fifthImageView.setVisibility(View.INVISIBLE);
			viewHolder.moreWrapperView.setVisibility(View.INVISIBLE);
			
			if (user_photos != null) {
				// `user_photos` holds comma-separated image URIs; only the first five fill slots,
				// so "a,b,c" shows three avatars and leaves the fourth and fifth hidden.
				final String[] profiles = TextUtils.split(user_photos, ",");
				if (profiles.length > 0) {
					imageLoader.displayImage(profiles[0], viewHolder.firstImageView);
					viewHolder.firstImageView.setVisibility(View.VISIBLE);
				}
				if (profiles.length > 1) {
					imageLoader.displayImage(profiles[1], viewHolder.secondImageView);
					viewHolder.secondImageView.setVisibility(View.VISIBLE);
				}
				if (profiles.length > 2) {
					imageLoader.displayImage(profiles[2], viewHolder.thirdImageView);
					viewHolder.thirdImageView.setVisibility(View.VISIBLE);
				}
				if (profiles.length > 3) {
					imageLoader.displayImage(profiles[3], viewHolder.forthImageView);
					viewHolder.forthImageView.setVisibility(View.VISIBLE);
				}
				if (profiles.length > 4) {
					imageLoader.displayImage(profiles[4], viewHolder.fifthImageView);
					viewHolder.fifthImageView.setVisibility(View.VISIBLE);
				}
			}

			// Defaults to the carousel; only the single-photo branch below swaps to the static
			// background.
			viewHolder.singleBackgroundView.setVisibility(View.INVISIBLE);
			viewHolder.backgroundView.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(photos)) {
				final String[] photoS = TextUtils.split(photos, ",");
				// Two or more entries go to the carousel; a single entry is split on ";" and only
				// its URL is loaded into the static background view.
				if (photoS.length > 1) {
					viewHolder.groupThumbnailAdapter.setItem(photoS);
				} else {
					// Each entry is "url;width;height"
					String[] photo = photoS[0].split(";");
					String url = photo[0];
					imageLoader.displayImage(url, viewHolder.singleBackgroundView);
					viewHolder.singleBackgroundView.setVisibility(View.VISIBLE);
					viewHolder.backgroundView.setVisibility(View.INVISIBLE);
				}
			} else if (cursor.getCount() == 1 && cursor.getPosition() == 0
					&& FlyoutManager.getInstance(context).needShowMainFlyout()) {
				// Reached only when the cursor holds exactly one group, this is that row, it has
				// no photos and `FlyoutManager` asks for the main flyout; the stored device photo
				// entries then fill the carousel, otherwise it is cleared with null.
				if (photoFilePaths != null && photoFilePaths.length != 0) {
					viewHolder.groupThumbnailAdapter.setItem(photoFilePaths);
				}else{
					viewHolder.groupThumbnailAdapter.setItem(null);
				}
			} else {
				viewHolder.groupThumbnailAdapter.setItem(null);
			}

			// After `setItem`, the carousel is refreshed and scrolling restarted only if the
			// thumbnail adapter reports its images changed.
			if (viewHolder.groupThumbnailAdapter.isNeedUpdateImages()) {
				viewHolder.circularListAdapter.notifyDataSetChanged();
				viewHolder.backgroundView.startScrolling();
			}

			// The camera indicator appears only on the row whose `GROUP_ID` equals the selected
			// group id; with no selection it is hidden on every row.
			final String currentGroupId = GroupUtils.getSelectedGroup(context);
			if (currentGroupId != null) {
				if (currentGroupId.equals(cursor.getString(GroupsQuery.GROUP_ID))) {
					viewHolder.cameraIndicatorView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.cameraIndicatorView.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.cameraIndicatorView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Does not call `notifyDataSetChanged`, so the count and types change only on the next
	 * refresh.
	 */
	public void setHasAddGroup(boolean hasAddGroup) {
		this.hasAddGroup = hasAddGroup;
	}

	private static class ViewHolder {
		public TextView titleView;
		public TextView photoCountView;
		public TextView moreView;
		public HorizontalListView backgroundView;
		public ImageView firstImageView;
		public ImageView secondImageView;
		public ImageView thirdImageView;
		public ImageView forthImageView;
		public ImageView fifthImageView;
		public ImageView cameraIndicatorView;
		public TextView eventCountView;
		public CircularListAdapter circularListAdapter;
		public GroupThumbnailAdapter groupThumbnailAdapter;
		public ImageView singleBackgroundView;
		public View moreWrapperView;
	}

	/**
	 * The index constants must match the position of each column in `PROJECTION`; reordering one
	 * requires reordering the other.
	 */
	public interface GroupsQuery {
		String[] PROJECTION = { BaseColumns._ID, "group_id", "group_name", "photos_count",
				"users_count", "photos", "user_photos", "events_count", };

		int _ID = 0;
		int GROUP_ID = 1;
		int GROUP_NAME = 2;
		int PHOTOS_COUNT = 3;
		int USERS_COUNT = 4;
		int PHOTOS = 5;
		int USER_PHOTOS = 6;
		int EVENTS_COUNT = 7;
	}

	/**
	 * Columns read from `MediaStore` images; `DATA` is used as the file path in
	 * `setPhotoFilePaths`.
	 */
	public interface PictureQuery {
		@SuppressLint("InlinedApi")
		String[] PROJECTION = { BaseColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT, };

		final static int _ID = 0;
		final static int DATA = 1;
		final static int WIDTH = 2;
		final static int HEIGHT = 3;
	}

	private static final int PHOTO_FILE_PATHS_SIZE = 5;
	private String[] photoFilePaths;
	
	/**
	 * Reads rows forward from the cursor's current position with `moveToNext`, stopping at five.
	 * With fewer rows the rest of the array stays null: two rows give [p1, p2, null, null, null].
	 * A null or empty cursor keeps the previous array, yet the list is still refreshed.
	 */
	public void setPhotoFilePaths(Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0) {
			photoFilePaths = new String[PHOTO_FILE_PATHS_SIZE];
			int i = 0;
			while (i < PHOTO_FILE_PATHS_SIZE && cursor.moveToNext()) {
				photoFilePaths[i] = cursor.getString(PictureQuery.DATA) + ";" + cursor.getString(PictureQuery.WIDTH)
						+ ";" + cursor.getString(PictureQuery.HEIGHT);
				i++;
			}
		}
		
		notifyDataSetChanged();
	}

}
