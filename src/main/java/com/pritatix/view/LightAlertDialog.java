/*
 * Factories for an AlertDialog and its Builder that pick the Holo light theme on API 14 and above
 * and the default theme below that. The constructors are private, so the create methods are the
 * only way to get instances.
 */
package com.pritatix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {

    /**
     * The declared type is AlertDialog, but both branches return a LightAlertDialog.
     */
    public static AlertDialog create(Context context) {
        AlertDialog dialog = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            dialog = new LightAlertDialog( context, THEME_HOLO_LIGHT );
        }
        else {
            dialog = new LightAlertDialog( context );
        }
        return dialog;
    }

    private LightAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    private LightAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {

        /**
         * Mirrors the dialog factory, so dialogs made through this builder get the same theme
         * choice by API level.
         */
        public static Builder create(Context context) {
            Builder builder = null;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                builder = new Builder( context, THEME_HOLO_LIGHT );
            }
            else {
                builder = new Builder( context );
            }
            return builder;
        }


        private Builder(Context context) {
            super(context);
        }

        private Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
