/*
 * Shows a title-less list with a single unmute item and reports the tapped position to the host
 * activity.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatix.R;

/**
 * Offers to unmute a muted album: option 0 = unmute. The host activity implements
 * UnmuteDialogFragmentListener.
 */
public class UnmuteDialogFragment extends DialogFragment {

    public interface UnmuteDialogFragmentListener {
        void onUnmuteOptionSelect(DialogFragment dialog, int unmuteOption);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[] { getString(R.string.unmute) }, new DialogInterface.OnClickListener() {
                    // With one item, which is always 0. The cast throws ClassCastException if the
                    // host activity does not implement UnmuteDialogFragmentListener.
                    public void onClick(DialogInterface dialog, int which) {
                        ((UnmuteDialogFragmentListener) getActivity()).onUnmuteOptionSelect(UnmuteDialogFragment.this, which);
                    }
                })
                .create();
    }
}
