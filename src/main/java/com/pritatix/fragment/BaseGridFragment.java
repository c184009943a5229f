/*
 * Gives grid screens a list-fragment-like API. onViewCreated finds the GridView and optional empty
 * view in the subclass's layout, routes item clicks to the overridable onGridItemClick, and
 * attaches any adapter stored earlier. setGridAdapter applies the adapter at once or keeps it
 * until the view exists, so the two calls may come in either order.
 */
package com.pritatix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A grid fragment whose subclasses inflate their own layout holding a GridView with id
 * @android:id/list and, optionally, @android:id/empty. The adapter may be set before the view exists.
 */
public class BaseGridFragment extends Fragment {

    protected GridView mGrid;
    private ListAdapter mAdapter;
    private View mEmptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A layout without @android:id/list leaves mGrid null, and the calls below then throw
        // NullPointerException.
        mGrid = (GridView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        if (mEmptyView != null) {
            mGrid.setEmptyView(mEmptyView);
        }
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onGridItemClick((GridView) parent, v, position, id);
            }
        });
        if (mAdapter != null) {
            mGrid.setAdapter(mAdapter);
        }
    }

    public void onGridItemClick(GridView g, View v, int position, long id) {
    }

    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // A null adapter is only stored, so the grid keeps whatever adapter it already had. Unlike
        // the list fragment, it cannot be cleared this way.
        if (mGrid != null && adapter != null) {
            mGrid.setAdapter(adapter);
        }
    }

    public ListAdapter getGridAdapter() {
        return mAdapter;
    }

    public GridView getGridView() {
        return mGrid;
    }

    public void setEmptyText(CharSequence text) {
        if (mEmptyView instanceof TextView) {
            ((TextView) mEmptyView).setText(text);
        }
    }
}
