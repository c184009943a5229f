package com.pritatix.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritatix.PritaTix;

public class TriggerEventSyncReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        final PritaTix application = (PritaTix) context.getApplicationContext();
        Account account = application.getAccount();
        if (account != null) {
            Bundle bundle = new Bundle();
            // Marked manual so the sync manager treats it as user-requested, ignoring the
            // automatic-sync setting and backoff for the "com.pritatix" authority.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, "com.pritatix", bundle);
        }
    }
}
