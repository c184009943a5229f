// Stands in for ShowcaseView's targets.ReflectorFactory (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ReflectorFactory {

    /**
     * The reflector looks for the first AppCompat Toolbar in the window.
     */
    public static Reflector getReflectorForActivity(final Activity activity) {
        // The library instead picks a reflector by the activity's class and reaches the action bar
        // through reflection.
        return new Reflector() {
            @Override
            public ViewParent getActionBarView() {
                return findToolbar(activity.getWindow().getDecorView());
            }
        };
    }

    private static ViewParent findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (ViewParent) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewParent found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
