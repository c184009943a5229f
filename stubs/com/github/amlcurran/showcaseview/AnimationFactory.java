// Stands in for ShowcaseView's AnimationFactory (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview;

import android.graphics.Point;
import android.view.View;

public interface AnimationFactory {

    void fadeInView(View target, long duration, AnimationStartListener listener);

    void fadeOutView(View target, long duration, AnimationEndListener listener);

    void animateTargetToPoint(ShowcaseView showcaseView, Point point);

    interface AnimationStartListener {
        void onAnimationStart();
    }

    interface AnimationEndListener {
        void onAnimationEnd();
    }
}
