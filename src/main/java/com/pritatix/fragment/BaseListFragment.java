/*
 * Gives list screens the usual list-fragment API on a plain Fragment. onViewCreated finds the
 * ListView and optional empty view in the subclass's layout, routes item clicks to the overridable
 * onListItemClick, and attaches the stored adapter. setListAdapter keeps the adapter and applies
 * it once the view exists, so it may be called before or after onViewCreated.
 */
package com.pritatix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list fragment whose subclasses inflate their own layout holding @android:id/list and,
 * optionally, @android:id/empty. The adapter may be set before the view exists.
 */
public class BaseListFragment extends Fragment {

    private ListView mList;
    private ListAdapter mAdapter;
    private View mEmptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        if (mEmptyView != null) {
            mList.setEmptyView(mEmptyView);
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        // Runs even when no adapter has been set. The list then gets null and shows the empty
        // view, if there is one.
        mList.setAdapter(mAdapter);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public ListView getListView() {
        return mList;
    }

    /**
     * Does nothing when there is no empty view or when it is not a TextView.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView instanceof TextView) {
            ((TextView) mEmptyView).setText(text);
        }
    }
}
