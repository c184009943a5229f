// Stand-in for the Umeng analytics SDK, which no package registry here serves: it keeps the name of
// the screen in front and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    public static String resumed;

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        resumed = context.getClass().getName();
    }

    public static void onPause(Context context) {
        resumed = null;
    }
}
