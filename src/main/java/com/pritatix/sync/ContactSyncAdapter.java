package com.pritatix.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Runs the contact sync of the app account when the system asks for it.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    public ContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        new ContactSyncHelper(getContext()).performSync(account);
    }
}
