/*
 * Shows the country_code_entries string array as a pick list. It reports the numeric calling code
 * of the chosen entry, together with this fragment, to the host activity.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pritatix.R;

/**
 * A list of country calling codes. The host activity implements CountryCodeDialogListener.
 */
public class CountryCodeDialogFragment extends DialogFragment {

    public interface CountryCodeDialogListener {
        void onCountryCodeSelected(DialogFragment dialog, int countryCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each entry reads "+<code> <country>".
        final String[] entries = getResources().getStringArray(R.array.country_code_entries);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.country_code_dialog_title)
                .setItems(entries, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String entry = entries[which];
                        // Takes the text between the leading character and the first space, so
                        // "+44 United Kingdom" gives 44. An entry without a space, or with
                        // non-digits there, throws.
                        int code = Integer.parseInt(entry.substring(1, entry.indexOf(' ')));
                        ((CountryCodeDialogListener) getActivity()).onCountryCodeSelected(CountryCodeDialogFragment.this, code);
                    }
                })
                .create();
    }
}
