package com.pritatix.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate progress dialog in the holo light theme, made only through create().
 */
public class LightProgressDialog extends ProgressDialog {

    public static AlertDialog create(Context context, String message) {
        LightProgressDialog dialog = new LightProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    private LightProgressDialog(Context context) {
        super(context, THEME_HOLO_LIGHT);
    }
}
