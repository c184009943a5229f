/*
 * Full-window onboarding overlay that inflates one of several flyout layouts chosen by its Type,
 * is attached to the activity's decor view by the Builder, and places its dialog box next to a
 * Target point. The constructor registers pre-draw and global-layout listeners, and each global
 * layout calls setShowcase again. setShowcase waits 100 ms, reads the target point, and then
 * either hands it to the animation factory or calls setShowcasePosition, which turns it into the
 * dialog's right and top margins. show and hide fade the flyout in and out and report to the
 * OnCustomShowcaseEventListener, which must be set first because both dereference it. destroy
 * removes the listeners and detaches the view.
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
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.AnimationFactory;
import com.github.amlcurran.showcaseview.AnimatorAnimationFactory;
import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.pritatix.R;
import com.pritatix.utils.FlyoutManager.Type;
import com.pritatix.utils.WindowUtils;

public class FlyoutView extends RelativeLayout implements ShowcaseView, ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
	/**
	 * This is the layout inflated for the type, or an empty RelativeLayout for any other type. It
	 * is the only child added to this view, and it is what show, hide and transparent fade.
	 */
	private final View flyout;
    private final AnimationFactory animationFactory;
    /**
     * This is the dialog box inside the inflated layout, and setShowcasePosition moves it through
     * its margins. It stays null for types that fall through to the empty layout.
     */
    private View flyoutDialog;
    private OnCustomShowcaseEventListener eventListener;
    /**
     * Holds the requested visibility. A repeated show or hide starts no second fade, and the
     * animation callbacks change visibility only if the request has not flipped in the meantime.
     */
    private boolean isShowing;
    private long fadeInMillis;
    private long fadeOutMillis;
    
    private Target target;
    /**
     * Both coordinates stay -1 until setShowcasePosition stores a target point.
     */
    private int showcaseX = -1, showcaseY = -1;
    /**
     * These are pixel offsets added to the target point. The 15 dp and 18 dp values set in the
     * constructor are kept only by types that setShowcasePosition does not list.
     */
    private float horizontalOffset = 0f;
    private float verticalOffset = 0f;
    /**
     * Set when a delayed setShowcase finds no target point, and it makes hasShowcaseView return
     * false.
     */
    private boolean hasNoTarget = false;
    private boolean isOpaque = true;
    private Type type;

    public FlyoutView(Context context, Type type) {
        this(context, null, 0, type);
    }

    public FlyoutView(Context context) {
        this(context, null, 0, Type.NONE);
    }

    /**
     * Inflating with attachToRoot false gives each layout RelativeLayout params from this view,
     * which the casts below rely on, and leaves addView as the single place the flyout is
     * attached.
     */
    public FlyoutView(Context context, AttributeSet attrs, int defStyle, Type type) {
        super(context, attrs, defStyle);
        
        ApiUtils apiUtils = new ApiUtils();
        animationFactory = new AnimatorAnimationFactory();
        apiUtils.setFitsSystemWindowsCompat(this);
        
        // These listeners stay active until destroy removes them, and until then every global
        // layout re-posts setShowcase.
        getViewTreeObserver().addOnPreDrawListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // updateStyle recycles this array at the end of the constructor, so no attribute may be
        // read from it after that call.
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShowcaseView, R.attr.showcaseViewStyle, R.style.ShowcaseView);

        // Fade-in and fade-out use the same integer resource, so they last equally long.
        fadeInMillis = getResources().getInteger(R.integer.new_onboarding_anim_millis);
        fadeOutMillis = getResources().getInteger(R.integer.new_onboarding_anim_millis);
        
        this.type = type;

        View targetView = null;
        
        if (type == Type.MAIN_ACTIVITY) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_main, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	targetView = flyout.findViewById(R.id.list_item_no_shadow);
        	// The main layout must contain a status_bar_shadow view, because
        	// setStatusBarShadowHeight uses it without a null check.
        	setStatusBarShadowHeight();
        }
        else if (type == Type.GROUP_ACTIVITY_EMPTY) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_group_empty, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	targetView = flyout.findViewById(R.id.flyout_add_photo);
        }
        else if (type == Type.GROUP_ACTIVITY_GREAT_PHOTOS) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_group_great_photos, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	targetView = flyout.findViewById(R.id.flyout_qr_code);
        }
        else if (type == Type.GROUP_ACTIVITY_SNAP_IT) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_group_snap_it, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	targetView = flyout.findViewById(R.id.flyout_camera_holder);
        }
        else if (type == Type.PHOTO_ACTIVITY_SAY_SOMETHING) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_photo_say_something, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	targetView = flyout.findViewById(R.id.flyout_comment);
        }
        else if (type == Type.PHOTO_ACTIVITY_BE_THE_FIRST) {
        	flyout = LayoutInflater.from(context).inflate(R.layout.flyout_photo_be_the_first, this, false);
        	flyoutDialog = flyout.findViewById(R.id.dialog_box);
        	// For this type the whole flyout is the tap target, not a single child.
        	targetView = flyout;
        }
        else {
        	// Types without their own layout get an empty, clickable RelativeLayout aligned to the
        	// top right. With no dialog box, setShowcasePosition has nothing to move for them.
        	flyout = new RelativeLayout(context);
        	flyout.setLayoutParams(generateDefaultLayoutParams());
        	
        	if (flyout != null && flyout.getParent() == null) {
        		// The cast holds because generateDefaultLayoutParams of a RelativeLayout returns
        		// RelativeLayout.LayoutParams.
        		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) flyout.getLayoutParams();
        		lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        		
        		flyout.setLayoutParams(lps);
        		flyout.setClickable(true);
        	}
        }
        
        // Taps on the target go to onClick, which forwards this flyout's type to the listener.
        if (targetView != null) {
        	targetView.setOnClickListener(this);
        }
        
        addView(flyout);
        
        // Pinning the dialog to the top-right corner makes the rightMargin and topMargin set in
        // setShowcasePosition count from those edges. An anchor of 0 switches off any
        // ALIGN_PARENT_LEFT rule from the layout file, so the right alignment takes effect.
        if (flyoutDialog != null) {
	        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) flyoutDialog.getLayoutParams();
			lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lps.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			
			flyoutDialog.setLayoutParams(lps);
        }
        
        verticalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
        horizontalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, getResources().getDisplayMetrics());

        // This only recycles the styled array. No attribute from it is applied.
        updateStyle(styled, false);
    }
    
    /**
     * For SNAP_IT, the flyout's children are placed by hand around a square whose side is twice
     * the target x and whose bottom sits near the target y. For example, with target (100, 500), a
     * dimen of 20 px and density 1, offset1 = 1 and offset2 = 0. That gives holderWidth 200 and
     * holderTop 320, so the holder spans (l, 321, l+199, 520), the top band ends at 321, the right
     * band starts at l+199, and the bottom band starts at 520. While the target has no point yet,
     * nothing is laid out in that pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (type == Type.GROUP_ACTIVITY_SNAP_IT) {
    		Point targetPoint = null;
    		
    		if (target != null) {
    			targetPoint = target.getPoint();
    		}
    		
    		if (targetPoint != null) {
		        int holderWidth = targetPoint.x*2;
		        int holderTop = targetPoint.y - holderWidth + (int) getResources().getDimension(R.dimen.group_snap_it_vertical_offset);
		        
		        flyout.layout(l, t, r, b);
		        
		        int count = ((ViewGroup) flyout).getChildCount();
		        
		        int offset1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.67f, getResources().getDisplayMetrics());
		        int offset2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.67f, getResources().getDisplayMetrics());
		        
		        for (int i = 0; i < count; i++) {
		        	View child = ((ViewGroup) flyout).getChildAt(i);
		        	
		        	if (child.getVisibility() != View.GONE) {
		        		switch (child.getId()) {
		        			case R.id.flyout_camera_holder:
		        				child.layout(l, holderTop + offset1, l + holderWidth - offset1 + offset2, holderTop + holderWidth + offset2);
		        				break;
		        				
		        			case R.id.flyout_camera_holder_top:
		        				child.layout(l, t, r, holderTop + offset1);
		        				break;
		        				
		        			case R.id.flyout_camera_holder_right:
		        				child.layout(l + holderWidth - offset1 + offset2, holderTop + offset1, r, holderTop + holderWidth + offset2);
		        				break;
		        				
		        			case R.id.flyout_camera_holder_bottom:
		        				child.layout(l, holderTop + holderWidth + offset2, r, b);
		        				break;
		        				
		        			default:
		        				break;
		        		}
		        	}
		        }
    		}
    	}
    	else {
    		// All other types use the normal RelativeLayout rules set up in the constructor.
    		super.onLayout(changed, l, t, r, b);
    	}
    }
    
    void setShowcasePosition(Point point) {
        setShowcasePosition(point.x, point.y);
    }

    /**
     * Sets per-type offsets, where negative vertical offsets lift the dialog above the point. It
     * then puts the dialog's right edge horizontalOffset px to the right of x: with width 1080, x
     * 500 and offset 40, rightMargin is 540, so the right edge lands at 540. getWidth is 0 before
     * the first layout, which is why the re-run from onGlobalLayout matters.
     */
    void setShowcasePosition(int x, int y) {
        this.showcaseX = x;
        this.showcaseY = y;
        
        if (type == Type.MAIN_ACTIVITY) {
        	horizontalOffset = getResources().getDimension(R.dimen.main_flyout_horizontal_offset);
        	verticalOffset = -getResources().getDimension(R.dimen.main_flyout_vertical_offset);
        }
        else if (type == Type.GROUP_ACTIVITY_EMPTY) {
        	horizontalOffset = getResources().getDimension(R.dimen.group_empty_horizontal_offset);
        	verticalOffset = getResources().getDimension(R.dimen.group_empty_vertical_offset);
        }
        else if (type == Type.GROUP_ACTIVITY_GREAT_PHOTOS) {
        	horizontalOffset = getResources().getDimension(R.dimen.group_great_photos_horizontal_offset);
        	verticalOffset = getResources().getDimension(R.dimen.group_great_photos_vertical_offset);
        }
        else if (type == Type.GROUP_ACTIVITY_SNAP_IT) {
        	horizontalOffset = getResources().getDimension(R.dimen.group_snap_it_horizontal_offset);
        	verticalOffset = -getResources().getDimension(R.dimen.group_snap_it_vertical_offset);
        }
        else if (type == Type.PHOTO_ACTIVITY_SAY_SOMETHING) {
        	horizontalOffset = getResources().getDimension(R.dimen.photo_say_something_horizontal_offset);
        	// Subtracting the flyout height puts the dialog's bottom, rather than its top, near y
        	// plus the offset.
        	verticalOffset = getResources().getDimension(R.dimen.photo_say_something_vertical_offset) - getResources().getDimension(R.dimen.photo_say_something_flyout_height);
        }
        else if (type == Type.PHOTO_ACTIVITY_BE_THE_FIRST) {
        	horizontalOffset = getResources().getDimension(R.dimen.photo_be_the_first_horizontal_offset);
        	verticalOffset = -getResources().getDimension(R.dimen.photo_be_the_first_vertical_offset) - getResources().getDimension(R.dimen.photo_be_the_first_flyout_height);
        }
        
        // This needs flyoutDialog, so it works only for the six types that inflate a layout.
        RelativeLayout.LayoutParams lps = (LayoutParams) flyoutDialog.getLayoutParams();
        lps.rightMargin = getWidth() - ((int) horizontalOffset + x);
        lps.topMargin = (int) verticalOffset + y;
        
        flyoutDialog.setLayoutParams(lps);
        invalidate();
    }
    
    /**
     * Makes the shadow strip exactly as tall as the status bar reported by WindowUtils.
     */
    private void setStatusBarShadowHeight() {
    	final View statusBarShadow = flyout.findViewById(R.id.status_bar_shadow);
    	
    	RelativeLayout.LayoutParams lps = (LayoutParams) statusBarShadow.getLayoutParams();
    	lps.height = WindowUtils.getStatusBarHeight(getContext());
    	
    	statusBarShadow.setLayoutParams(lps);
        invalidate();
    }
    
    /**
     * Reads the on-screen position of an activity view and moves the flyout child with the given
     * id over it, matching its height. It does nothing if either view is missing.
     */
    public void setOverlayView(final int flyoutViewId, final int viewId, final Activity activity) {
    	final View flyoutView = flyout.findViewById(flyoutViewId);
    	final View view = activity.findViewById(viewId);

    	if (flyoutView != null && view != null) {
    		final int[] location = new int[2];
    		
    		view.getLocationOnScreen(location);
    		
    		setOverlayView(flyoutViewId, new Point(location[0], location[1]), view.getHeight());
    	}
    }
    
    public void setTarget(Target viewTarget) {
    	setShowcase(viewTarget, false);
    }
    
    /**
     * The move runs 100 ms later. A viewHeight of 0 keeps the child's existing height.
     */
    public void setOverlayView(final int flyoutViewId, final Point point, final int viewHeight) {
    	final View flyoutView = flyout.findViewById(flyoutViewId);
    	
    	if (flyoutView != null) {
    		postDelayed(new Runnable() {
    			@Override
    			public void run() {
		    		RelativeLayout.LayoutParams lps = (LayoutParams) flyoutView.getLayoutParams();
		    		
		    		lps.leftMargin = point.x;
		    		lps.topMargin = point.y;
		    		
		    		if (viewHeight != 0) {
		    			lps.height = viewHeight;
		    		}
		    		
		    		flyoutView.setLayoutParams(lps);
		    		invalidate();
    			}
    		}, 100);
    	}
    }
    
    /**
     * The target is stored at once, so onGlobalLayout reuses it, but its point is read 100 ms
     * later, once layout has settled. The target must be non-null because run dereferences it, and
     * the Builder sets Target.NONE before anything else can run.
     */
    public void setShowcase(final Target target, final boolean animate) {
        this.target = target;
        
        postDelayed(new Runnable() {
        	@Override
        	public void run() {
	            Point targetPoint = target.getPoint();
	            
	            if (targetPoint != null) {
	                hasNoTarget = false;
	                // The animated path hands the point to the animation factory instead of
	                // setting the margins here.
	                if (animate) {
	                    animationFactory.animateTargetToPoint(FlyoutView.this, targetPoint);
	                } else {
	                    setShowcasePosition(targetPoint);
	                }
	            } else {
	                hasNoTarget = true;
	                invalidate(); // make sure we render once more.
	            }
	    	}
        }, 100);
    }

    public void overrideButtonClick() {
    	
    }

    @Override
    public boolean hasShowcaseView() {
        // Also returns false once a delayed setShowcase has found no target point.
        return (showcaseX != 1000000 && showcaseY != 1000000) && !hasNoTarget;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (showcaseX < 0 || showcaseY < 0) {
            super.dispatchDraw(canvas);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The listener is told before the fade starts, and the analytics event is logged last with the
     * type's name.
     */
    public void hide() {
        eventListener.onShowcaseViewHide(this);
        fadeOutShowcase();
        FlurryAgent.logEvent("New Onboarding - " + type.name() + " out");
    }
    
    /**
     * Removing the listeners stops the re-posting of setShowcase. The activity should be the one
     * that was given to the Builder, since the view is removed from its decor view.
     */
    public void destroy(final Activity activity) {
    	getViewTreeObserver().removeOnPreDrawListener(this);
    	getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	removeFlyoutView(this, activity);
    }
    
    /**
     * Fades the flyout out but leaves isShowing unchanged, so a later hide still runs its own fade
     * and notifies the listener.
     */
    public void transparent() {
    	isOpaque = false;
    	
    	animationFactory.fadeOutView(flyout, fadeOutMillis, new AnimationFactory.AnimationEndListener() {
    		@Override
    		public void onAnimationEnd() {
    			
    		}
    	});
    }
    
    public boolean isOpaque() {
    	return isOpaque;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }

    /**
     * The end callback checks isShowing again, so a show that arrives during the fade keeps the
     * flyout visible. onShowcaseViewDidHide is reported in either case.
     */
    private void fadeOutShowcase() {
        if (isShowing) {
            isShowing = false;
            animationFactory.fadeOutView(flyout, fadeOutMillis, new AnimationFactory.AnimationEndListener() {
            	@Override
                public void onAnimationEnd() {
                    if (!isShowing) {
                    	flyout.setVisibility(View.GONE);
                    }
                    eventListener.onShowcaseViewDidHide(FlyoutView.this);
                }
            });
        }
    }

    public void show() {
        eventListener.onShowcaseViewShow(this);
        fadeInShowcase();
        FlurryAgent.logEvent("New Onboarding - " + type.name() + " in");
    }

    /**
     * Visibility is set only when the animation starts, and only if no hide has arrived in
     * between.
     */
    private void fadeInShowcase() {
        if (!isShowing) {
            isShowing = true;
            animationFactory.fadeInView(flyout, fadeInMillis, new AnimationFactory.AnimationStartListener() {
                public void onAnimationStart() {
                    if (isShowing) {
                    	flyout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setOnCustomShowcaseEventListener(OnCustomShowcaseEventListener onCustomShowcaseEventListener) {
        this.eventListener = onCustomShowcaseEventListener;
    }

    @Override
    public boolean onPreDraw() {
        // Returning true lets every draw pass go ahead.
        return true;
    }
    
    /**
     * The constructor creates the view with Target.NONE. build attaches it to the activity's decor
     * view, so build should be called once for each builder.
     */
    public static class Builder {

        final FlyoutView flyoutView;
        private final Activity activity;

        public Builder(Activity activity) {
        	// CHRISTMAS is not one of the types the constructor inflates, so it gets the empty
        	// top-right layout.
        	this(activity, Type.CHRISTMAS);
        }
        
        public Builder(Activity activity, Type type) {
            this.activity = activity;
            flyoutView = new FlyoutView(activity, type);
            flyoutView.setTarget(Target.NONE);
        }

        public FlyoutView build() {
            FlyoutView.insertFlyoutView(flyoutView, activity);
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
        
        public Builder setOnClickListener() {
            flyoutView.overrideButtonClick();
            return this;
        }
    }
    
	@Override
	public void onClick(View v) {
		// Taps are ignored until a listener is set.
		if (eventListener != null) {
			eventListener.onTargetClicked(type);
		}
	}
	
	private static void insertFlyoutView(FlyoutView flyoutView, Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(flyoutView);
    }
	
	private static void removeFlyoutView(FlyoutView flyoutView, Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(flyoutView);
    }

	@Override
	public void onGlobalLayout() {
		// Each layout pass reads the last stored target again, which keeps the dialog aligned
		// after size or position changes.
		setShowcase(target, false);
	}
	
    public void setStyle(int theme) {
        // The array is recycled without being read, and the view is redrawn.
        TypedArray array = getContext().obtainStyledAttributes(theme, R.styleable.ShowcaseView);
        updateStyle(array, true);
    }
    
    private void updateStyle(TypedArray styled, boolean invalidate) {
        styled.recycle();

        if (invalidate) {
            invalidate();
        }
    }
    
    /**
     * Adds a click callback carrying the flyout's type to the ShowcaseView event listener.
     */
    public interface OnCustomShowcaseEventListener extends OnShowcaseEventListener {
    	void onTargetClicked(Type type);
    }
}
