/*
 * Turns a group update event into two operations for the same group id. The first updates the
 * group row's name and owner. The second inserts the owner into the group's users directory as a
 * registered, active admin. Both operations are appended to the caller's batch in that order.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class UpdateGroupEvent extends Event {
    private String groupId;
    private String groupName;
    private String ownerId;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> batch) {
        // getGroupId already returns a String, so String.valueOf turns a null id into the text
        // "null" and does not throw.
        ContentProviderOperation.Builder b =
                ContentProviderOperation.newUpdate(PritatixContract.Groups.buildGroupUri(String.valueOf(getGroupId())));
        b.withValue("group_name", getGroupName());
        b.withValue("group_owner_id", getOwnerId());
        batch.add(b.build());


        b = ContentProviderOperation.newInsert(
                PritatixContract.Groups.buildUsersDirUri(String.valueOf(getGroupId())));
        b.withValue("group_id", getGroupId());
        b.withValue("user_id", getOwnerId());
        b.withValue("registered", true);
        b.withValue("is_admin", true);
        b.withValue("active", true);
        batch.add(b.build());


    }
}
