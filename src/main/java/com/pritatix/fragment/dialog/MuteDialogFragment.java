/*
 * Lists the mute_options array and reports the tapped position to the host activity, which maps it
 * to a duration.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatix.R;

/**
 * Mute options: 0 = 8 hours, 1 = 1 day, 2 = 1 week. The host activity implements
 * MuteDialogFragmentListener.
 */
public class MuteDialogFragment extends DialogFragment {

    public interface MuteDialogFragmentListener {
        void onMuteOptionSelect(DialogFragment dialog, int muteOption);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mute_dialog_title)
                .setItems(R.array.mute_options, new DialogInterface.OnClickListener() {
                    // which is the list index, not a duration. The cast throws ClassCastException
                    // if the host activity does not implement MuteDialogFragmentListener.
                    public void onClick(DialogInterface dialog, int which) {
                        ((MuteDialogFragmentListener) getActivity()).onMuteOptionSelect(MuteDialogFragment.this, which);
                    }
                })
                .create();
    }
}
