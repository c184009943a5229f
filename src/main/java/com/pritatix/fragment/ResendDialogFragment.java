/*
 * Builds a confirm/cancel dialog from three arguments stored by newInstance: the message, plus the
 * e-mail and phone handed back on confirm. Because they live in the arguments bundle, a dialog the
 * framework rebuilds still returns the same contact details.
 */
package com.pritatix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to send the invitation again to a member who has not signed up. The host activity
 * implements ResendDialogListener and gets the member's e-mail and phone back.
 */
public class ResendDialogFragment extends DialogFragment {

    public interface ResendDialogListener {
        void doPositiveClick(String email, String phone);
        void doNegativeClick();
    }

    public static ResendDialogFragment newInstance(String title, String email, String phone) {
        ResendDialogFragment fragment = new ResendDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("email", email);
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity does not implement ResendDialogListener.
        final ResendDialogListener listener = (ResendDialogListener) getActivity();
        // Final so both click listeners can read it. The e-mail and phone are read at click time,
        // and either is null if newInstance was given null.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("title"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.doPositiveClick(args.getString("email"), args.getString("phone"));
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
