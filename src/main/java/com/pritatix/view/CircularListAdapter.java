/*
 * Makes a finite adapter look endless by reporting a huge count and mapping each position onto the
 * wrapped adapter with a modulo.
 */
package com.pritatix.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Repeats the wrapped adapter's items endlessly. An empty adapter stays empty.
 */
public class CircularListAdapter extends BaseAdapter {
    private final ListAdapter mAdapter;

    public CircularListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        // Zero stays zero so the modulo below never runs against an empty adapter.
        return mAdapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Position 7 of a 3-item adapter maps to item 1.
        return mAdapter.getItem(position % mAdapter.getCount());
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position % mAdapter.getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getView(position % mAdapter.getCount(), convertView, parent);
    }
}
