/*
 * Handles a member leaving a group. The link row is kept but marked inactive. When the member is
 * the current user, the group's photos and the group row are deleted too. afterProcess then clears
 * the selected group and turns sharing off if that group was selected, and resets its last sync
 * time.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.AppUtils;
import com.pritatix.utils.GroupUtils;

import java.util.ArrayList;

public class DeletePeopleEvent extends Event {

    private long userId;
    private String groupId;

    public long getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        // Marks the member inactive in the group's link rows instead of deleting them, so the
        // membership row remains.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(PritatixContract.Groups.buildUsersDirUri(getGroupId()));
        builder.withSelection("user_id=?", new String[]{String.valueOf(getUserId())});
        builder.withValue("active", false);
        operations.add(builder.build());

        if (getUserId() == AppUtils.getUserId(context)) {
            // remove photos from this group
            builder = ContentProviderOperation.newDelete(PritatixContract.Photos.CONTENT_URI);
            // Photos are matched by group_id, so every stored photo of the group is deleted,
            // followed by the group row below.
            builder.withSelection("group_id=?", new String[]{getGroupId()});
            operations.add(builder.build());

            // remove group from databse
            builder = ContentProviderOperation.newDelete(PritatixContract.Groups.buildGroupUri(getGroupId()));
            operations.add(builder.build());
        }
    }

    @Override
    public void afterProcess(Context context) {
        super.afterProcess(context);

        // Runs only when the current user was removed from the selected group.
        if (getUserId() == AppUtils.getUserId(context) && getGroupId().equals(GroupUtils.getSelectedGroup(context))){
            GroupUtils.setSelectedGroup(context, null);
            AppUtils.setEnableSharing(context, false);
        }

        // This check is separate from the one above: the sync time is reset for any group the
        // current user leaves, whether or not it was selected.
        if (getUserId() == AppUtils.getUserId(context)) {
            // reset last sync time
            GroupUtils.resetLastGroupSyncTime(context, String.valueOf(getGroupId()));
        }
    }
}
