/*
 * Merges the app's provider and the device contacts into one in-memory cursor. Contacts linked to
 * a raw contact of the app's account type are skipped there, and a running _id keeps row ids
 * unique across both sections.
 */
package com.pritatix.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * People to pick for an album: first the app users known from the contact sync (user_id, account
 * type com.pritatix.account), then the other device contacts (negated contact id, no account type).
 * Names are filtered by the constraint; excluded user ids are left out.
 */
public class UserCursorLoader extends CursorLoader {

    private static final String ACCOUNT_TYPE = "com.pritatix.account";
    private static final String[] COLUMNS = { "_id", "contact_id", "display_name", "user_id", "account_type" };

    private final ArrayList<String> excluded;
    private final String constraint;

    public UserCursorLoader(Context context, ArrayList<String> excluded, String constraint) {
        super(context);
        this.excluded = excluded;
        this.constraint = constraint;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver cr = getContext().getContentResolver();
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // Both name queries use this pattern, so the constraint matches anywhere in the name. An
        // empty constraint matches every name, and a null one becomes the text "null".
        String[] like = { "%" + constraint + "%" };
        // Shared by both loops, so _id keeps increasing across the two sections. For example,
        // three users then two contacts get ids 1 to 5.
        long rowId = 0;

        Cursor users = cr.query(PritatixContract.Users.CONTENT_URI, new String[] { "user_id", "user_contact_name" },
                "user_regiser=1 AND user_contact_name LIKE ?", like, "user_contact_name COLLATE NOCASE");
        if (users != null) {
            while (users.moveToNext()) {
                // excluded holds user ids as strings, so each id is compared in text form. A null
                // excluded list throws here once a row is read.
                if (!excluded.contains(users.getString(0))) {
                    result.addRow(new Object[] { ++rowId, null, users.getString(1), users.getLong(0), ACCOUNT_TYPE });
                }
            }
            users.close();
        }

        // Contacts that already have an app user's raw contact are listed above.
        Set<Long> appContacts = new HashSet<>();
        Cursor raw = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] { ACCOUNT_TYPE }, null);
        if (raw != null) {
            while (raw.moveToNext()) {
                appContacts.add(raw.getLong(0));
            }
            raw.close();
        }

        Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", like, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
        if (contacts != null) {
            while (contacts.moveToNext()) {
                long contactId = contacts.getLong(0);
                if (!appContacts.contains(contactId)) {
                    // For example, contact 42 is stored with contact_id 42, user_id -42 and a null
                    // account type.
                    result.addRow(new Object[] { ++rowId, contactId, contacts.getString(1), -contactId, null });
                }
            }
            contacts.close();
        }
        return result;
    }
}
