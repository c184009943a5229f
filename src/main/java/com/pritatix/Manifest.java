/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.pritatix;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pritatix.permission.JPUSH_MESSAGE";
    }
}
