/*
 * Shows album tiles in a grid, each with a thumbnail, a name and an item count, from a list given
 * through setItems. getCount, getItem and getView all read that held list rather than
 * ArrayAdapter's own storage, so only the list passed to setItems is shown.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.R;
import com.pritatix.model.GalleryItem;
import com.pritatix.utils.MediaThumbnailLoader;

import java.util.List;

public class GalleryPickerAdapter extends ArrayAdapter<GalleryItem> {

	private List<GalleryItem> items;
	private final MediaThumbnailLoader thumbnailLoader;
	private final LayoutInflater layoutInflater;
	private final int imageSize;

	public GalleryPickerAdapter(Context context, int resource, MediaThumbnailLoader thumbnailLoader) {
		super(context, resource);
		this.thumbnailLoader = thumbnailLoader;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageSize = (int) context.getResources().getDimension(R.dimen.gallery_image_size);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list changes.
		return position;
	}

	@Override
	public GalleryItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// Before setItems is first called the list is null, and the grid is empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new tile without reusing convertView.
		View v = layoutInflater.inflate(R.layout.grid_item_album, parent, false);

		TextView albumNameView = (TextView)v.findViewById(R.id.title);
		TextView countView = (TextView)v.findViewById(R.id.count);
		ImageView thumbnail = (ImageView)v.findViewById(R.id.thumbnail);

		final GalleryItem item = items.get(position);
		// Requests the album's cover thumbnail by image id and rotation at a square imageSize.
		thumbnailLoader.get(item.getImageId(), item.getRotation(), thumbnail, imageSize, imageSize);

		albumNameView.setText(item.getDisplayName());
		countView.setText(String.valueOf(item.getCount()));

		return v;
	}

	public void setItems(List<GalleryItem> items) {
		// Keeps the caller's list by reference and refreshes the grid.
		this.items = items;
		this.notifyDataSetChanged();
	}
}
