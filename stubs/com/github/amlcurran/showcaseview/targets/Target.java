// Stands in for ShowcaseView's targets.Target (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    /**
     * Points nowhere: getPoint returns null.
     */
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return null;
        }
    };

    Point getPoint();
}
