// Stand-in for Facebook's app-events logger (ad and install measurement against Facebook's servers,
// which can't be reached here): it keeps the activations it is told of and sends nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    public static int activations;
    public static String applicationId;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context, String appId) {
        activations++;
        applicationId = appId;
    }
}
