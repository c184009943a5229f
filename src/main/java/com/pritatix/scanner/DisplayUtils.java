/*
 * Reads the default display's size in pixels through the window manager and derives the screen
 * orientation from that size.
 */
package com.pritatix.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Portrait when the screen is taller than wide, landscape otherwise.
     */
    public static int getScreenOrientation(Context context) {
        Point size = getScreenResolution(context);
        // A square screen, where x equals y, counts as landscape, as does a 1920 x 1080 one.
        return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }
}
