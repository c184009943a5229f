/*
 * Runs queued group syncs one at a time on the IntentService worker thread. newIntent records the
 * group as pending, and each handled intent syncs whichever group GroupUtils returns next, not
 * necessarily the one passed in.
 */
package com.pritatix.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pritatix.utils.GroupUtils;

public class SyncGroupAllPhotosService extends IntentService {
    public SyncGroupAllPhotosService() {
        super("SyncGroupAllPhotosService");
    }

    public static Intent newIntent(Context context, String groupId) {
        GroupUtils.addPendingSyncGroup(context, groupId);
        return new Intent(context, SyncGroupAllPhotosService.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries no extras, so the pending list alone decides the group, and nothing
        // runs when it is empty.
        String groupId = GroupUtils.getNextPendingSyncGroup(this);
        if (groupId != null) {
            SyncGroupAllPhotosHelper syncHelper = new SyncGroupAllPhotosHelper(this, groupId);
            syncHelper.performSync();
        }
    }
}
