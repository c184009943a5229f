/*
 * Links the device's contacts to server users. performSync collects every phone number and e-mail
 * with its raw contact id, sanitizes the numbers with the device's country code and sends three
 * JSON arrays to matchContacts. For each matched user it queues an insert plus a contact-name
 * update into the app's users table. For ids not yet seen among the account's raw contacts, it
 * also queues a raw contact with a structured name. The users batch is applied first, then the
 * contacts batch. ContactSyncAdapter calls performSync on its sync thread, and requestManualSync
 * asks the system to schedule a run.
 */
package com.pritatix.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.pritatix.PritaTix;
import com.pritatix.event.CompleteSyncContactEvent;
import com.pritatix.model.User;
import com.pritatix.model.networkResult.MatchContactsResult;
import com.pritatix.network.PritaTixService;
import com.pritatix.network.RestAdapterFactory;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.ContactUtils;
import com.pritatix.utils.LogUtils;
import com.pritatix.utils.PhoneUtils;
import com.pritatix.utils.TwoWayMap;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches the device's contacts with the server's users.
 */
public class ContactSyncHelper {
    private static final String TAG = "ContactSyncHelper";
    private final Context mContext;

    public ContactSyncHelper(Context context) {
        mContext = context;
    }

    /**
     * Asks the system to run the contacts sync for the app account now; nothing happens without one.
     */
    public static void requestManualSync(Account account) {
        if (account != null) {
            Bundle extras = new Bundle();
            // A manual sync ignores the user's auto-sync setting and any backoff, and an expedited
            // one runs ahead of queued syncs.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    /**
     * Sends the device's phone numbers and e-mails to the server and stores the users it matched, under their names
     * in the contacts: in the users table and as raw contacts of the account (SOURCE_ID = user id).
     */
    public void performSync(Account account) {
        ContentResolver cr = mContext.getContentResolver();
        String countryCode = PhoneUtils.getCountryCode(mContext);
        TwoWayMap<String, String> phones = ContactUtils.getAllPhoneNumbers(mContext);
        TwoWayMap<String, String> emails = ContactUtils.getAllEmails(mContext);
        // Sanitized number or e-mail -> raw contact id
        Map<String, String> rawContactIds = new HashMap<>(emails);
        // Both lists are filled in step, so index i of each holds the same number after and before
        // sanitizing.
        List<String> phoneNos = new ArrayList<>(), rawPhoneNos = new ArrayList<>();
        for (Map.Entry<String, String> phone : phones.entrySet()) {
            String number = PhoneUtils.sanitize(phone.getKey(), countryCode);
            phoneNos.add(number);
            rawPhoneNos.add(phone.getKey());
            rawContactIds.put(number, phone.getValue());
        }
        try {
            PritaTixService service = RestAdapterFactory.provideAdapter(PritaTix.get(mContext)).create(PritaTixService.class);
            // A blocking network call; any exception from here up to the first applyBatch is
            // caught below and leaves nothing stored.
            MatchContactsResult result = service.matchContacts(new JSONArray(phoneNos).toString(),
                    new JSONArray(rawPhoneNos).toString(), new JSONArray(emails.keySet()).toString());
            if (result.isSuccess()) {
                Set<String> known = new HashSet<>();
                // Collects the SOURCE_ID of every raw contact of this account type, which holds
                // the user id for contacts made by earlier syncs.
                Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID},
                        RawContacts.ACCOUNT_TYPE + "=?", new String[]{account.type}, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        known.add(c.getString(0));
                    }
                    c.close();
                }
                // CALLER_IS_SYNCADAPTER keeps the contacts provider from marking the new rows
                // dirty.
                Uri rawContactsUri = RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                ArrayList<ContentProviderOperation> users = new ArrayList<>(), contacts = new ArrayList<>();
                for (User user : result.getUsers()) {
                    String id = String.valueOf(user.getId());
                    // The phone lookup sanitizes with the same country code as the keys, so both
                    // sides compare in one form; if the phone finds nothing, the raw e-mail is
                    // tried.
                    String rawContactId = user.getPhoneNo() != null ? rawContactIds.get(PhoneUtils.sanitize(user.getPhoneNo(), countryCode)) : null;
                    if (rawContactId == null && user.getEmail() != null) {
                        rawContactId = rawContactIds.get(user.getEmail());
                    }
                    Cursor name = rawContactId != null ? ContactUtils.getContactName(mContext, rawContactId) : null;
                    // With no raw contact found, or an empty name cursor, the server's user name
                    // is used instead.
                    String contactName = name != null && name.getCount() > 0 ? name.getString(0) : user.getName();
                    if (name != null) {
                        name.close();
                    }
                    users.add(ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI)
                            .withValue("updated", System.currentTimeMillis()).withValue("user_id", user.getId())
                            .withValue("user_name", user.getName()).withValue("user_email", user.getEmail())
                            .withValue("user_phone", user.getPhoneNo()).withValue("user_avatar_url", user.getAvatarUrl())
                            .withValue("user_updated_at", System.currentTimeMillis()).build());
                    // The insert keeps an existing row, so the contact name is written by an update
                    users.add(ContentProviderOperation.newUpdate(PritatixContract.Users.buildUserUri(id))
                            .withValue("user_contact_name", contactName).build());
                    // Set.add returns false for an id already present, so each user gets at most
                    // one raw contact, whether the id came from the query or from earlier in this
                    // loop.
                    if (known.add(id)) {
                        // This is the index of the raw contact insert within this batch, and the
                        // name row's back reference resolves RAW_CONTACT_ID to the id that insert
                        // produces. For example, the third new user gets back = 4, with its name
                        // insert at 5.
                        int back = contacts.size();
                        contacts.add(ContentProviderOperation.newInsert(rawContactsUri)
                                .withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type)
                                .withValue(RawContacts.SOURCE_ID, id).build());
                        contacts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(StructuredName.DISPLAY_NAME, contactName).build());
                    }
                }
                // The contacts batch runs only if the users batch succeeded, and a failure in
                // either batch skips setSyncedContact.
                cr.applyBatch(PritatixContract.CONTENT_AUTHORITY, users);
                cr.applyBatch(ContactsContract.AUTHORITY, contacts);
                AppUtils.setSyncedContact(mContext, true);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Error syncing contacts", e);
        }
        // Also after a failure, so that a screen waiting for the sync is not held
        PritaTix.getEventBus().post(new CompleteSyncContactEvent());
    }
}
