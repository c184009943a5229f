/*
 * Shows a one-field text editor prefilled with the value argument. On OK it hands the trimmed text
 * to the host activity along with the field argument, passed back unchanged. Title, value and
 * field all travel in the arguments bundle set by newInstance.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.pritatix.R;

/**
 * Edits one text value. The host activity implements EditDialogFragmentListener and gets the
 * field name back with the new value.
 */
public class EditDialogFragment extends DialogFragment {

    public interface EditDialogFragmentListener {
        void updateData(String field, String value);
    }

    public static EditDialogFragment newInstance(String title, String value, String field) {
        EditDialogFragment fragment = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putString("field", field);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_value);
        // Prefills only when there is no saved state, so a dialog rebuilt after a configuration
        // change does not reset the field to the original value.
        if (savedInstanceState == null) {
            editText.setText(getArguments().getString("value"));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = editText.getText().toString().trim();
                        // Blank or whitespace-only input is dropped: the dialog still closes and
                        // updateData is not called.
                        if (!value.isEmpty()) {
                            ((EditDialogFragmentListener) getActivity()).updateData(getArguments().getString("field"), value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
