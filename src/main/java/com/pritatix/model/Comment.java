/*
 * Read-only holder of one comment's id, author user id, message text, creation time and uuid.
 * Nothing in the class assigns the fields.
 */
package com.pritatix.model;

public class Comment {

    private String id;
    private long userId;
    private String message;
    private long createdAt;
    private String uuid;

    public String getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getUuid() {
        return uuid;
    }
}
