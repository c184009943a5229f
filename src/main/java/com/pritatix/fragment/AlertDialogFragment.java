/*
 * Shows a confirm/cancel dialog and forwards the pressed button to the host activity. The message
 * travels in the fragment's arguments bundle, so a dialog the framework rebuilds shows the same
 * text.
 */
package com.pritatix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no confirmation. The host activity implements AlertDialogListener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogListener {
        void doPositiveClick();
        void doNegativeClick();
    }

    public static AlertDialogFragment newInstance(String title) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        // Stored under "title" but shown in onCreateDialog as the dialog message, not as a title.
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException when the host activity does not implement AlertDialogListener.
        // The cast runs each time the dialog is built, so a recreated activity is the one called
        // back.
        final AlertDialogListener listener = (AlertDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("title"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.doPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.doNegativeClick();
                    }
                })
                .create();
    }
}
