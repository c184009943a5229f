/*
 * Checks whether text looks like an email address.
 */
package com.pritatix.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty counts as invalid before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
