/*
 * On any broadcast, requests a contacts sync with empty extras for the application's account, and
 * does nothing when there is no account; the cast needs the application context to be a PritaTix.
 */
package com.pritatix.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.pritatix.PritaTix;

public class TriggerContactSyncReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        final PritaTix application = (PritaTix) context.getApplicationContext();
        Account account = application.getAccount();
        if (account != null) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
        }
    }
}
