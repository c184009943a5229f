/*
 * Draws a page indicator. Its size comes from the dot count and screen density, and its drawing
 * comes from the measured height. setCount changes the width and setPosition only the highlight.
 */
package com.pritatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A centred row of dots, one per item, with the current one drawn opaque.
 */
public class CircleIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mPosition;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setCount(int count, int position) {
        mCount = count;
        // The measured width depends on the count, so layout has to run again.
        requestLayout();
        setPosition(position);
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidate();
    }

    /**
     * Dots of 8 dp, 8 dp apart.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2: dot is 16 px, so 3 items measure 80 × 32, and zero items give
        // width 0.
        int dot = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(Math.max(0, 2 * mCount - 1) * dot, widthMeasureSpec),
                resolveSize(2 * dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius is a quarter of the height and the step between centres is one full height: at
        // height 32 the radius is 8 and the step 32, so 3 dots centre at 8, 40 and 72 in an 80-px
        // width.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (mCount - 1)) / 2f;
        for (int i = 0; i < mCount; i++) {
            // A position outside 0..count-1 highlights no dot.
            mPaint.setAlpha(i == mPosition ? 255 : 100);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
        }
    }
}
