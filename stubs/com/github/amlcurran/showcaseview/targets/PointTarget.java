// Stands in for ShowcaseView's targets.PointTarget (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public class PointTarget implements Target {

    private final int x;
    private final int y;

    public PointTarget(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Point getPoint() {
        return new Point(x, y);
    }
}
