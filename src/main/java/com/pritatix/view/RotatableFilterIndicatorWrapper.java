/*
 * Wraps a filter indicator and a filter-name label in a layout that draws itself rotated to follow
 * device orientation, and turns swipes into switches between camera filters. setOrientation picks
 * the shorter turn toward a target angle, and draw steps mCurrentDegree toward it on each frame,
 * invalidating until the end time passes. Touch events arrive through onTouch, which tracks a drag
 * from ACTION_DOWN and also feeds every event to a GestureDetector so that flings can switch too.
 * Both paths end in switchToFilter, which wraps the index, updates the child views, restarts the
 * fade pair and notifies the OnFilterSwitchedListener. mTargetDegree decides which swipe direction
 * means next and which means previous.
 */
package com.pritatix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.camera.ui.Rotatable;
import com.pritatix.utils.GPUImageFilterFactory;

import java.util.List;

public class RotatableFilterIndicatorWrapper
        extends RelativeLayout
        implements Rotatable, Animation.AnimationListener, View.OnTouchListener {

    private static final String TAG = "RotatableFilterIndicatorWrapper";

    /**
     * Implemented by the owner: isFilterSwitchingEnabled gates both drag and fling switching, and
     * setOnFilterSwitched receives the new index into the filter name list after every switch.
     */
    public interface OnFilterSwitchedListener {
        public void setOnFilterSwitched(int newFilter);
        public boolean isFilterSwitchingEnabled();
    }


    // Degrees of rotation to rotate per second
    private static final int ANIMATION_SPEED = 270;
    /**
     * Rotation state in degrees, kept in [0, 360); draw renders with mCurrentDegree and moves it
     * from mStartDegree toward mTargetDegree between mAnimationStartTime and mAnimationEndTime.
     */
    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    /**
     * fadeIn chains into fadeOut through onAnimationEnd; fadeOut has no listener, so the chain
     * stops after one fade-in and fade-out.
     */
    private Animation fadeIn;
    private Animation fadeOut;

    // Various elements needed for managing filters
    private CircleIndicator mCircleIndicator;
    private TextView mFilterName;
    private List<String> mFilterNameList;
    /**
     * Per-gesture state: mIsFilterSwitched limits a drag to one switch, and mX/mY hold the
     * ACTION_DOWN position. mOldFilterType is reset to -1 on ACTION_DOWN and set to the new index
     * by switchToFilter, so a fling skips switching when a drag already switched in the same
     * gesture.
     */
    private boolean mIsFilterSwitched = false;
    private float mX;
    private float mY;
    private int mOldFilterType = -1;
    private int mFilterType = 0;
    private int mFilterListCount;
    private OnFilterSwitchedListener mOnFilterSwitchedListener;

    // Various elements needed for handling gestures
    private GestureDetector mGestureDetector;
    /**
     * Static, so all instances share them and the last instance constructed sets them; both are
     * pixel values derived from the screen size.
     */
    private static int swipeThreshold;
    private static int swipeVelocityThreshold;
    private boolean mIsPreviewOnFling;
    private boolean mIsPreviewOnTouch;
    private boolean mIsDoubleTapEvent;

    /**
     * Drawing is enabled because the rotation is applied in draw; the filter list and index are
     * loaded here so that onFinishInflate can use them.
     */
    public RotatableFilterIndicatorWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initAnimation(context);
        initParameters(context);
    }

    public RotatableFilterIndicatorWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initAnimation(context);
        initParameters(context);
    }

    /**
     * The context must be an Activity because it is cast to read the display size. The saved
     * camera filter type must be a valid index into the name list, since onFinishInflate reads
     * that entry.
     */
    private void initParameters(Context context){
        //init the gesture detector
        mGestureDetector= new GestureDetector(context, new GestureListener());

        // Init filter names
        mFilterNameList = GPUImageFilterFactory.getFilterList(context.getApplicationContext()).names;
        mFilterListCount = mFilterNameList.size();
        mFilterType = PritaTix.get(context).getCameraFilterType();

        initSwipingParams((Activity) context);
    }

    private void initSwipingParams(Activity activity) {
        final Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // For a 1080 x 1920 screen the shorter side is 1080, giving a swipe distance of 135 px and
        // a fling speed of 108 px/s.
        swipeThreshold = Math.min(size.x, size.y) / 8;
        swipeVelocityThreshold = Math.min(size.x, size.y) / 10;
    }

    /**
     * Needs child views with the ids circle_indicator and filter_name, and shows the filter type
     * that was read at construction.
     */
    @Override
    protected void onFinishInflate(){
        // Find the different views
        mCircleIndicator = (CircleIndicator)findViewById(R.id.circle_indicator);
        mFilterName = (TextView)findViewById(R.id.filter_name);

        // Update view elements
        mCircleIndicator.setCount(mFilterListCount, mFilterType);
        mFilterName.setText(mFilterNameList.get(mFilterType));
    }

    // Used to trigger camera filter switch
    public void setOnFilterSwitchedListener(OnFilterSwitchedListener onFilterSwitchedListener) {
        // Must be set before any touch or fling reaches the view, because both paths call the
        // listener without a null check.
        mOnFilterSwitchedListener = onFilterSwitchedListener;
    }

    private void initAnimation(Context context) {
        // There are 2 animations, one to fade in and one to fade out
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.filter_indicator_fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.filter_indicator_fade_out);
        fadeIn.setAnimationListener(this);
    }

    // Main function to draw the rotatable filter indicator
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until the view has been laid out with a nonzero size.
        int w = getWidth();
        int h = getHeight();
        if(w == 0 || h == 0) return;

        // The rotation animation
        if (mCurrentDegree != mTargetDegree){
            // Interpolates from mStartDegree at ANIMATION_SPEED degrees per second and invalidates
            // to request the next frame; once the end time passes it jumps to the target. Example:
            // turning from 0 to 270 goes counter-clockwise, so after 100 ms the degree is 0 -
            // 100*270/1000 = -27, which normalizes to 333.
            long time = AnimationUtils.currentAnimationTimeMillis();

            if (time < mAnimationEndTime) {
                int deltaTime = (int)(time - mAnimationStartTime);
                int degree = mStartDegree + (mClockwise ? deltaTime : -deltaTime) * ANIMATION_SPEED / 1000;
                degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                mCurrentDegree = degree;
                invalidate();
            } else {
                mCurrentDegree = mTargetDegree;
            }
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;

        int saveCount = canvas.getSaveCount();
        // Rotates the canvas by -mCurrentDegree about the center of the padded area before
        // super.draw renders the children; restoreToCount then undoes both translations and the
        // rotation.
        canvas.translate(width/2 + left, height/2 + top);
        canvas.rotate(-mCurrentDegree);

        // Since the indicator moves horizontally instead of vertically on landscape mode, we
        // need to compensate for  the movement
        float offsetYPortrait = getResources().getDimension(R.dimen.circle_indicator_rotation_offset_portrait);
        float offsetYLandscape = getResources().getDimension(R.dimen.circle_indicator_rotation_offset_landscape);
        // cos is 1 at 0 and 180 degrees and 0 at 90 and 270, so the offset is the portrait value
        // when upright, the landscape value when sideways, and a blend of the two in between.
        float offsetY = offsetYLandscape + Math.abs((offsetYPortrait - offsetYLandscape) *
                (float)Math.cos(mCurrentDegree * Math.PI / 180));
        canvas.translate(-w/2, -h/2 - offsetY);
        super.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    // Rotate the view to the given degree, normalized to [0, 360)
    @Override
    public void setOrientation(int degree) {
        // Example: -90 becomes 270. A target equal to the current one returns early, so a repeated
        // orientation restarts neither the fade nor the rotation.
        int normalizedDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        if (normalizedDegree == mTargetDegree) return;
        mTargetDegree = normalizedDegree;
        mStartDegree = mCurrentDegree;
        this.startAnimation(fadeIn);

        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
        // diff is folded into (-180, 180] so that the view takes the shorter way round. From 0 to
        // 270, diff is 270 and becomes -90, so the turn is counter-clockwise and lasts 90*1000/270
        // = 333 ms.
        int diff = mTargetDegree - mCurrentDegree;
        if (diff < 0) diff += 360;
        if (diff > 180) diff -= 360;
        mClockwise = diff >= 0;
        mAnimationEndTime =
                mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
        invalidate();
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    // When the fade in animation ends, switch to fade out animation instead.
    @Override
    public void onAnimationEnd(Animation animation) {
        this.startAnimation(fadeOut);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    // Reset animation when a filter slides in
    public void setAnimationOnFilterSwitched() {
        // Clearing first makes a switch during a running fade restart from fade-in instead of
        // continuing the current fade.
        this.clearAnimation();
        this.startAnimation(fadeIn);
    }

    /*
        Touch event and gestures methods
     */

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Once a second pointer appears, the whole gesture counts as multi-touch until ACTION_UP
        // or ACTION_CANCEL and cannot switch filters.
        if (!mIsDoubleTapEvent) {
            mIsDoubleTapEvent = (event.getPointerCount() > 1);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the drag origin and clears mOldFilterType so that a fling in this
                // gesture can still switch.
                mIsPreviewOnTouch = true;
                mX = event.getX();
                mY = event.getY();
                mOldFilterType = -1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsPreviewOnTouch = false;
                mIsFilterSwitched = false;
                mIsDoubleTapEvent = false;
                mX = mY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // At most one switch per gesture. mIsFilterSwitched stays true until ACTION_UP or
                // ACTION_CANCEL, and the switch fires as soon as the drag passes the threshold, not
                // on release.
                if (mIsPreviewOnTouch && !mIsFilterSwitched && !mIsPreviewOnFling && !mIsDoubleTapEvent &&
                        mOnFilterSwitchedListener.isFilterSwitchingEnabled()) {
                    checkIfFilterSwitchingIsNeeded(event.getX(), event.getY());
                }
                break;
        }
        // Every event reaches the gesture detector, including events of a drag that already
        // switched. Returning false leaves the touch unconsumed.
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    private void checkIfFilterSwitchingIsNeeded(float newX, float newY) {
        // Only targets of exactly 0, 90, 180 or 270 switch; any other angle ignores the drag.
        // Distance is measured from the ACTION_DOWN point, so with a 135 px threshold at 0
        // degrees, a move to mX + 140 selects the previous filter.
        switch (mTargetDegree) {
            //portrait mode : left to right should previous.
            case 0:
                if (newX - mX > swipeThreshold) {
                    switchToFilter(false);
                    mIsFilterSwitched = true;
                } else if (newX - mX < -swipeThreshold) {
                    switchToFilter(true);
                    mIsFilterSwitched = true;
                }
                break;
            //landscape mode, bottom to top should previous.
            case 90:
                if (newY - mY > swipeThreshold) {
                    switchToFilter(true);
                    mIsFilterSwitched = true;
                } else if (newY - mY < -swipeThreshold) {
                    switchToFilter(false);
                    mIsFilterSwitched = true;
                }
                break;
            //interverse portrait mode, right to left should previous.
            case 180:
                if (newX - mX > swipeThreshold) {
                    switchToFilter(true);
                    mIsFilterSwitched = true;
                } else if (newX - mX < -swipeThreshold) {
                    switchToFilter(false);
                    mIsFilterSwitched = true;
                }
                break;
            //interverse landscape mode, top to bottom should previous
            case 270:
                if (newY - mY > swipeThreshold) {
                    switchToFilter(false);
                    mIsFilterSwitched = true;
                } else if (newY - mY < -swipeThreshold) {
                    switchToFilter(true);
                    mIsFilterSwitched = true;
                }
                break;
        }
    }

    /**
     * The index wraps in both directions: with 5 filters, next from 4 gives 0 and previous from 0
     * gives 4.
     */
    private void switchToFilter(boolean next) {
        // Update the local filter type variables
        if (next) {
            if (mFilterType == mFilterListCount - 1) {
                mFilterType = 0;
            } else {
                mFilterType++;
            }
        } else {
            if (mFilterType == 0) {
                mFilterType = mFilterListCount - 1;
            } else {
                mFilterType--;
            }
        }
        // Records that this gesture already switched, which makes onFling skip its own switch.
        mOldFilterType = mFilterType;

        // Update the UI views
        mCircleIndicator.setPosition(mFilterType);
        mFilterName.setText(mFilterNameList.get(mFilterType));

        // Update the filter in the camera
        setAnimationOnFilterSwitched();
        mOnFilterSwitchedListener.setOnFilterSwitched(mFilterType);
    }

    /**
     * Acts on flings the drag path has not already handled, and returns true whenever switching is
     * enabled, even if no switch happened.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (mOnFilterSwitchedListener.isFilterSwitchingEnabled()) {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides the direction. Horizontal flings act only at 0 or 180
                // degrees and vertical ones only at 90 or 270, and both need a distance over
                // swipeThreshold and a speed over swipeVelocityThreshold.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > swipeThreshold && Math.abs(velocityX) > swipeVelocityThreshold) {
                        // Equal values mean switchToFilter already ran during this gesture, since
                        // ACTION_DOWN resets mOldFilterType to -1.
                        if (mOldFilterType != mFilterType) {
                            mIsPreviewOnFling = true;
                            switch (mTargetDegree){
                                case 0:
                                    if (diffX > 0) {
                                        switchToFilter(false);
                                    } else {
                                        switchToFilter(true);
                                    }
                                    break;
                                case 180:
                                    if (diffX > 0) {
                                        switchToFilter(true);
                                    } else {
                                        switchToFilter(false);
                                    }
                                    break;
                            }
                        }
                    }
                } else if (Math.abs(diffY) > swipeThreshold && Math.abs(velocityY) > swipeVelocityThreshold) {
                    if (mOldFilterType != mFilterType) {
                        mIsPreviewOnFling = true;

                        switch (mTargetDegree){
                            case 90:
                                if (diffY > 0) {
                                    switchToFilter(true);
                                } else {
                                    switchToFilter(false);
                                }
                                break;
                            case 270:
                                if (diffY > 0) {
                                    switchToFilter(false);
                                } else {
                                    switchToFilter(true);
                                }
                                break;
                        }
                    }
                }
                result = true;
            }
            mIsPreviewOnFling = false;
            return result;
        }
    }

}
