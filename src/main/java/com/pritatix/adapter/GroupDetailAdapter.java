/*
 * Shows the members of one group from a `GroupUsersQuery` cursor, framed by two fixed rows above
 * (group name, a non-clickable header) and four below (add people, mute status, clear dots, leave
 * group). `getCount`, `getItemViewType`, `getItem`, `getItemId` and `getView` all apply the same
 * layout: positions 0 and 1 and the last four are fixed rows, each with its own view type numbered
 * just above the base types. Every other position minus 2 is a cursor row. The setters for group
 * name, due date and price store the value and refresh the list.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.UIUtils;

public class GroupDetailAdapter extends CursorAdapter {
	
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final LayoutInflater layoutInflater;
	private final Context context;
	private String groupName = "";
	/**
	 * Zero or less shows the mute row as off; a positive value shows it as "until" that formatted
	 * date.
	 */
	private long dueDate;
	private String price;
	private Drawable errorImage;

	public GroupDetailAdapter(Context context) {
		super(context, null, 0);
		errorImage = context.getResources().getDrawable(R.drawable.profile_placeholder);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// Six fixed rows are always present, so an empty or missing cursor still yields six rows.
		return super.getCount() + 6; 
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 6;
	}
	
	/**
	 * Returns the first type id used by the fixed rows, since they are numbered from the base type
	 * count upward.
	 */
	public int getBaseItemViewCount()
	{
		return super.getViewTypeCount();
	}
	
	// Two header rows and four footer rows surround the cursor rows
	@Override
	public int getItemViewType(int position) {
		// Example: 3 members and 1 base type give a count of 9. Position 0 is type 1, 1 is type 2,
		// 5 is type 3, 6 is 4, 7 is 5 and 8 is 6. Positions 2 to 4 map to cursor rows 0 to 2.
		return position == 0 ? super.getViewTypeCount()
				: position == 1 ? super.getViewTypeCount() + 1
				: position == getCount() - 4 ? super.getViewTypeCount() + 2
				: position == getCount() - 3 ? super.getViewTypeCount() + 3
				: position == getCount() - 2 ? super.getViewTypeCount() + 4
				: position == getCount() - 1 ? super.getViewTypeCount() + 5
				: super.getItemViewType(position - 2);
	}
	
	@Override
	public Object getItem(int position) {
		// Fixed rows have no backing data and return null; member positions are shifted back by 2.
		return (position == 0 
				|| position == 1 
				|| position == getCount() - 4 
				|| position == getCount() - 3 
				|| position == getCount() - 2 
				|| position == getCount() - 1) ? null 
						: super.getItem(position - 2);
	}

	@Override
	public long getItemId(int position) {
		// Uses the member's `USER_ID` column rather than `_id` as the row id. Fixed rows map to
		// cursor positions -2, -1 or past the end, where `moveToPosition` fails, so they get 0.
		// The call also moves the shared cursor.
		long itemId = 0;
		if (mDataValid && mCursor != null) {
			if (mCursor.moveToPosition(position - 2)) {
				itemId = mCursor.getLong(GroupUsersQuery.USER_ID);
			}
		}
		return itemId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The name header is inflated anew on each call, so a changed `groupName` always shows.
		if (getItemViewType(position) == super.getViewTypeCount()) {
			view = layoutInflater.inflate(R.layout.list_item_group_name, parent, false);
			((TextView) view.findViewById(R.id.group_name)).setText(groupName);
		}
		else if (getItemViewType(position) == super.getViewTypeCount() + 1) {
			view = convertView != null ? convertView : layoutInflater.inflate(R.layout.list_item_group_detail_header, parent, false);
		}
		else if (getItemViewType(position) == super.getViewTypeCount() + 2) {
			// The add-people string is formatted with an empty argument.
			view = (TextView)convertView;
			if (view == null) {
				view = (TextView) layoutInflater.inflate(R.layout.list_item_add_people, parent, false);
			}
			((TextView)view).setText(mContext.getString(R.string.add_more_people, ""));
		}
		else if (getItemViewType(position) == super.getViewTypeCount() + 3) {
			view = convertView != null ? convertView : 
				layoutInflater.inflate(R.layout.list_item_mute_group, parent, false);
			
			// The mute label is reset on every call, so a recycled view never keeps an old date.
			TextView tv = (TextView)view.findViewById(R.id.mute);
			if(dueDate > 0)
				tv.setText(mContext.getString(R.string.until, UIUtils.formatDateInGroupDetail(context,dueDate)));
			else
				tv.setText(mContext.getString(R.string.off));
		}
		else if (getItemViewType(position) == super.getViewTypeCount() + 4) {
			view = convertView != null ? convertView : layoutInflater.inflate(R.layout.list_item_clear_dots, parent, false);
		}
		else if (getItemViewType(position) == super.getViewTypeCount() + 5) {
			view = convertView != null ? convertView : layoutInflater.inflate(R.layout.list_item_leave_group, parent, false);
		}
		else {
			// `CursorAdapter.getView` moves the cursor to the shifted position and calls `newView`
			// and `bindView`.
			view = super.getView(position - 2, convertView, parent);
		}
		
		return view;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only the second fixed row (the detail header) is disabled; the other fixed rows and
		// every member row are clickable.
		return getItemViewType(position) != super.getViewTypeCount() + 1;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		
		return layoutInflater.inflate(R.layout.list_item_group_user, viewGroup, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Display name falls back step by step: contact name, then user name, then for
		// unregistered users the email or else the phone, then "(No name)". Example: an
		// unregistered user with no names and no email shows the phone. The current user always
		// shows the "you" string instead.
		Boolean registered = cursor.getInt(GroupUsersQuery.REGISTERED) == 1;
		String name = cursor.getString(GroupUsersQuery.USER_CONTACT_NAME);
		
		if(name == null || name.equals(""))
			name = cursor.getString(GroupUsersQuery.USER_NAME);
		
		if(!registered && (name == null || name.equals("")))
			name = cursor.getString(GroupUsersQuery.EMAIL) != null ? 
					cursor.getString(GroupUsersQuery.EMAIL) : cursor.getString(GroupUsersQuery.PHONE);
		
		if(name == null || name.equals(""))
			name = "(No name)";
		
		boolean isAdmin = cursor.getInt(GroupUsersQuery.IS_ADMIN) == 1;
		if(isAdmin)
			view.findViewById(R.id.is_admin).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.is_admin).setVisibility(View.GONE);
		
		// Pending and resend controls are shown only for users not yet registered.
		if(registered)
		{
			view.findViewById(R.id.pending).setVisibility(View.GONE);
			view.findViewById(R.id.resend).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.pending).setVisibility(View.VISIBLE);
			view.findViewById(R.id.resend).setVisibility(View.VISIBLE);
		}
		
		long user_id = cursor.getLong(GroupUsersQuery.USER_ID);
		long current_user_id = AppUtils.getUserId(context);
		
		if (current_user_id == user_id)
			name = context.getString(R.string.you);
		
		((TextView) view.findViewById(R.id.name)).setText(name);
		ImageView imageView = (ImageView) view.findViewById(R.id.profile_image);
		String photoUrl = cursor.getString(GroupUsersQuery.USER_AVATAR_URL);
		// A missing avatar URL shows the placeholder drawable, so a recycled view does not keep
		// another user's photo.
		if (photoUrl != null) {
			imageLoader.displayImage(photoUrl, imageView);
		}
		else {
			imageView.setImageDrawable(errorImage);
		}
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
		notifyDataSetChanged();
	}
	
	/**
	 * Counts only the cursor's member rows, excluding the six fixed rows.
	 */
	public int getNumberOfPeople(){
		return super.getCount();
	}
	
	public void setPrice(String price) {
		this.price = price;
		notifyDataSetChanged();
	}
	
	public String getPrice() {
		return price;
	}
	
	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
		notifyDataSetChanged();
	}
	
	public long getDueDate() {
		return dueDate;
	}
	
	/**
	 * `SORT` lists registered users first, then admins before others, then by user name ignoring
	 * case.
	 */
	public interface GroupUsersQuery {
		static final String[] PROJECTION =
		{
			"_id", 
			"user_id", 
			"user_name",
			"user_contact_name",
			"user_avatar_url",
			"is_admin",
			"registered",
			"user_email",
			"user_phone"
		};
		
		static final String SORT = 
			"registered" 
			+ " DESC, " + "is_admin" + " DESC, " + "user_name" + " COLLATE NOCASE";
		
		final static int _ID = 0;
		/**
		 * Loader id for this query, not a column index.
		 */
		final static int _TOKEN = 1;
		final static int USER_ID = 1;
		final static int USER_NAME = 2;
		final static int USER_CONTACT_NAME = 3;
		final static int USER_AVATAR_URL = 4;
		final static int IS_ADMIN = 5;
		final static int REGISTERED = 6;
		final static int EMAIL = 7;
		final static int PHONE = 8;
	}
}
