/*
 * Lists phone contacts, each with a button that shows whether the contact is already in the
 * selected set. The set is shared with the caller and keyed by the string form of getItemId, which
 * is the negated _id, so contact keys are negative numbers. bindView reads the name and that key
 * for each row.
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

public class CreateGroupContactAdapter extends CursorAdapter {

	private final LayoutInflater layoutInflater;
	private final Set<String> selectedContacts;

	public CreateGroupContactAdapter(Context context, Set<String> selectedContacts) {
		super(context, null, 0);
		this.selectedContacts = selectedContacts;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.list_item_contact, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();

		if (holder == null) {
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.addView = (TextView) view.findViewById(R.id.contact_checkbox);
		}

		String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
		holder.nameView.setText(name);

		// Lookup uses the negated id as a string; for example, _id 42 is looked up as "-42".
		if (selectedContacts.contains(String.valueOf(getItemId(cursor.getPosition())))) {
			holder.addView.setText(context.getString(R.string.added));
			holder.addView.setBackgroundResource(R.drawable.btn_grey_normal);
		} else {
			holder.addView.setText(context.getString(R.string.invite));
			holder.addView.setBackgroundResource(R.drawable.btn_blue_normal);
		}
	}

	@Override
	public long getItemId(int position) {
		// Returns the cursor's _id negated, so _id 42 yields -42. The result is 0 when the data is
		// invalid, the cursor is missing, or the move fails.
		return mDataValid && mCursor != null && mCursor.moveToPosition(position) ? (-1L) * mCursor.getLong(ContactsQuery._ID) : 0;
	}

	private static class ViewHolder {
		TextView nameView;
		TextView addView;
	}

	/**
	 * PROJECTION order matters: DISPLAY_NAME = 2 is "display_name", and index 1 has no constant.
	 * ORDER sorts rows by display name.
	 */
	public interface ContactsQuery {
		String[] PROJECTION = { "_id",
				"contact_id",
				"display_name" };

		int _ID = 0;
		int DISPLAY_NAME = 2;

		String ORDER = "display_name";
	}
}
