// Stands in for ShowcaseView's ApiUtils (com.github.amlcurran.showcaseview).
package com.github.amlcurran.showcaseview;

import android.view.View;

public class ApiUtils {

    public void setFitsSystemWindowsCompat(View view) {
        view.setFitsSystemWindows(true);
    }
}
