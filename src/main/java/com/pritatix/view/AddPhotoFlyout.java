/*
 * Shows an "add photo" bubble with an arrow as an overlay on an activity's window, through the
 * showcase library's ShowcaseView interface. The Builder creates the view with Target.NONE and
 * build() adds it to the decor view. setShowcase reads the target point 100 ms later and either
 * animates there or places the arrow and bubble through setShowcasePosition. onGlobalLayout
 * repeats that placement whenever the tree lays out again. show() and hide() fade the whole
 * overlay, with isShowing as the guard, and a click on the inflated bubble goes to the
 * PopUpBubbleViewClickListener.
 */
package com.pritatix.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.AnimationFactory;
import com.github.amlcurran.showcaseview.AnimatorAnimationFactory;
import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.pritatix.R;

public class AddPhotoFlyout extends RelativeLayout implements ShowcaseView, ViewTreeObserver
        .OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    /**
     * Pixel distance from the top of the window to the bottom of the action bar (status bar plus
     * action bar height), fixed at construction.
     */
    private final float verticalOffset;
    /**
     * -6dp in pixels, added to the arrow's left margin to shift it slightly left of the target x.
     */
    private final float horizontalOffset;
    /**
     * 12dp in pixels, subtracted from verticalOffset so the bubble starts just above the action
     * bar's bottom edge.
     */
    private final float arrowOffset;
    /**
     * Target position in pixels; stays -1 until setShowcasePosition first runs.
     */
    private int showcaseX = -1;
    private int showcaseY = -1;
    /**
     * Guards fadeInShowcase and fadeOutShowcase so repeated show() or hide() calls do not start a
     * second animation.
     */
    private boolean isShowing;
    private boolean isOpaque;
    private long fadeInMillis;
    private long fadeOutMillis;
    /**
     * Defaults to the library's NONE listener, so show() and hide() call it without a null check.
     */
    private OnShowcaseEventListener mEventListener = OnShowcaseEventListener.NONE;
    private Target target;
    /**
     * Set when the last delayed setShowcase run found no target point.
     */
    private boolean hasNoTarget = false;
    private final AnimationFactory animationFactory;
    /**
     * Inflated bubble layout holding the arrow, emoji and description views looked up by id later.
     */
    private final View flyoutView;
    private PopUpBubbleViewClickListener listener;

    public AddPhotoFlyout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final ApiUtils apiUtils = new ApiUtils();
        animationFactory = new AnimatorAnimationFactory();

        // Lets the overlay account for system windows such as the status bar when it is added to
        // the decor view.
        apiUtils.setFitsSystemWindowsCompat(this);

        isOpaque = true;

        // Registers this view as its own listener; onGlobalLayout re-places the arrow after each
        // layout.
        getViewTreeObserver().addOnPreDrawListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The attribute array is only recycled by updateStyle; none of its values are read.
        final TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .ShowcaseView, R.attr.showcaseViewStyle, R.style.ShowcaseView);

        fadeInMillis = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        fadeOutMillis = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // Inflating against this layout without attaching gives the bubble
        // RelativeLayout.LayoutParams, which setShowcasePosition casts to later.
        flyoutView = LayoutInflater.from(context)
                .inflate(R.layout.flyout_add_photo, this, false);

        // Example: a 63px status bar and a 147px action bar give 210px, so the bubble's top margin
        // becomes 210 minus arrowOffset.
        verticalOffset = getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen
                .abc_action_bar_default_height);
        horizontalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -6, getResources()
                .getDisplayMetrics());
        arrowOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
                .getDisplayMetrics());

        // Since the inflate call did not attach the view, its parent is null here and it is added
        // once.
        if (flyoutView.getParent() == null) {
            //Views can only have one parent
            addView(flyoutView);
        }
        // Only clicks on the bubble reach onClick; the rest of the overlay has no click listener.
        flyoutView.setOnClickListener(this);

        // Passes false so no redraw is requested while the view is still being constructed.
        updateStyle(styled, false);
    }

    public AddPhotoFlyout(Context context) {
        this(context, null, 0);
    }

    /**
     * Looks up the platform's status bar dimension by name; getIdentifier returns 0 when it is
     * missing, so the height falls back to 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    void setShowcasePosition(Point point) {
        setShowcasePosition(point.x, point.y);
    }

    /**
     * Only x moves the arrow, and y is stored but does not affect layout: the bubble's top margin
     * is always verticalOffset minus arrowOffset.
     */
    void setShowcasePosition(int x, int y) {
        showcaseX = x;
        showcaseY = y;

        View arrow = flyoutView.findViewById(R.id.arrow);
        LayoutParams lps = (LayoutParams) arrow.getLayoutParams();
        // Centres the arrow on x. For example, x=500, arrow width 40 and offset -18 give a margin
        // of 500-20-18=462. Before the arrow is measured its width is 0, so its left edge sits
        // near x instead.
        lps.leftMargin = (int) (showcaseX - (arrow.getWidth() / 2) + horizontalOffset);
        arrow.setLayoutParams(lps);

        lps = (LayoutParams) flyoutView.getLayoutParams();
        lps.topMargin = (int) (verticalOffset - arrowOffset);
        flyoutView.setLayoutParams(lps);

        invalidate();
    }

    /**
     * Set the target of the showcase
     *
     * @param target Any implementation of the Target class,
     *               e.g. ViewTarget or PointTarget
     */
    public void setTarget(Target target) {
        setShowcase(target, false);
    }

    /**
     * The target's point is read when the posted runnable runs, 100 ms after this call, not at
     * call time, so it reflects the layout at that moment.
     */
    public void setShowcase(final Target target, final boolean animate) {
        this.target = target;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Point targetPoint = target.getPoint();
                if (targetPoint != null) {
                    hasNoTarget = false;
                    if (animate) {
                        animationFactory.animateTargetToPoint(AddPhotoFlyout.this, targetPoint);
                    } else {
                        setShowcasePosition(targetPoint);
                    }
                } else {
                    // With no point, nothing is moved; the flag is recorded and a redraw
                    // requested.
                    hasNoTarget = true;
                    invalidate();
                }
            }
        }, 100);
    }

    public boolean hasShowcaseView() {
        // False when the last setShowcase run found no point, or when either coordinate equals
        // 1000000.
        return (showcaseX != 1000000 && showcaseY != 1000000) && !hasNoTarget;
    }


    public void overrideButtonClick(OnClickListener listener) {
    }


    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (showcaseX >= 0 && showcaseY >= 0) {
            super.dispatchDraw(canvas);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The listener is told before the fade starts. isShowing is cleared only after fadeOutShowcase
     * has checked it, so the fade runs only if the view was showing.
     */
    public void hide() {
        mEventListener.onShowcaseViewHide(this);
        fadeOutShowcase();
        isShowing = false;
    }

    /**
     * Fades the view out but leaves its visibility and isShowing unchanged, so show() will not
     * fade it back in while isShowing is still true.
     */
    public void transparent() {
        isOpaque = false;
        animationFactory.fadeOutView(AddPhotoFlyout.this, fadeOutMillis, new AnimationFactory
                .AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
            }
        });
    }

    public boolean isOpaque() {
        return isOpaque;
    }

    private void fadeOutShowcase() {
        if (isShowing) {
            animationFactory.fadeOutView(AddPhotoFlyout.this, fadeOutMillis, new
                    AnimationFactory.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    // When the fade ends the view is set to GONE and the second hide callback
                    // fires.
                    AddPhotoFlyout.this.setVisibility(View.GONE);
                    mEventListener.onShowcaseViewDidHide(AddPhotoFlyout.this);
                }
            });
        }
    }

    /**
     * Order matters: fadeInShowcase reads isShowing before it is set to true here.
     */
    public void show() {
        mEventListener.onShowcaseViewShow(this);
        fadeInShowcase();
        isShowing = true;
    }

    private void fadeInShowcase() {
        if (!isShowing) {
            animationFactory.fadeInView(AddPhotoFlyout.this, fadeInMillis, new
                    AnimationFactory.AnimationStartListener() {
                @Override
                public void onAnimationStart() {
                    // Visibility is restored as the fade-in begins, which undoes the GONE set by a
                    // previous hide.
                    setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setListener(PopUpBubbleViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPreDraw() {
        // Returning true lets the draw pass continue unchanged.
        return true;
    }

    /**
     * Forward a click to the pop-up listener
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClickPopUp(this);
        }
    }

    /**
     * Picks the emoji and text for one of seven group type strings. A null or unknown type matches
     * no branch and keeps the current emoji and text.
     */
    public void setGroupType(final String groupType) {
        final ImageView emojiView = (ImageView) findViewById(R.id.emoji);
        final TextView descriptionView = (TextView) findViewById(R.id.description);

        if ("family".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_family_emoji);
            descriptionView.setText(R.string.flyout_add_photo_family);
        } else if ("close_friends".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_close_friends_emoji);
            descriptionView.setText(R.string.flyout_add_photo_close_friends);

        } else if ("couple".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_couple_emoji);
            descriptionView.setText(R.string.flyout_add_photo_couple);

        } else if ("event".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_event_emoji);
            descriptionView.setText(R.string.flyout_add_photo_event);

        } else if ("trip".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_trip_emoji);
            descriptionView.setText(R.string.flyout_add_photo_trip);

        } else if ("only_me".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_only_me_emoji);
            descriptionView.setText(R.string.flyout_add_photo_only_me);

        } else if ("custom".equals(groupType)) {
            emojiView.setImageResource(R.drawable.flyout_add_photo_custom_emoji);
            descriptionView.setText(R.string.flyout_add_photo_custom);

        }
    }

    /**
     * The flyout exists from construction, but it joins the window only in build(); setGroupType
     * can be called before that because its views were added in the constructor.
     */
    public static class Builder {
        /* Package */
        final AddPhotoFlyout flyoutView;
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
            flyoutView = new AddPhotoFlyout(activity);
            flyoutView.setTarget(Target.NONE);
        }

        public AddPhotoFlyout build() {
            // Casts the activity's decor view to ViewGroup and adds the flyout on top of the
            // existing content.
            AddPhotoFlyout.insertShowcaseView(flyoutView, activity);
            return flyoutView;
        }

        public Builder setTarget(Target target) {
            flyoutView.setTarget(target);
            return this;
        }

        public Builder setStyle(int theme) {
            flyoutView.setStyle(theme);
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            flyoutView.overrideButtonClick(onClickListener);
            return this;
        }

        public Builder setGroupType(final String type) {
            flyoutView.setGroupType(type);
            return this;
        }
    }


    /**
     * Interface definition for a callback to be invoked when the flyout is clicked.
     */
    public interface PopUpBubbleViewClickListener {
        /**
         * Called when the flyout has been clicked.
         *
         * @param v The flyout that was clicked.
         */
        void onClickPopUp(AddPhotoFlyout v);
    }

    private static void insertShowcaseView(AddPhotoFlyout showcaseView, Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView);
    }

    @Override
    public void onGlobalLayout() {
        if (target != null) {
            setShowcase(target, false);
        }
    }

    /**
     * Reads the given theme's ShowcaseView attributes, then recycles them and redraws through
     * updateStyle.
     */
    public void setStyle(int theme) {
        final TypedArray array = getContext().obtainStyledAttributes(theme, R.styleable
                .ShowcaseView);
        updateStyle(array, true);
    }

    private void updateStyle(TypedArray styled, boolean invalidate) {
        // The array is recycled at once and none of its values are used, so it must not be read
        // after this call.
        styled.recycle();

        if (invalidate) {
            invalidate();
        }
    }
}
