/*
 * Keeps one colour, set by the four state methods, and redraws whenever it changes. A transparent
 * colour means nothing is drawn.
 */
package com.pritatix.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square frame that shows the focus state: white while focusing, green on success, red on
 * failure, nothing when cleared.
 */
public class FocusIndicatorView extends View {
    private final Paint mPaint = new Paint();
    private int mColor = Color.TRANSPARENT;

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide, for example 6 px at density 3.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void showStart() {
        setColor(Color.WHITE);
    }

    public void showSuccess() {
        setColor(Color.GREEN);
    }

    public void showFail() {
        setColor(Color.RED);
    }

    public void clear() {
        setColor(Color.TRANSPARENT);
    }

    private void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColor == Color.TRANSPARENT) return;
        mPaint.setColor(mColor);
        // The stroke is centred on the rectangle's edge, so insetting by half its width keeps all
        // of it inside the view; at 6 px the inset is 3.
        float inset = mPaint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }
}
