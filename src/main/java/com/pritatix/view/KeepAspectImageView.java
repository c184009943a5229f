/*
 * ImageView that keeps the height given by its measure spec and forces its width to height times
 * aspectRatio. For example, a ratio of 1.5 at a height of 200 px measures 300 px wide.
 */
package com.pritatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An imageView that maintains it aspect ratio.
 */
public class KeepAspectImageView extends ImageView {

	private float aspectRatio = 1;

	public KeepAspectImageView(Context context) {
		super(context);
	}

	public KeepAspectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeepAspectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAspectRatio(float aspectRatio) {
		// A ratio of zero or below falls back to 1, and requestLayout makes onMeasure run again
		// with the new value.
		if( aspectRatio > 0 )
			this.aspectRatio = aspectRatio;
		else
			this.aspectRatio = 1;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The width is EXACTLY whatever the incoming width spec says, and the cast truncates, so
		// 333 × 0.5 becomes 166.
		int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(originalHeight*aspectRatio), MeasureSpec.EXACTLY);

		super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
	}
}
