/*
 * Covers the layout and its children with an opaque white rectangle from doSnap until hideSnap.
 * dispatchDraw paints the rectangle after the children, so it sits above them, and keeps
 * requesting frames while the flash shows.
 */
package com.pritatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlashRelativeLayout extends RelativeLayout {

    private static final float FADE_DURATION = 1500f;
    private long startTimeMillis = 0;

    Paint paint = new Paint();
    private boolean showFlash;

    public FlashRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FlashRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlashRelativeLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // ViewGroups default to skipping their own drawing; this clears that flag.
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final long elapsedTimeMillis = SystemClock.uptimeMillis() - startTimeMillis;
        final float interpolatedTime = elapsedTimeMillis / FADE_DURATION;
        if (showFlash) {
            // Alpha is set back to fully opaque on every frame, so the rectangle stays solid
            // white.
            paint.setAlpha(255);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            // Invalidating inside the draw pass keeps frames coming until hideSnap clears
            // showFlash.
            invalidate();
        }
    }

    public void doSnap() {
        // Uses the uptime clock, the same clock dispatchDraw reads.
        startTimeMillis = SystemClock.uptimeMillis();
        showFlash = true;
        invalidate();
    }

    public void hideSnap() {
        showFlash = false;
        invalidate();
    }

}
