/*
 * Shows a three-column grid of album types and reports the chosen type's string to the hosting
 * activity. onCreateView sets up a RecyclerView whose adapter makes ViewHolders from
 * grid_item_album_type. Each holder fills its icon, color, label and a type tag from its position,
 * and a tap on the icon sends that tag through SelectAlbumTypeFragmentListener. The host must
 * implement that listener, because onAttach throws otherwise.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatix.R;
import com.pritatix.view.CircleButton;

public class SelectAlbumTypeFragment extends BaseFragment {
	/**
	 * Each constant is the grid position its cell is drawn at; close friends takes position 0 and
	 * family position 1, so changing a value moves that cell.
	 */
	private static final int ALBUM_TYPE_FAMILY = 1;
	private static final int ALBUM_TYPE_CLOSE_FRIENDS = 0;
	private static final int ALBUM_TYPE_COUPLE = 2;
	private static final int ALBUM_TYPE_EVENT = 3;
	private static final int ALBUM_TYPE_TRIP = 4;
	private static final int ALBUM_TYPE_ONLY_ME = 5;
	private static final int ALBUM_TYPE_CUSTOM = 6;
	private static final int ALBUM_TYPE_SCAN_CODE = 7;
	private static final int ALBUM_TYPE_EMPTY = 8;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_create_group_select_type, container, false);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		// The adapter inflates its cells with the application context, not the activity.
		recyclerView.setAdapter(new SelectAlbumTypeAdapter(getActivity().getApplicationContext()));
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return recyclerView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener =(SelectAlbumTypeFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's description so the missing interface shows plainly in
			// the crash.
			throw new ClassCastException(activity.toString()
					+ " must implement SelectAlbumTypeFragmentListener");
		}
	}

	public interface SelectAlbumTypeFragmentListener {
		void onTypeSelected(String type);
	}

	/**
	 * Set in onAttach and read by every holder's click handler.
	 */
	private SelectAlbumTypeFragmentListener listener;

	private class SelectAlbumTypeAdapter extends RecyclerView.Adapter {
		private final LayoutInflater layoutInflater;

		public SelectAlbumTypeAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = layoutInflater.inflate(R.layout.grid_item_album_type, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			final ViewHolder holder = (ViewHolder) viewHolder;
			holder.bindView(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just the positions.
			return position;
		}

		@Override
		public int getItemCount() {
			// Eight cells, positions 0 to 7, from close friends through scan code.
			return 8;
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected CircleButton iconView;
		public TextView nameView;
		private View view;
		private int position;

		public ViewHolder(View itemView) {
			super(itemView);
			view = itemView;
			iconView = (CircleButton) itemView.findViewById(R.id.group_type_icon);
			nameView = (TextView) itemView.findViewById(R.id.group_type_name);
		}

		public void bindView(int position) {
			this.position = position;

			// Holders are recycled across positions, so visibility is reset before each bind.
			view.setVisibility(View.VISIBLE);
			switch(position) {
				case ALBUM_TYPE_FAMILY:
					iconView.setImageResource(R.drawable.ic_family);
					iconView.setColor(Color.parseColor("#7ce0ac"));
					nameView.setText(R.string.album_type_family);
					// The tag is the value sent to onTypeSelected; "family", "close_friends",
					// "couple" and "event" are also the strings SelectPeopleFragment matches to
					// pick its title.
					nameView.setTag("family");
					break;
				case ALBUM_TYPE_CLOSE_FRIENDS:
					iconView.setImageResource(R.drawable.ic_close_friends);
					iconView.setColor(Color.parseColor("#ff6869"));
					nameView.setText(R.string.album_type_friends);
					nameView.setTag("close_friends");
					break;
				case ALBUM_TYPE_COUPLE:
					iconView.setImageResource(R.drawable.ic_couple);
					iconView.setColor(Color.parseColor("#eb7694"));
					nameView.setText(R.string.album_type_couple);
					nameView.setTag("couple");
					break;
				case ALBUM_TYPE_EVENT:
					iconView.setImageResource(R.drawable.ic_event);
					iconView.setColor(Color.parseColor("#7cbce7"));
					nameView.setText(R.string.album_type_event);
					nameView.setTag("event");
					break;
				case ALBUM_TYPE_TRIP:
					iconView.setImageResource(R.drawable.ic_trip);
					iconView.setColor(Color.parseColor("#759dec"));
					nameView.setText(R.string.album_type_travel);
					nameView.setTag("trip");
					break;
				case ALBUM_TYPE_ONLY_ME:
					iconView.setImageResource(R.drawable.ic_only_me);
					iconView.setColor(Color.parseColor("#9179f8"));
					nameView.setText(R.string.album_type_only_me);
					nameView.setTag("only_me");
					break;
				case ALBUM_TYPE_CUSTOM:
					iconView.setImageResource(R.drawable.ic_custom);
					iconView.setColor(Color.parseColor("#7ce0ac"));
					nameView.setText(R.string.album_type_custom);
					nameView.setTag("custom");
					break;
				case ALBUM_TYPE_SCAN_CODE:
					iconView.setImageResource(R.drawable.ic_scan_code);
					iconView.setColor(Color.parseColor("#707070"));
					nameView.setText(R.string.album_type_scan_code);
					// Unlike the other cells, this tag is the localized label text, so the string
					// the listener receives depends on the device language.
					nameView.setTag(getResources().getString(R.string.album_type_scan_code));
					break;
				case ALBUM_TYPE_EMPTY:
					view.setVisibility(View.INVISIBLE);
					break;
			}

			// Only the icon takes clicks, not the whole cell.
			if(position == ALBUM_TYPE_EMPTY) {
				iconView.setOnClickListener(null);
			} else {
				iconView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			if(listener != null) {
				// Sends the tag of the cell this holder was last bound to.
				listener.onTypeSelected(nameView.getTag().toString());
			}
		}
	}
}
