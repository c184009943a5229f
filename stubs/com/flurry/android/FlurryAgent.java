// Stand-in for the Flurry analytics SDK, which no package registry here serves: it keeps what the
// app reports, in memory, and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

    public static final List<String> events = new ArrayList<String>();
    public static String userId;
    public static int sessions;

    private FlurryAgent() {
    }

    public static synchronized void logEvent(String event) {
        events.add(event);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static synchronized void onStartSession(Context context) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        sessions--;
    }
}
