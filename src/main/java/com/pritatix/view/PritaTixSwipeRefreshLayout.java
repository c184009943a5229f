/*
 * Both ways the superclass starts a pull check the flag first: intercepting a child's touches, and
 * accepting a nested scroll from a scrolling child. When the flag is false, the && stops before
 * the superclass call, so no pull begins and the child keeps the gesture.
 */
package com.pritatix.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pull-down gesture can be switched off; setRefreshing still shows the
 * indicator.
 */
public class PritaTixSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Adds no methods; callers can name the listener type through this class.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private boolean mCanPullDown = true;

    public PritaTixSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        mCanPullDown = canPullDown;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mCanPullDown && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return mCanPullDown && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }
}
