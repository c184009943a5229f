package com.pritatix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the EventSyncAdapter to the System. The adapter implements the synchronization logic. The
 * adapter is shared as a singleton.
 */
public class EventSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static EventSyncAdapter sSyncAdapter = null;

    public EventSyncService() {
        super();
    }

    @Override
    public void onCreate() {
        // All service instances share one adapter. The lock stops concurrent onCreate calls from
        // building two.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new EventSyncAdapter(getApplicationContext(), false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
