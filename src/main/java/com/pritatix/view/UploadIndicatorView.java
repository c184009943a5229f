/*
 * Shows upload progress in an ImageView. startAnimating makes the view visible with a frame
 * animation, uploadFinish swaps in a done image and hides the view 400 ms later, and
 * uploadFinishForever leaves the done image showing. View changes go through post, so they run on
 * the view's UI thread in the order the calls were made.
 */
package com.pritatix.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pritatix.R;

public class UploadIndicatorView extends ImageView {
    private String photoBaseId;

    private AnimationDrawable uploadingDrawable;
    private Drawable doneDrawble;

    private Runnable uploadCompleteRunnable;
    private Runnable dismissRunnable;

    public UploadIndicatorView(Context context) {
        super(context);
        init();
    }

    public UploadIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The upload_indicator drawable must be an AnimationDrawable or the cast fails; both
        // drawables are loaded once and reused.
        uploadingDrawable = (AnimationDrawable) getContext().getResources().getDrawable(
                R.drawable.upload_indicator);
        doneDrawble = getContext().getResources().getDrawable(R.drawable.upload_indicator_done);

        uploadCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                uploadFinish();
            }
        };
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                UploadIndicatorView.this.setVisibility(View.INVISIBLE);
            }
        };
    }

    public void  startAnimating (){
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                setImageDrawable(uploadingDrawable);
                showAnimation();
            }
        });
    }

    public void showAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                // Stopping before starting restarts the frame animation from its first frame when
                // it is already running.
                uploadingDrawable.stop();
                uploadingDrawable.start();
            }
        });
        // Cancels a pending dismissRunnable so that a hide scheduled by uploadFinish does not hide
        // the new animation. These removals run at once on the caller's thread, not inside the
        // posted task.
        removeCallbacks(uploadCompleteRunnable);
        removeCallbacks(dismissRunnable);
    }

    public void uploadFinish() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                setImageDrawable(doneDrawble);
                // The view hides 400 ms after the done image appears, unless showAnimation removes
                // the callback first.
                postDelayed(dismissRunnable, 400);
            }
        });
    }

    public void uploadFinishForever() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                setImageDrawable(doneDrawble);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setPhotoBaseId(String id) {
        photoBaseId = id;
    }

    public String getPhotoBaseId() {
        return photoBaseId;
    }
}
