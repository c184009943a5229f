/*
 * Lists the groups from a cursor with an extra create-group row in front, and checks the row of
 * the group whose id matches the one GroupUtils reports as selected. Every position-based method
 * shifts by one: position 0 is the header, and position n maps to cursor row n-1 of the underlying
 * CursorAdapter. Group rows show the name, photo count, up to five thumbnails and a checkbox, with
 * columns read by the GroupsQuery indices.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;
import com.pritatix.utils.GroupUtils;

public class SimpleGroupAdapter extends CursorAdapter {
    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;

    /**
     * No cursor and flags 0: rows appear only after a cursor is swapped in, and content changes
     * are not observed automatically.
     */
    public SimpleGroupAdapter(Context context) {
        super(context, null, 0);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is every group row. Two types stop the list from handing
        // the header's view to bindView as a convertView for a group row, or the reverse.
        if (position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no cursor row, so it returns null. Position 3, for instance, returns
        // cursor row 2.
        if (position == 0) {
            return null;
        }

        return super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Shifted like getItem, so a row reports its own group's id; the header has none.
        if (position == 0) {
            return 0;
        }

        return super.getItemId(position - 1);
    }

    @Override
    public int getCount() {
        // One more than the cursor holds. With no cursor or an empty one the count is 1, and only
        // the create-group row is shown.
        return super.getCount() + 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType, which returns only 0 and 1.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The header is inflated anew on every call, and convertView is ignored for it. Other
        // positions go to CursorAdapter.getView with the shifted index, which moves the cursor
        // there, calls newView when there is no view to reuse, and then calls bindView.
        if (position == 0) {
            return layoutInflater.inflate(R.layout.list_item_create_group, parent, false);
        }

        return super.getView(position - 1, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.list_item_simple_group, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder comes from the view's tag. When no holder is attached, a new one is filled by
        // looking up each child view by id.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(android.R.id.title);
            holder.photoCountView = (TextView) view.findViewById(R.id.photo_count);
            holder.checkboxView = (CheckBox) view.findViewById(R.id.checkbox);
            holder.firstImageView = (ImageView) view.findViewById(R.id.first_image);
            holder.secondImageView = (ImageView) view.findViewById(R.id.second_image);
            holder.thirdImageView = (ImageView) view.findViewById(R.id.third_image);
            holder.forthImageView = (ImageView) view.findViewById(R.id.forth_image);
            holder.fifthImageView = (ImageView) view.findViewById(R.id.fifth_image);
            holder.moreView = (TextView) view.findViewById(R.id.more);
            holder.moreWrapperView = view.findViewById(R.id.more_wrapper);
        }

        String groupName = cursor.getString(GroupsQuery.GROUP_NAME);
        int photoCount = cursor.getInt(GroupsQuery.PHOTOS_COUNT);

        holder.titleView.setText(groupName);
        holder.photoCountView.setText(String.valueOf(photoCount));

        // The checkbox is set on every bind, including to false, because a reused row view would
        // otherwise keep the check of the group it showed before. With no selected group every row
        // is unchecked. Otherwise only the row whose group_id equals the selected id is checked.
        String currentGroup = GroupUtils.getSelectedGroup(context);
        if (currentGroup != null) {
            if (currentGroup.equals(cursor.getString(GroupsQuery.GROUP_ID))) {
                holder.checkboxView.setChecked(true);
            } else {
                holder.checkboxView.setChecked(false);
            }
        } else {
            holder.checkboxView.setChecked(false);
        }

        // Hides all thumbnails and the more wrapper so that a reused view keeps no pictures from
        // another group. INVISIBLE keeps their layout space.
        holder.firstImageView.setVisibility(View.INVISIBLE);
        holder.secondImageView.setVisibility(View.INVISIBLE);
        holder.thirdImageView.setVisibility(View.INVISIBLE);
        holder.forthImageView.setVisibility(View.INVISIBLE);
        holder.fifthImageView.setVisibility(View.INVISIBLE);
        holder.moreWrapperView.setVisibility(View.INVISIBLE);

        // Load first few images
        String userPhotosString = cursor.getString(GroupsQuery.USER_PHOTOS);
        // A null column shows no thumbnails, and an empty string splits into an empty array. Only
        // the first five comma-separated URIs are loaded: "a,b,c,d,e,f" shows a to e and drops f.
        if (userPhotosString != null) {
            String[] userPhotos = TextUtils.split(userPhotosString, ",");
            if (userPhotos.length > 0) {
                imageLoader.displayImage(userPhotos[0], holder.firstImageView);
                holder.firstImageView.setVisibility(View.VISIBLE);
            }
            if (userPhotos.length > 1) {
                imageLoader.displayImage(userPhotos[1], holder.secondImageView);
                holder.secondImageView.setVisibility(View.VISIBLE);
            }
            if (userPhotos.length > 2) {
                imageLoader.displayImage(userPhotos[2], holder.thirdImageView);
                holder.thirdImageView.setVisibility(View.VISIBLE);
            }
            if (userPhotos.length > 3) {
                imageLoader.displayImage(userPhotos[3], holder.forthImageView);
                holder.forthImageView.setVisibility(View.VISIBLE);
            }
            if (userPhotos.length > 4) {
                imageLoader.displayImage(userPhotos[4], holder.fifthImageView);
                holder.fifthImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static class ViewHolder {
        TextView titleView;
        TextView photoCountView;
        CheckBox checkboxView;

        ImageView firstImageView;
        ImageView secondImageView;
        ImageView thirdImageView;
        ImageView forthImageView;
        ImageView fifthImageView;

        TextView moreView;
        View moreWrapperView;
    }

    /**
     * Projection and column indices read by bindView. The indices must follow the order of
     * PROJECTION.
     */
    public interface GroupsQuery {
        String[] PROJECTION = {
                "_id",
                "group_id",
                "group_name",
                "photos_count",
                "users_count",
                "user_photos"
        };

        int _ID = 0;
        int GROUP_ID = 1;
        int GROUP_NAME = 2;
        int PHOTOS_COUNT = 3;
        int USERS_COUNT = 4;
        int USER_PHOTOS = 5;
    }
}
