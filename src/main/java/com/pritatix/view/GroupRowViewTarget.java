package com.pritatix.view;

import android.app.Activity;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * A target which is represented by a View object
 */
public class GroupRowViewTarget implements Target
{
    private final View mView;
    private final float mOffset;

    /**
     * Points at the view's own top with no offset.
     */
    private GroupRowViewTarget (View view) {
        mView = view;
        mOffset = 0.0f;
    }


    public GroupRowViewTarget (int viewId, Activity activity) {
        mView = activity.findViewById(viewId);
        // For example, 110dp is 330px at density 3.0. The viewId must resolve in the activity's
        // current layout, or getPoint fails.
        mOffset = TypedValue.applyDimension(
      			TypedValue.COMPLEX_UNIT_DIP, 110, activity.getResources().getDisplayMetrics());
    }

    /**
     * Returns a {@link android.graphics.Point} at the horizontal centre of the {@link android.view.View} pointed to,
     * shifted down from its top by a fixed offset
     * @return The point on the {@link android.view.View} pointed to
     */
    @Override
    public Point getPoint () {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        
        int x = location[0] + mView.getWidth()/2;
        // The float offset is added before truncation to int.
        int y = (int)(location[1] + mOffset);
        
        return new Point(x, y);
    }
}
