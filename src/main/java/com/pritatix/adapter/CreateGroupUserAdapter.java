/*
 * Lists users for group creation in a sticky-header list, split into people with the app's account
 * type and everyone else. getHeaderId and getHeaderView both classify a row with isPritaTixUser,
 * which moves the shared cursor to that position. Consecutive rows with the same header id share
 * one header. bindView labels each row's button "added", "add" or "invite", based on the shared
 * selection set and the row's account type.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatix.R;

import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CreateGroupUserAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	private final LayoutInflater inflater;
	private final Set<String> selectedUser;

	public CreateGroupUserAdapter(Context context, Set<String> selectedUser) {
		super(context, null, 0);
		this.selectedUser = selectedUser;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_user, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.addView = (TextView) view.findViewById(R.id.user_checkbox);
		}

		String contactName = cursor.getString(UsersQuery.DISPLAY_NAME);
		holder.nameView.setText(contactName);

		// Selection keys are USER_ID as a string, the same value getItemId returns.
		if (selectedUser.contains(String.valueOf(getItemId(cursor.getPosition())))) {
			holder.addView.setText(context.getString(R.string.added));
			holder.addView.setBackgroundResource(R.drawable.btn_grey_normal);
		} else {
			// An unselected row offers "add" for an app account and "invite" for anyone else.
			if (isPritaTixUser(cursor)) {
				holder.addView.setText(context.getString(R.string.add));
			} else {
				holder.addView.setText(context.getString(R.string.invite));
			}
			
			holder.addView.setBackgroundResource(R.drawable.btn_blue_normal);
		}
	}

	/**
	 * Reads ACCOUNT_TYPE at the cursor's current position, so callers must position the cursor
	 * first.
	 */
	private boolean isPritaTixUser(Cursor cursor) {
		String accountType = cursor.getString(UsersQuery.ACCOUNT_TYPE);
		return "com.pritatix.account".equals(accountType);
	}

	/**
	 * Moves the adapter's own cursor, so the current row changes as a side effect.
	 */
	public boolean isPritaTixUser(int position) {
		getCursor().moveToPosition(position);
		return isPritaTixUser(getCursor());
	}

	@Override
	public long getItemId(int position) {
		// The id is the USER_ID column, not _id. It is 0 when the cursor is invalid or missing,
		// or the move fails.
		return mDataValid && mCursor != null && mCursor.moveToPosition(position) ? mCursor.getLong(CreateGroupUserAdapter.UsersQuery.USER_ID) : 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A given convertView is reused as the header TextView; otherwise a new header is
		// inflated.
		TextView textView = (TextView) (convertView == null ? inflater.inflate(R.layout.list_item_create_group_header, parent, false) : convertView);
		if(isPritaTixUser(position)) {
			textView.setText(R.string.friends_using_pritatix);
		} else {
			textView.setText(R.string.friends_in_my_contacts);
		}
		return textView;
	}

	@Override
	public long getHeaderId(int position) {
		// Must agree with getHeaderView: 0 selects the "using pritatix" header and 1 the contacts
		// header.
		return isPritaTixUser(position) ? 0 : 1;
	}

	private static class ViewHolder {
		TextView nameView;
		TextView addView;
	}

	/**
	 * These are column indexes into the cursor the caller supplies, and they are the only three
	 * columns read here.
	 */
	private interface UsersQuery {
		int DISPLAY_NAME = 2;
		int USER_ID = 3;
		int ACCOUNT_TYPE = 4;
	}
}
