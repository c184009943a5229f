// Stand-in for the JPush push SDK, which no package registry here serves: the intent action and
// extra that carry a push, and a registration that gives this device an id. Pushes are delivered
// as the system would, by broadcasting ACTION_NOTIFICATION_RECEIVED with the JSON in EXTRA_EXTRA.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public final class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static String registrationId;

    private JPushInterface() {
    }

    public static synchronized void init(Context context) {
        if (registrationId == null) {
            registrationId = "jpush-" + UUID.randomUUID();
        }
    }

    public static synchronized String getRegistrationID(Context context) {
        return registrationId == null ? "" : registrationId;
    }
}
