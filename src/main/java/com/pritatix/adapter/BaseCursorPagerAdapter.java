package com.pritatix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row. Subclasses build the page for the row the cursor is moved to.
 */
public abstract class BaseCursorPagerAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    private Cursor mCursor;

    public BaseCursorPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        mContext = context;
        mCursor = cursor;
    }

    public abstract Fragment getItem(Context context, Cursor cursor, int position);

    @Override
    public Fragment getItem(int position) {
        mCursor.moveToPosition(position);
        return getItem(mContext, mCursor, position);
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    // Rows may be removed or reordered, so pages are rebuilt after every swap.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void swapCursor(Cursor cursor) {
        if (cursor != mCursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }
    }
}
