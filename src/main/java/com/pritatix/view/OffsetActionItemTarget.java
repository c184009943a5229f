package com.pritatix.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.ViewParent;

import com.github.amlcurran.showcaseview.targets.ActionBarViewWrapper;
import com.github.amlcurran.showcaseview.targets.Reflector;
import com.github.amlcurran.showcaseview.targets.ReflectorFactory;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * A target which is represented by an action item in the action bar
 */
public class OffsetActionItemTarget implements Target {

    private final Activity mActivity;
    private final int mItemId;

    ActionBarViewWrapper mActionBarWrapper;
    private final float horizontalOffset;
    private final float verticalOffset;

    /**
     * offset is in dp and is converted to pixels once, with the display density at construction.
     * An offset of (10, -5) at density 2.0 becomes +20px and -10px.
     */
    public OffsetActionItemTarget (Activity activity, int itemId, Point offset) {
        mActivity = activity;
        mItemId = itemId;
        
        Resources resources = activity.getResources();
        
        horizontalOffset = TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, offset.x, resources.getDisplayMetrics());
        verticalOffset = TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, offset.y, resources.getDisplayMetrics());
    }

    /**
     * Finds the view in the ActionBar representing the action item with the given id, and
     * returns the {@link android.graphics.Point} of its target shifted by the offset.
     * @return The shifted point of the action item view
     */
    @Override
    public Point getPoint() {
        // The action bar view is looked up again on every call through the library's reflector.
        // mActionBarWrapper is replaced each time.
        setUp();
        Point p = new ViewTarget(mActionBarWrapper.getActionItem(mItemId)).getPoint();
        // The float offsets are added before truncating, so fractional pixels are dropped after
        // the sum.
        p.set((int)(p.x + horizontalOffset),
        		(int)(p.y + verticalOffset));
        
        return p;
    }

    protected void setUp() {
        Reflector reflector = ReflectorFactory.getReflectorForActivity( mActivity );
        ViewParent p = reflector.getActionBarView();
        mActionBarWrapper = new ActionBarViewWrapper(p);
    }
}
