/*
 * Draws a bitmap that fades in over 200 ms, counted from its first draw rather than from
 * construction. While fading, each draw paints the placeholder, then the bitmap at a fraction of
 * its paint alpha. It then restores that alpha and invalidates itself to get another frame. Once
 * the time is up the flag clears and later draws are plain.
 */
package com.pritatix.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A bitmap that fades in over its placeholder (if any) when first drawn, unless noFade is set.
 */
public class PritatixDrawable extends BitmapDrawable {
    private static final float FADE_DURATION = 200f;

    private final Drawable mPlaceholder;
    private long mStartTime;
    private boolean mAnimating;

    public PritatixDrawable(Bitmap bitmap, Drawable placeholder, boolean noFade) {
        super(Resources.getSystem(), bitmap);
        mPlaceholder = placeholder;
        mAnimating = !noFade;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mAnimating) {
            super.draw(canvas);
            return;
        }
        if (mStartTime == 0) {
            mStartTime = SystemClock.uptimeMillis();
        }
        float normalized = (SystemClock.uptimeMillis() - mStartTime) / FADE_DURATION;
        if (normalized >= 1f) {
            mAnimating = false;
            super.draw(canvas);
            return;
        }
        if (mPlaceholder != null) {
            mPlaceholder.setBounds(getBounds());
            mPlaceholder.draw(canvas);
        }
        int alpha = getPaint().getAlpha();
        // Example: a paint alpha of 255 at 50 ms gives 0.25, so the bitmap is drawn at 63.
        getPaint().setAlpha((int) (alpha * normalized));
        super.draw(canvas);
        // Restored so the next frame scales from the full alpha instead of the already reduced
        // one.
        getPaint().setAlpha(alpha);
        invalidateSelf();
    }
}
