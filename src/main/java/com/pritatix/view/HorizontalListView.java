/*
 * Shows adapter views as a strip that drifts left. fill drops children whose right edge has passed
 * 0 and adds views at the right edge until the width is covered or the adapter runs out.
 * mFirstPosition tracks the adapter position of the first child. A self-reposting runnable shifts
 * every child 1 px every 40 ms, about 25 px per second, and calls fill. Layout, data changes and
 * attach/detach all feed into fill, reset and that runnable.
 */
package com.pritatix.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;

/**
 * Lays out the adapter's views in a row, each as tall as the strip, and after startScrolling
 * moves them slowly to the left, recycling views that leave the left edge.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private static final long FRAME_DELAY = 40;

    private ListAdapter mAdapter;
    private int mFirstPosition;
    private boolean mScrolling;
    /**
     * Views removed from the strip wait here and are offered back to the adapter as convertView.
     */
    private final LinkedList<View> mRecycled = new LinkedList<View>();

    /**
     * Any data change throws the children away and starts again at position 0 on the next layout.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    private final Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < getChildCount(); i++) {
                // Offsetting moves children without a relayout, so one frame does not measure
                // anything.
                getChildAt(i).offsetLeftAndRight(-1);
            }
            fill();
            invalidate();
            // The runnable reposts itself until removeCallbacks runs on detach.
            postDelayed(this, FRAME_DELAY);
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public void startScrolling() {
        mScrolling = true;
        // Removing any pending tick first keeps repeated calls from running several scrollers at
        // double speed.
        removeCallbacks(mScroller);
        postDelayed(mScroller, FRAME_DELAY);
    }

    private void reset() {
        while (getChildCount() > 0) {
            mRecycled.add(getChildAt(0));
            // AdapterView rejects removeView, so the in-layout variants are used here and in fill.
            removeViewInLayout(getChildAt(0));
        }
        mFirstPosition = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The current left of the first child is kept so a relayout does not undo the scrolling.
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            left = layoutChild(getChildAt(i), left);
        }
        fill();
    }

    /** Drops the views that left the left edge and adds views until the right edge is covered. */
    private void fill() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // A child whose right edge is at or below 0 is fully off-screen. Each one dropped moves
        // mFirstPosition on by one.
        while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
            mRecycled.add(getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
        // The next adapter position follows the last child: first 2 with 3 children gives 5.
        int position = mFirstPosition + getChildCount();
        // Adding stops at the adapter's count. With an endless adapter only the width check ends
        // the loop.
        while (right < getWidth() && position < count) {
            View child = mAdapter.getView(position++, mRecycled.poll(), this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout adds the child without requesting another layout, which matters
            // because fill also runs during onLayout and on each scroll tick.
            addViewInLayout(child, -1, params, true);
            int newRight = layoutChild(child, right);
            // A zero-width child would never advance right, so the loop stops rather than
            // spinning.
            if (newRight == right) {
                break;
            }
            right = newRight;
        }
    }

    private int layoutChild(View child, int left) {
        int height = getHeight();
        // The child chooses its own width and is forced to the strip's full height.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int right = left + child.getMeasuredWidth();
        child.layout(left, 0, right, height);
        return right;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolling restarts on reattach only if startScrolling had been called.
        if (mScrolling) {
            startScrolling();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScroller);
        super.onDetachedFromWindow();
    }
}
