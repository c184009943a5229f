/*
 * Wraps a ViewPager, which it creates to fill the layout, and reports a leftward drag past the
 * pager's last page. Touch-down records the x position and whether the pager shows its last item.
 * Touch-up calls the listener with the pager only when swiping is enabled, a listener is set and
 * that flag was true. Every event is then passed on, so the pager still pages as usual.
 */
package com.pritatix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pritatix.R;

/**
 * Holds a ViewPager and tells its listener when the user drags a third of the width past the
 * last page and lets go, while swiping is enabled.
 */
public class PritaTixPhotoLayout extends FrameLayout {

    public interface OverscrollContainerListener {
        public void onFullSwiped(View view);
    }

    private final ViewPager mPager;
    private OverscrollContainerListener mListener;
    private boolean mSwipeEnable = true;
    private boolean mAtLastPage;
    private float mDownX;

    public PritaTixPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setId(R.id.photo_pager);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getOverscrollView() {
        return mPager;
    }

    public void setListener(OverscrollContainerListener listener) {
        mListener = listener;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // Decided at touch-down, so a page change during the drag does not count; with no
            // adapter it is false.
            mAtLastPage = mPager.getAdapter() != null
                    && mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mSwipeEnable && mAtLastPage
                && mListener != null && mDownX - ev.getX() > getWidth() / 3f) {
            // Example: a width of 900 gives a 300-pixel threshold. Down at 800 and up at 450 is
            // 350 to the left, so it fires; a rightward drag gives a negative distance and never
            // does.
            mListener.onFullSwiped(mPager);
        }
        return super.dispatchTouchEvent(ev);
    }
}
