/*
 * Hands each system sync request to a new EventSyncHelper for the given account.
 */
package com.pritatix.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.io.IOException;

/**
 * Runs the event sync of the app account when the system asks for it.
 */
public class EventSyncAdapter extends AbstractThreadedSyncAdapter {

    public EventSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Only IOException is caught; any other exception escapes onPerformSync.
        try {
            new EventSyncHelper(getContext()).performSync(account);
        } catch (IOException e) {
            // Counting the error in syncResult rather than rethrowing it lets the sync manager
            // treat the run as a soft error and retry later with backoff.
            syncResult.stats.numIoExceptions++;
        }
    }
}
