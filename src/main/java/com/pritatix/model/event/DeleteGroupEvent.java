/*
 * Deletes a group's row by its id, then resets that group's last sync time once the delete is
 * queued.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.GroupUtils;

import java.util.ArrayList;

public class DeleteGroupEvent extends Event {

    private int groupId;

    public int getGroupId() {
        return groupId;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        // Only the group row is deleted here; unlike DeletePeopleEvent, no delete of the group's
        // photos by group_id is queued.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(PritatixContract.Groups.buildGroupUri(String.valueOf(getGroupId())));
        operations.add(builder.build());
    }

    @Override
    protected void afterProcess(Context context) {
        // Runs right after the delete is queued, before the caller applies the batch.
        super.afterProcess(context);
        // reset time
        GroupUtils.resetLastGroupSyncTime(context, String.valueOf(getGroupId()));
    }
}
