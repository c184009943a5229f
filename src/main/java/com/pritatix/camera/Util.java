package com.pritatix.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class Util {

    private Util() {
    }

    /**
     * Maps camera driver coordinates, (-1000, -1000) to (1000, 1000), to view coordinates,
     * (0, 0) to (viewWidth, viewHeight), for the given display orientation. Mirror is for a
     * front camera.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }
}
