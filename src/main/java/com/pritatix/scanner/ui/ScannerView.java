/*
 * Draws a scanner overlay: setFraming stores the rect and invalidates the view, and onDraw paints
 * four translucent black bands around the rect and then a white stroke on its edge.
 */
package com.pritatix.scanner.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens everything outside the framing rect and draws a white border around it. Nothing is
 * drawn before setFraming.
 */
public class ScannerView extends View {
    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private Rect mFrame;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0x99000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so the border is 4 px wide at density 2.
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFraming(Rect frame) {
        mFrame = frame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrame == null) return;
        int width = getWidth();
        int height = getHeight();
        // The top and bottom bands span the full width, while the left and right bands cover only
        // the frame's height, so the four bands never overlap.
        canvas.drawRect(0, 0, width, mFrame.top, mMaskPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mMaskPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mMaskPaint);
        canvas.drawRect(mFrame, mBorderPaint);
    }
}
