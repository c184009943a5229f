/*
 * Binds rows of an activity-feed cursor to list items, each showing one HTML-formatted sentence
 * and an avatar thumbnail. bindView reads every value by the index constants in ActivitiesQuery,
 * so the cursor must follow the column order of PROJECTION. For each row, bindView picks display
 * names, builds a message from the activity type, caches the row's views in a ViewHolder tag, and
 * hands the thumbnail URL to the shared ImageLoader. The constructor passes a null cursor, so rows
 * appear only once a cursor is set.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;

public class ActivitiesAdapter extends CursorAdapter {

	private final LayoutInflater layoutInflater;
	private final int avatarSize;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	
	public ActivitiesAdapter(Context context) {
		super(context, null, 0);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarSize = (int) context.getResources().getDimension(
				R.dimen.activity_avatar_size);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.list_item_activity, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String type = cursor.getString(ActivitiesQuery.TYPE);
		String userName = cursor.getString(ActivitiesQuery.USER_CONTACT_NAME);
		String data = cursor.getString(ActivitiesQuery.DATA);

		// The contact name is preferred, and a null or empty one falls back to the account user
		// name.
		if(userName == null || userName.equals("")) userName = cursor.getString(ActivitiesQuery.USER_NAME);
		String targetUserName = cursor.getString(ActivitiesQuery.TARGET_CONTACT_NAME);
		
		// Unlike the actor's name, the target's falls back only when null, so an empty target
		// contact name is kept as it is.
		if(targetUserName == null) targetUserName = cursor.getString(ActivitiesQuery.TARGET_NAME);
		
		// An unknown type leaves the message empty, so the row shows no text. For example,
		// "star_photo" formats with both names, and "add_comment" formats with the actor's name
		// and the DATA column.
		String message = "";
		if (type.equals("star_photo")) {
			message = context.getString(R.string.activities_star_photo, userName, targetUserName);
		} else if (type.equals("add_photo")) {
			message = context.getString(R.string.activities_add_photo, userName);
		} else if (type.equals("take_photo")) {
			message = context.getString(R.string.activities_take_photo, userName);
		} else if (type.equals("add_comment")) {
			message = context.getString(R.string.activities_add_comment, userName, data);
		}
		
		// The holder is built on the first bind of a freshly inflated row and reused when the list
		// recycles that view.
		ViewHolder holder = (ViewHolder) view.getTag();
		
		if(holder == null){
			holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(android.R.id.title);
			holder.thumbView = (ImageView) view.findViewById(R.id.thumb);
			view.setTag(holder);
		}
		// The message is parsed as HTML, so the string resources may carry markup.
		holder.textView.setText(Html.fromHtml(message));
		String avatarUrl =  cursor.getString(ActivitiesQuery.THUMBNAIL_URL);
		// With a null URL no image load is requested, and a recycled row's image is cleared.
		if(avatarUrl != null) {
			imageLoader.displayImage(avatarUrl, holder.thumbView);
		} else {
			imageLoader.displayImage(null, holder.thumbView);
		}
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView thumbView;
	}

	/**
	 * Each index matches a position in PROJECTION; for example, TYPE = 2 is "activity_type". If
	 * the projection order changes, these constants must change with it.
	 */
	public interface ActivitiesQuery {
		int _TOKEN = 0x3;
		String[] PROJECTION = {
			"_id",
			"activity_id",
			"activity_type",
			"user_name",
			"user_contact_name",
			"target_users.user_name",
			"target_users.user_contact_name",
			"photo2_id",
			"activity_data",
			"object_id",
			"photo_thumbnail_url",
			"photos._id"
		};

		int _ID = 0;
		int ACTIVITY_ID = 1;
		int TYPE = 2;
		int USER_NAME = 3;
		int USER_CONTACT_NAME = 4;
		int TARGET_NAME = 5;
		int TARGET_CONTACT_NAME = 6;
		int PHOTO_ID = 7;
		int DATA = 8;
		int OBJECT_ID = 9;
		int THUMBNAIL_URL = 10;
		int PHOTO_BASE_ID = 11;
	}
}
