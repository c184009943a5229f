// Stands in for ShowcaseView's targets.ActionBarViewWrapper (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview.targets;

import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ActionBarViewWrapper {

    private final ViewParent actionBarView;

    public ActionBarViewWrapper(ViewParent actionBarView) {
        this.actionBarView = actionBarView;
    }

    /**
     * The view shown in the action bar for the menu item with this id, or null if it is not shown
     * there (for example when it is in the overflow menu).
     */
    public View getActionItem(int itemId) {
        return findItem((View) actionBarView, itemId);
    }

    private static View findItem(View view, int itemId) {
        if (view.getId() == itemId || (view instanceof MenuView.ItemView
                && ((MenuView.ItemView) view).getItemData().getItemId() == itemId)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findItem(group.getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
