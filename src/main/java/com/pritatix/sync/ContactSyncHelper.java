package com.pritatix.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Matches the device's contacts with the server's users.
 */
public class ContactSyncHelper {

    /**
     * Asks the system to run the contacts sync for the app account now; nothing happens without one.
     */
    public static void requestManualSync(Account account) {
        if (account != null) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }
}
