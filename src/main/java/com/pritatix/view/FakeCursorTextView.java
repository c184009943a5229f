/*
 * Draws a blinking vertical line in the middle of the view while its focus flag is set and the
 * text is empty, so the box looks as if it holds a caret. init builds a black 1dp paint and an
 * endless reversing animator that swings the paint alpha between opaque and clear every 500 ms.
 * setFocus and the attach and detach callbacks start and stop that animator, and onDraw decides
 * whether to draw the line.
 */
package com.pritatix.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

/**
 * Displays a fake cursor when empty allowing the text view to look like it's focused
 */
public class FakeCursorTextView extends TextView {

	Paint paint = new Paint();
	/**
	 * Gap of 14dp in pixels left above and below the line, so the line spans the height minus
	 * 28dp.
	 */
	private float topSpace;
    /**
     * Changed only through setFocus, not by the view's real input focus.
     */
    private boolean focus;
    private ObjectAnimator fadeAnim;
	
	public FakeCursorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public FakeCursorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FakeCursorTextView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		paint.setColor(Color.parseColor("#000000"));
		Resources r = this.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, r.getDisplayMetrics());
		topSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, r.getDisplayMetrics());
		paint.setStrokeWidth(px);
		// The animator finds setCursorAlpha by reflection from the name "cursorAlpha", so renaming
		// that method stops the blink.
		fadeAnim = ObjectAnimator.ofFloat(FakeCursorTextView.this, "cursorAlpha", 1f, 0f);
		fadeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		fadeAnim.setDuration(500);
		fadeAnim.setRepeatMode(ValueAnimator.REVERSE);
		fadeAnim.setRepeatCount(ValueAnimator.INFINITE);
		fadeAnim.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (focus && getText().length() == 0) {
			// Draw line down the center of the box
			canvas.drawLine(getWidth()/2, topSpace, getWidth()/2, getHeight()-topSpace, paint);
			// Invalidating during the draw requests another frame, so the line is redrawn
			// continuously while it shows.
			invalidate();
		}
	}

	public void setCursorAlpha(float alpha) {
        // Maps 0..1 onto 0..255; for example 0.5 gives 127 after the cast.
        paint.setAlpha((int)(alpha * 255));
        invalidate();
	}

    public void setFocus(boolean focus) {
        this.focus = focus;
        if (focus) {
            fadeAnim.start();
        } else {
            fadeAnim.end();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the blink that onDetachedFromWindow cancelled.
        if (focus) {
            fadeAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The blink repeats forever, so it is stopped here; a focused view starts it again when
        // it is attached.
        fadeAnim.cancel();
        super.onDetachedFromWindow();
    }

}
