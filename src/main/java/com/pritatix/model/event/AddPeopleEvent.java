/*
 * Adds a registered member to a group by queuing two inserts: a user row and a group-user link
 * row. Both are keyed by the user's own id and both are marked registered.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.model.GroupUser;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;
import java.util.Locale;

public class AddPeopleEvent extends Event {

    private long groupId;
    private GroupUser user;

    public long getGroupId() {
        return groupId;
    }

    public GroupUser getUser() {
        return user;
    }

    @Override
    public void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        final GroupUser user = getUser();
        // Unlike AddUnregisteredPeopleEvent, this takes the id straight from getId, writes no
        // phone number and sets user_regiser to true whatever the user object holds.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
        builder.withValue("updated", System.currentTimeMillis());
        builder.withValue("user_id", user.getId());
        builder.withValue("user_name", user.getName());
        // The email is lower-cased with the default locale; a null email is left out of the
        // insert.
        if (user.getEmail() != null) {
            builder.withValue("user_email", user.getEmail().toLowerCase(Locale.getDefault()));
        }
        builder.withValue("user_avatar_url", user.getAvatarUrl());
        builder.withValue("user_updated_at", System.currentTimeMillis());
        builder.withValue("user_regiser", true);

        operations.add(builder.build());

        // insert into link table
        builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(String.valueOf(getGroupId())));
        builder.withValue("group_id", getGroupId());
        builder.withValue("user_id", user.getId());
        builder.withValue("registered", true);
        builder.withValue("is_admin", user.isAdmin());
        builder.withValue("active", user.isActive());

        operations.add(builder.build());
    }
}
