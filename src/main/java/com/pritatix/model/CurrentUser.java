/*
 * Read-only holder of a user's id, name and avatar URL. Nothing in the class assigns them.
 */
package com.pritatix.model;

public class CurrentUser {

    private long id;
    private String name;
    private String avatarUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
