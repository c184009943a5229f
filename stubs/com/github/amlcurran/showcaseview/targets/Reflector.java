// Stands in for ShowcaseView's targets.Reflector (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview.targets;

import android.view.ViewParent;

public interface Reflector {

    /**
     * The view that holds the action bar's title and action items, or null if there is none.
     */
    ViewParent getActionBarView();
}
