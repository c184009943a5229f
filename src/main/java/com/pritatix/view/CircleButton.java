/*
 * Paints a round coloured backdrop under the image, in a colour set at runtime.
 */
package com.pritatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a filled circle of its colour behind its image.
 */
public class CircleButton extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CENTER_INSIDE keeps the image inside the view, so it stays within the circle's bounding
        // square.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle's diameter is the shorter side, centred: a 100×60 view gets radius 30 at (50,
        // 30). It is drawn before super.onDraw so the image stays on top.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
        super.onDraw(canvas);
    }
}
