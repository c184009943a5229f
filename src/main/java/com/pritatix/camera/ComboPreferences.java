package com.pritatix.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Camera preferences. The global ones are shared by all cameras and live in the default
 * preferences file.
 */
public class ComboPreferences {
    private final SharedPreferences mPrefGlobal;

    public ComboPreferences(Context context) {
        mPrefGlobal = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getGlobal() {
        return mPrefGlobal;
    }
}
