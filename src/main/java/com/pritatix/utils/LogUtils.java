package com.pritatix.utils;

import android.util.Log;

/**
 * Logging helpers: info messages and errors with their cause.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
