/*
 * Shows a comment list with one extra row at position 0, ahead of the comment rows from a cursor,
 * that names the people who starred the item. Every adapter position is shifted by one: getCount
 * adds the header, and getItemId and getView subtract one before touching the cursor.
 * setStarredPeople builds the header text and triggers a refresh, and bindView fills each comment
 * row from the CommentsQuery columns.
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
import com.pritatix.utils.TimeUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CommentAdapter extends CursorAdapter {
	private String starred = "";
	private ArrayList<String> starredPeople;
	
	private final LayoutInflater layoutInflater;
	private final int avatarSize;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	
	public CommentAdapter(Context context) {
		super(context, null, 0);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarSize = (int) context.getResources().getDimension(
				R.dimen.activity_avatar_size);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater
				.inflate(R.layout.list_item_comment, parent, false);
	}

	/**
	 * Two view types stop the header layout from being recycled into comment rows.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the starred header (type 1), and every other position is a comment (type
		// 0).
		return position == 0 ? 1 : 0;
	}

	@Override
	public long getItemId(int position) {
		// Position 1 maps to cursor row 0. The header at position 0 tries to move to -1, which
		// fails, so its id is 0.
		return mDataValid && mCursor != null && mCursor.moveToPosition(position - 1) ? mCursor
				.getLong(mRowIDColumn) : 0;
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(getItemViewType(position) == 1) {
			// The header is inflated fresh on each call and filled with the current starred text.
			v = layoutInflater.inflate(R.layout.list_item_starred_people, parent, false);
			((TextView) v.findViewById(R.id.starred_people)).setText(starred);
		} else {
			// Comment rows are delegated with the position shifted back to a cursor index.
			v = super.getView(position - 1, convertView, parent);
		}
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String contactName = cursor.getString(CommentsQuery.CONTACT_NAME);
		if(contactName == null || contactName.equals("")) {
			contactName = cursor.getString(CommentsQuery.USER_NAME);
		}
		
		((TextView) view.findViewById(android.R.id.text1)).setText(contactName);
		((TextView) view.findViewById(android.R.id.message)).setText(cursor
				.getString(CommentsQuery.MESSAGE));
		((TextView) view.findViewById(android.R.id.text2)).setText(TimeUtils.getTimeAgo(context, cursor.getLong(CommentsQuery.CREATED_AT)));
		ImageView image = (ImageView) view.findViewById(R.id.thumb);

		imageLoader.displayImage(cursor.getString(CommentsQuery.USER_AVATAR_URL), image);
		
		// getCount includes the header, so getCount() - 2 is the last cursor row. For example,
		// with 3 comments getCount is 4, and the row at cursor position 2 hides its separator.
		if(cursor.getPosition() == getCount() - 2) {
			view.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
		}
	}
	
	public void setStarredPeople(ArrayList<String> starredPeople) {
		this.starredPeople = starredPeople;
		// A non-empty list is joined with ", " into the starred_people string; for example, ["A",
		// "B"] becomes "A, B".
		if(starredPeople.size() > 0) {
			this.starred = mContext.getString(R.string.starred_people, StringUtils.join(starredPeople, ", "));
		} else {
			this.starred = mContext.getString(R.string.no_starred_people);
		}
		// The refresh makes getView re-read starred when it rebuilds the header.
		this.notifyDataSetChanged();
	}

	/**
	 * Each index matches a position in PROJECTION; for example, OWNER_ID reads "user_id".
	 */
	public interface CommentsQuery {
		int _TOKEN = 0x6;

		String[] PROJECTION = { "_id",
				"comment_message",
				"comment_created_at",
				"comment_id",
				"user_avatar_url",
				"user_name",
				"user_id",
				"user_contact_name"
		};

		int _ID = 0;
		int MESSAGE = 1;
		int CREATED_AT = 2;
		int COMMENT_ID = 3;
		int USER_AVATAR_URL = 4;
		int USER_NAME = 5;
		int OWNER_ID = 6;
		int CONTACT_NAME = 7;
	}
}
