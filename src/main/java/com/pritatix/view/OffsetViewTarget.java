/*
 * Target that gives a window-coordinate point on a view looked up by id in an activity. With the
 * Point constructor, the point is the view's top-left corner shifted by a dp offset converted to
 * pixels. With the fromWhere constructor, it is the midpoint of one padded edge. A missing view
 * gives (0, 0).
 */
package com.pritatix.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * A target which is represented by a View object
 */
public class OffsetViewTarget implements Target
{
    /**
     * Selects the left (0), top (1), right (2) or bottom (3) edge. Any other value leaves the
     * point at (0, 0).
     */
    private int fromWhere;
	private View mView;
    /**
     * A non-null offset selects offset mode, and only the Point constructor sets it.
     */
    private Point offset = null;
    private float horizontalOffset = 0;
    private float verticalOffset = 0;

    public OffsetViewTarget (Activity activity, int viewId, int fromWhere) {
        mView = activity.findViewById(viewId);
        this.offset = null;
        
        horizontalOffset = 0;
        verticalOffset = 0;
        
        this.fromWhere = fromWhere;
    }

    public OffsetViewTarget (Activity activity, int viewId, Point offset) {
        this.offset = offset;
        mView = activity.findViewById(viewId);
        
        Resources resources = activity.getResources();
        
        // Converted once at construction, so 10 dp on a density-2 screen becomes 20 px.
        horizontalOffset = TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, offset.x, resources.getDisplayMetrics());
        verticalOffset = TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, offset.y, resources.getDisplayMetrics());
    }

    /**
     * Returns a {@link android.graphics.Point} on the {@link android.view.View} pointed to: its window location
     * shifted by the offset, or otherwise the middle of its left (0), top (1), right (2) or bottom (3) padded edge
     * @return The point on the {@link android.view.View} pointed to, or (0, 0) if there is no view
     */
    @Override
    public Point getPoint() {
        int[] location = new int[2];
        
        int x = 0;
        int y = 0;
        
        if (mView != null) {
        // The view is found at construction, but its location is read on each call, so the point
        // follows the view when it moves.
        mView.getLocationInWindow(location);
        
        if (offset != null) {
        	x = (int) (location[0] + horizontalOffset);
        	y = (int) (location[1] + verticalOffset);
        }
        else {
            // For the left edge, with location (50, 100), paddingLeft 8, paddings top and bottom 4
            // and height 48, x = 58 and y = 100 + 4 + (48 − 8) / 2 = 124.
            switch (fromWhere) {
                case 0:
                    x = location[0] + mView.getPaddingLeft();
                    y = location[1] + mView.getPaddingTop() + (mView.getHeight() - mView.getPaddingTop() - mView.getPaddingBottom())/2;
                    break;
                case 1:
                    x = location[0] + mView.getPaddingLeft() + (mView.getWidth() - mView.getPaddingLeft() - mView.getPaddingRight())/2;
                    y = location[1] + mView.getPaddingTop();
                    break;
                case 2:
                    x = location[0] + mView.getWidth() - mView.getPaddingRight();
                    y = location[1] + mView.getPaddingTop() + (mView.getHeight() - mView.getPaddingTop() - mView.getPaddingBottom())/2;
                    break;
                case 3:
                    x = location[0] + mView.getPaddingLeft() + (mView.getWidth() - mView.getPaddingLeft() - mView.getPaddingRight())/2;
                    // The bottom edge ends at the padded bottom, that is, height minus
                    // paddingBottom below the view's top.
                    y = location[1] + mView.getHeight() - mView.getPaddingBottom();
                    break;
            }
        }
        }

        return new Point(x, y);
    }
}
