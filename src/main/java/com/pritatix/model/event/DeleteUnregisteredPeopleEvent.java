/*
 * Removes a member's link to a group by deleting the matching group-user row; the user row itself
 * is left in place.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.model.GroupUser;
import com.pritatix.model.User;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class DeleteUnregisteredPeopleEvent extends Event {

    private long groupId;
    private GroupUser user;

    public long getGroupId() {
        return groupId;
    }

    public GroupUser getUser() {
        return user;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(PritatixContract.Groups.buildUsersDirUri(String.valueOf(getGroupId())));
        final GroupUser user = getUser();
        // Uses the same User.getUserId call as AddUnregisteredPeopleEvent, so the selection
        // matches the id that insert stored.
        int userId = User.getUserId(user);
        builder.withSelection("user_id=?", new String[]{String.valueOf(userId)});

        operations.add(builder.build());
    }
}
