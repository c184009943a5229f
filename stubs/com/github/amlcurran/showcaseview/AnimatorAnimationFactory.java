// Stands in for ShowcaseView's AnimatorAnimationFactory (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.PointTarget;

public class AnimatorAnimationFactory implements AnimationFactory {

    @Override
    public void fadeInView(View target, long duration, final AnimationStartListener listener) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f).setDuration(duration);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }
        });
        fade.start();
    }

    @Override
    public void fadeOutView(View target, long duration, final AnimationEndListener listener) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f).setDuration(duration);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
        fade.start();
    }

    /**
     * The showcase position is only reachable through setShowcase, so the move is not animated.
     */
    @Override
    public void animateTargetToPoint(ShowcaseView showcaseView, Point point) {
        // The showcase jumps to the point at once, whereas the library's factory slides it there
        // with an animator set on its x and y.
        showcaseView.setShowcase(new PointTarget(point.x, point.y), false);
    }
}
