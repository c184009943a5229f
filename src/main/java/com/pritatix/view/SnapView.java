/*
 * Flashes a white border along the view's edges. doSnap records a start time, and each onDraw
 * first widens the stroke and then narrows it over FADE_DURATION milliseconds, invalidating itself
 * to draw the next frame.
 */
package com.pritatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class SnapView extends View {

    private static final float FADE_DURATION = 200f;

    private long startTimeMillis = 0;

    Paint paint = new Paint();

    public SnapView(Context context) {
        super(context);
        init();
    }

    public SnapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before any doSnap the start time is 0, so the fraction is far above 1 and nothing is
        // drawn. After the flash ends, the method returns without invalidating, which stops the
        // redraw loop.
        float fractionComplete = (SystemClock.uptimeMillis() - startTimeMillis) / FADE_DURATION;
        if (fractionComplete < 0 || fractionComplete > 1) return;

        // Increase line width from 0 to max width then decrease from max width to 0.
        float strokeWidth = 0;
        // The width peaks at 20 dp at the midpoint: at 50 ms the fraction is 0.25, giving 10 dp,
        // and at 150 ms it is 0.75, again 10 dp.
        if (fractionComplete < 0.5) {
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fractionComplete * 40, getResources()
                    .getDisplayMetrics());
        } else {
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (1 - fractionComplete) * 40, getResources()
                    .getDisplayMetrics());
        }
        paint.setStrokeWidth(strokeWidth);

        // Compose the border.
        canvas.drawLine(0, 0, getWidth(), 0, paint);
        canvas.drawLine(0, 0, 0, getHeight(), paint);
        canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paint);
        canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);

        invalidate();
    }

    public void doSnap() {
        startTimeMillis = SystemClock.uptimeMillis();
        invalidate();
    }
}
