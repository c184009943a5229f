/*
 * Reads window and display measurements from the activity and resources.
 */
package com.pritatix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

public class WindowUtils {

    /**
     * Y of the content view in the window, below the status and action bars; 0 before layout.
     */
    public static int getContentViewTop(Activity activity) {
        int[] location = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(location);
        // Index 1 holds the vertical offset of android.R.id.content within the window.
        return location[1];
    }

    public static int getStatusBarHeight(Context context) {
        // The status bar height is looked up by name among the platform's dimen resources.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the resource does not exist, so the height falls back to 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
