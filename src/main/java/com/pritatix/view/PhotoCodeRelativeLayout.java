package com.pritatix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A long press anywhere inside asks the hosting activity, when it is an OnPopUpPhotoCodeListener,
 * to pop up the photo code. Touches still reach the children.
 */
public class PhotoCodeRelativeLayout extends RelativeLayout {

    public interface OnPopUpPhotoCodeListener {
        public void onPopUpPhotoCode();
    }

    private final GestureDetector mGestureDetector;

    public PhotoCodeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (getContext() instanceof OnPopUpPhotoCodeListener) {
                    ((OnPopUpPhotoCodeListener) getContext()).onPopUpPhotoCode();
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
