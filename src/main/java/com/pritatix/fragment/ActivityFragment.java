/*
 * Lists a group's activity rows from the content provider, backed by ActivitiesAdapter.
 * newFromGroupUri stores the group Uri as an argument, and both onCreateLoader and onListItemClick
 * read it back. onCreateLoader queries that group's activities newest first, and onLoadFinished
 * installs the adapter and swaps in the cursor. A content observer stays registered on the
 * activities Uri from onAttach to onDetach and forces a reload whenever that data changes. Tapping
 * a row opens the related group photo.
 */
package com.pritatix.fragment;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.pritatix.R;
import com.pritatix.adapter.ActivitiesAdapter;
import com.pritatix.provider.PritatixContract;

/**
 * Fragment that shows group activity.
 * i.e. filter the activities of users in this group
 *
 */
public class ActivityFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_GROUP = "com.pritatix.extra.GROUP";

    private ActivitiesAdapter adapter;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so onChange runs
     * there. isAdded prevents reloading once the fragment has left its activity, and a null loader
     * means none has been started with this id yet.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                Loader<Cursor> loader = getLoaderManager().getLoader(ActivitiesAdapter.ActivitiesQuery._TOKEN);
                if (loader != null)
                    loader.forceLoad();
            }
        }
    };

    /**
     * Use this factory: without the ARG_GROUP argument, getArguments() would be null in
     * onCreateLoader and onListItemClick.
     */
    public static Fragment newFromGroupUri(Uri groupUri) {
        ActivityFragment f = new ActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, groupUri);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_activity, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        getListView().setCacheColorHint(Color.WHITE);
        setEmptyText(getString(R.string.empty_activities));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached only in onLoadFinished, once the first cursor has arrived.
        setListAdapter(null);
        adapter = new ActivitiesAdapter(getActivity());
        // restartLoader discards any earlier loader with this id, so every activity creation runs a
        // fresh query.
        getLoaderManager().restartLoader(ActivitiesAdapter.ActivitiesQuery._TOKEN, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // notifyForDescendants is true, so changes to any Uri under the activities Uri also reach
        // the observer.
        activity.getContentResolver().registerContentObserver(PritatixContract.Activities.CONTENT_URI, true, observer);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with the registration in onAttach so that the observer, an inner class holding a
        // reference to this fragment, does not stay registered after detach.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.logEvent("ActivityList_Landed");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reads the tapped row from the adapter's current cursor, using column indexes defined by
        // ActivitiesQuery's projection.
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);

        Uri group = getArguments().getParcelable(ARG_GROUP);
        Uri photoUri = PritatixContract.Groups.buildGroupPhotoUri(PritatixContract.Groups.getGroupId(group), c.getString(ActivitiesAdapter.ActivitiesQuery.PHOTO_BASE_ID));
        Intent intent = new Intent(Intent.ACTION_VIEW, photoUri);
        intent.putExtra("com.pritatix.extra.star", false);
        // Only add_comment activities ask the viewer to show comments, targeting the comment whose
        // id is the row's object id.
        if (c.getString(ActivitiesAdapter.ActivitiesQuery.TYPE).equals("add_comment")) {
            intent.putExtra("com.pritatix.extra.showComment", true);
            intent.putExtra("com.pritatix.extra.showCommentId", c.getString(ActivitiesAdapter.ActivitiesQuery.OBJECT_ID));
        }
        intent.putExtra("com.pritatix.extra.fromActivities", true);
        // Every tap sends position 0 and star false, whatever row was chosen.
        intent.putExtra("com.pritatix.extra.position", 0);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        String[] projection = ActivitiesAdapter.ActivitiesQuery.PROJECTION;
        String selection = null;
        Uri groupUri = getArguments().getParcelable(ARG_GROUP);
        // Rows are sorted by activity_created_at descending, with ties broken by activities._id
        // descending, so of two activities created at the same moment, the one with _id 12 is
        // listed before the one with _id 9.
        return new CursorLoader(getActivity(),
                PritatixContract.Groups.buildActivitiesDirUri(PritatixContract.Groups.getGroupId(groupUri)),
                projection, selection, null,
                "activity_created_at DESC, activities._id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A load can finish after the fragment has lost its activity; returning early then leaves
        // the adapter untouched.
        if (getActivity() == null)
            return;
        // The adapter is set only on the first load; later reloads from the observer just swap the
        // cursor.
        if (getListAdapter() == null)
            setListAdapter(adapter);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Releases the adapter's hold on the cursor, which the CursorLoader is about to close.
        adapter.swapCursor(null);
    }

}
