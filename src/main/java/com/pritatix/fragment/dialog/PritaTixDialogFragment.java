/*
 * Builds a one-button message dialog from two arguments: a result type that picks the message
 * string, and an optional album name formatted into it.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatix.R;

/**
 * Tells the outcome of joining an album by its code: 0 joined, 1 already a member, 2 the request
 * failed, 3 the code has expired.
 */
public class PritaTixDialogFragment extends DialogFragment {

    public static PritaTixDialogFragment newInstance(int type, String groupName) {
        PritaTixDialogFragment fragment = new PritaTixDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("group_name", groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = getArguments().getString("group_name");
        // Without a name, the pritatix_dialog_this_album string is used instead, so the formatted
        // messages never show null.
        if (name == null) {
            name = getString(R.string.pritatix_dialog_this_album);
        }
        String message;
        switch (getArguments().getInt("type")) {
            case 0:
                message = getString(R.string.pritatix_dialog_joined, name);
                break;
            case 1:
                message = getString(R.string.pritatix_dialog_already_member, name);
                break;
            // The expired message takes no name argument.
            case 3:
                message = getString(R.string.pritatix_dialog_code_expired);
                break;
            // Type 2 and any unlisted value fall here and show the failure message.
            default:
                message = getString(R.string.pritatix_dialog_join_failed);
                break;
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
