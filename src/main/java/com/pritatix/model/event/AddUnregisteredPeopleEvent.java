/*
 * Adds a group member who may not be registered, as one user row and one group-user link row. Both
 * rows are keyed by the id User.getUserId gives for this user, so DeleteUnregisteredPeopleEvent
 * can later find the link with the same call.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.model.GroupUser;
import com.pritatix.model.User;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;
import java.util.Locale;

public class AddUnregisteredPeopleEvent extends Event {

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
        final GroupUser user = getUser();
        // Computed once and shared by both inserts, so the user row and the link row carry the
        // same id.
        int userId = User.getUserId(user);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
        builder.withValue("updated", System.currentTimeMillis());
        builder.withValue("user_id", userId);
        builder.withValue("user_name", user.getName());
        if (user.getEmail() != null){
            // A null email is left out; any other email is lower-cased with the default locale.
            builder.withValue("user_email", user.getEmail().toLowerCase(Locale.getDefault()));
        }
        // Unlike AddPeopleEvent, the phone number is stored and the registered flag comes from the
        // user object instead of being forced to true.
        builder.withValue("user_phone", user.getPhoneNo());
        builder.withValue("user_avatar_url", user.getAvatarUrl());
        builder.withValue("user_updated_at", System.currentTimeMillis());
        builder.withValue("user_regiser", user.isRegistered());

        operations.add(builder.build());

        // insert into link table
        builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(String.valueOf(getGroupId())));
        builder.withValue("group_id", getGroupId());
        builder.withValue("user_id", userId);
        builder.withValue("registered", user.isRegistered());
        builder.withValue("is_admin", user.isAdmin());
        builder.withValue("active", user.isActive());

        operations.add(builder.build());
    }
}
