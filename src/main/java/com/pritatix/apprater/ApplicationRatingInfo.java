/*
 * Reads the app's label from the PackageManager once, in createApplicationInfo, and keeps it as a
 * fixed name for the rate dialog.
 */
package com.pritatix.apprater;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the rate dialog shows about this app.
 */
public class ApplicationRatingInfo {

    private final String applicationName;

    /**
     * Private, so instances come only from createApplicationInfo.
     */
    private ApplicationRatingInfo(String applicationName) {
        this.applicationName = applicationName;
    }

    public static ApplicationRatingInfo createApplicationInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The label comes back as a CharSequence and is stored as a String.
        return new ApplicationRatingInfo(
                packageManager.getApplicationLabel(context.getApplicationInfo()).toString());
    }

    public String getApplicationName() {
        return applicationName;
    }
}
