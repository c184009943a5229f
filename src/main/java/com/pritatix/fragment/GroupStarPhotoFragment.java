/*
 * Shows a group's starred photos in a grid, loaded by a CursorLoader from the group's
 * starred-photos URI. On attach, an observer is registered on photos and comments, and on each
 * change it forces the existing loader to reload; it is unregistered on detach. The adapter is
 * built in starred mode in onActivityCreated and attached to the grid when the first result
 * arrives.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.pritatix.R;
import com.pritatix.adapter.GroupPhotoAdapter;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

/**
 * Display starred photos in a group
 */
public class GroupStarPhotoFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Extra on intent
    private static final String ARG_GROUP = "com.pritatix.extra.GROUP";

    private static final int CURSOR_STAR_PHOTO_LOADER_ID = 2;
    private GroupPhotoAdapter adapter;
    /**
     * Nothing in this class adds to this list; it is passed to the adapter, which needs one.
     */
    private ArrayList<String> recentlyUploadedPhotos = new ArrayList<>();

    // forces a reload of the starred photos when photos or comments change
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(CURSOR_STAR_PHOTO_LOADER_ID);
                if (loader != null) {
                    // forceLoad reruns the existing loader's query rather than building a new
                    // loader. The null check covers changes that arrive before onActivityCreated
                    // has started the loader.
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * @param groupUri The URI of the specific group
     * @return A new instance of fragment GroupStarPhotoFragment.
     */
    public static Fragment newFromGroupUri(Uri groupUri) {
        GroupStarPhotoFragment fragment = new GroupStarPhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, groupUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_group_star_photo, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("StarredPhotoList_Landed");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        getGridView().setCacheColorHint(Color.WHITE);
        // Sets the message to show when there are no starred photos.
        setEmptyText(getString(R.string.empty_starred_photo));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid stays without an adapter until onLoadFinished delivers a cursor.
        setGridAdapter(null);

        final Uri groupUri = getArguments().getParcelable(ARG_GROUP);
        final String groupId = PritatixContract.Groups.getGroupId(groupUri);
        adapter = new GroupPhotoAdapter(getActivity(), groupId, true, recentlyUploadedPhotos);

        // restartLoader discards any earlier loader with this id, so each activity creation runs a
        // fresh query.
        getLoaderManager().restartLoader(CURSOR_STAR_PHOTO_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach, before the loader exists, which is why onChange checks for a
        // null loader.
        activity.getContentResolver().registerContentObserver(PritatixContract.Photos.CONTENT_URI, true, observer);
        activity.getContentResolver().registerContentObserver(PritatixContract.Comments.CONTENT_URI, true, observer);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = GroupPhotoAdapter.GroupPhotosQuery.PROJECTION;
        // Only deleted photos are filtered out. Rows with a gif id are kept, unlike in the full
        // photo list.
        final String selection = "photo_deleted=0";

        final Uri groupUri = getArguments().getParcelable(ARG_GROUP);
        final String groupId = PritatixContract.Groups.getGroupId(groupUri);
        // Newest date taken comes first, and photos with the same date are ordered by descending
        // id.
        final String orderBy = "photo_date_taken DESC, photos.photo_id DESC";
        CursorLoader loader = new CursorLoader(getActivity(), PritatixContract.Groups.buildStarredPhotosDirUri(groupId),
                projection, selection, null, orderBy);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isAdded()) {
            // The adapter is attached only on the first result; later loads only swap the cursor.
            if (getGridAdapter() == null) {
                setGridAdapter(adapter);
            }
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

}
