/*
 * Reads one contact's phone numbers and e-mail addresses from the contacts provider and shows them
 * in one list, phones first. It reports the tapped entry, or a cancel, to a listener looked up at
 * each callback. Both the Cancel button and onCancel (back key or touch outside) report
 * onCancelled with the contact id from the arguments.
 */
package com.pritatix.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;

import com.pritatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone numbers and e-mail addresses of one device contact so that one can be picked
 * for the invitation.
 */
public class SelectPhoneAndEmailDialogFragment extends DialogFragment {

    public interface SelectPhoneAndEmailDialogFragmentListener {
        void onPhoneSelected(DialogFragment dialog, String contactId, String phone);
        void onEmailSelected(DialogFragment dialog, String contactId, String email);
        void onCancelled(DialogFragment dialog, String contactId);
    }

    /**
     * Not kept in the arguments, so after the fragment is recreated it is null and callbacks go to
     * the parent fragment.
     */
    private SelectPhoneAndEmailDialogFragmentListener listener;

    public static SelectPhoneAndEmailDialogFragment newInstance(String contactId) {
        SelectPhoneAndEmailDialogFragment fragment = new SelectPhoneAndEmailDialogFragment();
        Bundle args = new Bundle();
        args.putString("contact_id", contactId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SelectPhoneAndEmailDialogFragmentListener listener) {
        this.listener = listener;
    }

    private SelectPhoneAndEmailDialogFragmentListener getListener() {
        // Throws ClassCastException if the parent fragment does not implement the listener. With
        // neither a listener nor a parent fragment, the callback throws NullPointerException.
        return listener != null ? listener : (SelectPhoneAndEmailDialogFragmentListener) getParentFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String contactId = getArguments().getString("contact_id");
        final List<String> phones = query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        // Phones are copied first, so an index below phones.size() marks a phone. For example, two
        // phones and one e-mail give indices 0 and 1 for phones and 2 for the e-mail.
        final List<String> values = new ArrayList<>(phones);
        values.addAll(query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_phone_or_email)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCancelled(SelectPhoneAndEmailDialogFragment.this, contactId);
                    }
                });
        // With no entries, the dialog shows a message and only the Cancel button.
        if (values.isEmpty()) {
            builder.setMessage(R.string.no_phone_or_email);
        } else {
            builder.setItems(values.toArray(new String[values.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which < phones.size()) {
                        getListener().onPhoneSelected(SelectPhoneAndEmailDialogFragment.this, contactId, values.get(which));
                    } else {
                        getListener().onEmailSelected(SelectPhoneAndEmailDialogFragment.this, contactId, values.get(which));
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getListener().onCancelled(this, getArguments().getString("contact_id"));
    }

    private List<String> query(Uri uri, String column, String contactColumn, String contactId) {
        List<String> result = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        // Selects the one requested column for rows whose contact-id column equals contactId,
        // passed as a bound argument.
        Cursor c = cr.query(uri, new String[] { column }, contactColumn + "=?", new String[] { contactId }, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Skips null values and exact duplicates, so a number stored twice appears once.
                // Differently formatted copies of one number are both kept.
                if (c.getString(0) != null && !result.contains(c.getString(0))) {
                    result.add(c.getString(0));
                }
            }
            c.close();
        }
        return result;
    }
}
