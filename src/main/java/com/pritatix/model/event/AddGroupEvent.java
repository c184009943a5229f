/*
 * Stores a newly added group together with its members, then may start a full photo sync for it.
 * The batch inserts the group row first, then adds, for each member, a user row, a group-user link
 * row and, for admins, an owner update. Later operations overwrite earlier ones in list order.
 * afterProcess starts SyncGroupAllPhotosService only when the app reports it is synced.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.model.Group;
import com.pritatix.model.GroupUser;
import com.pritatix.model.User;
import com.pritatix.provider.PritatixContract;
import com.pritatix.sync.SyncGroupAllPhotosService;
import com.pritatix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class AddGroupEvent extends Event {

    private Group group;

    public Group getGroup() {
        return group;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        final Group group = getGroup();
        // A new group starts with an event count of 0. group_updated_at is the local time in
        // milliseconds, while the creation time comes from the group object.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PritatixContract.Groups.CONTENT_URI);
        builder.withValue("updated", System.currentTimeMillis());
        builder.withValue("group_id", group.getId());
        builder.withValue("group_name", group.getName());
        builder.withValue("group_event_count", 0);
        builder.withValue("group_type", group.getType());
        builder.withValue("group_owner_id", group.getOwnerId());
        builder.withValue("group_updated_at", System.currentTimeMillis());
        builder.withValue("group_created_at", group.getCreatedAt());

        operations.add(builder.build());

        // A group with a null user list gets only its own row.
        if (group.getUsers() != null) {
            for (GroupUser user : group.getUsers()) {
                builder = ContentProviderOperation.newInsert(PritatixContract.Users.CONTENT_URI);
                builder.withValue("updated", System.currentTimeMillis());
                // The same id goes into both the user row and the link row, so the two stay
                // joined.
                int userId = User.getUserId(user);
                builder.withValue("user_id", userId);
                builder.withValue("user_name", user.getName());
                if (user.getEmail() != null) {
                    // Emails are lower-cased with the default locale; a null email leaves the
                    // column out of the insert.
                    builder.withValue("user_email", user.getEmail().toLowerCase(Locale.getDefault()));
                }
                builder.withValue("user_phone", user.getPhoneNo());
                builder.withValue("user_regiser", user.isRegistered());
                builder.withValue("user_avatar_url", user.getAvatarUrl());
                builder.withValue("user_updated_at", System.currentTimeMillis());

                operations.add(builder.build());

                // insert into link table
                builder = ContentProviderOperation.newInsert(PritatixContract.Groups.buildUsersDirUri(String.valueOf(group.getId())));
                builder.withValue("group_id", group.getId());
                builder.withValue("user_id", userId);
                builder.withValue("registered", user.isRegistered());
                builder.withValue("is_admin", user.isAdmin());
                builder.withValue("active", user.isActive());

                operations.add(builder.build());

                // Each admin queues an owner update after the group insert. With several admins,
                // the last one in the list becomes group_owner_id, overriding the owner id written
                // above.
                if (user.isAdmin()) {
                    // update owner id
                    builder = ContentProviderOperation.newUpdate(PritatixContract.Groups.buildGroupUri(String.valueOf(group.getId())));
                    builder.withValue("group_owner_id", userId);
                    operations.add(builder.build());
                }
            }
        }
    }

    @Override
    protected void afterProcess(Context context) {
        super.afterProcess(context);
        // process calls this right after queuing the operations, so the service may start before
        // the batch is applied.
        if (AppUtils.isSynced(context)) {
            context.startService(SyncGroupAllPhotosService.newIntent(context, String.valueOf(getGroup().getId())));
        }
    }
}
