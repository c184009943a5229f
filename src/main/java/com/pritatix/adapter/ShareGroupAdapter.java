/*
 * Binds rows of a group cursor to list items that show the group name, its photo count and up to
 * five user photo thumbnails. The cursor must be queried with GroupsQuery.PROJECTION, because
 * bindView reads columns by the fixed indices in GroupsQuery. newView inflates each row and
 * bindView fills it, first hiding every thumbnail and then loading the new ones through the shared
 * ImageLoader.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.R;

public class ShareGroupAdapter extends CursorAdapter {
    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;

    /**
     * Starts with no cursor and flags 0, so the adapter neither requeries nor observes content
     * changes by itself. A cursor must be supplied later, for example through swapCursor or
     * changeCursor, before any rows appear.
     */
    public ShareGroupAdapter(Context context) {
        super(context, null, 0);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Passing false for attachToRoot lets the list attach the row itself while still using the
        // parent's layout parameters.
        return layoutInflater.inflate(R.layout.list_item_share_group, viewGroup, false);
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

        // A reused row view still shows the previous group's pictures, so all five thumbnails and
        // the more wrapper are hidden first. INVISIBLE rather than GONE keeps their space in the
        // layout.
        holder.firstImageView.setVisibility(View.INVISIBLE);
        holder.secondImageView.setVisibility(View.INVISIBLE);
        holder.thirdImageView.setVisibility(View.INVISIBLE);
        holder.forthImageView.setVisibility(View.INVISIBLE);
        holder.fifthImageView.setVisibility(View.INVISIBLE);
        holder.moreWrapperView.setVisibility(View.INVISIBLE);

        // Load first few images
        String userPhotosString = cursor.getString(GroupsQuery.USER_PHOTOS);
        // user_photos holds comma-separated image URIs, and a null column leaves every thumbnail
        // hidden. TextUtils.split returns an empty array for an empty string. Only the first five
        // entries are used: for "a,b,c,d,e,f,g" the thumbnails show a through e, and f and g are
        // ignored.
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

        ImageView firstImageView;
        ImageView secondImageView;
        ImageView thirdImageView;
        ImageView forthImageView;
        ImageView fifthImageView;

        TextView moreView;
        View moreWrapperView;
    }

    /**
     * Column names for the cursor query, followed by the index of each column within that
     * projection. Reordering PROJECTION without changing the indices would make bindView read the
     * wrong columns.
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
