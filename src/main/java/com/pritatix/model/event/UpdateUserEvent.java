/*
 * Turns a user update event into two batch updates keyed by the user's id. The user's row gets the
 * new name and avatar URL. Every row under the user's groups directory gets user_id set to that
 * same id.
 */
package com.pritatix.model.event;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pritatix.model.User;
import com.pritatix.provider.PritatixContract;

import java.util.ArrayList;

public class UpdateUserEvent extends Event {
    private User user;

    public User getUser() {
        return user;
    }

    @Override
    protected void addToDBUpdateBatch(Context context, ArrayList<ContentProviderOperation> batch) {
        // update this user in Users DB
        User user = getUser();
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(
                PritatixContract.Users.buildUserUri(String.valueOf(user.getId())));
        b.withValue("user_name", user.getName());
        b.withValue("user_avatar_url", user.getAvatarUrl());
        batch.add(b.build());
        // update this user's rows in GroupsUsers for all groups, where user is member
        b = ContentProviderOperation.newUpdate(
                PritatixContract.Users.buildGroupsDirUri(String.valueOf(user.getId())));
        // The value written is the id from the URI, as a string, so the rows' user id is not
        // changed.
        b.withValue("user_id", String.valueOf(user.getId()));
        batch.add(b.build());
    }
}
