/*
 * Holds one group: id, name, type, owner, creation time, members and mute state. Only the mute
 * time and the notification flag have setters.
 */
package com.pritatix.model;

import java.util.ArrayList;

public class Group {

    private long id;
    private String name;
    private String type;
    private long ownerId;
    private long createdAt;
    private ArrayList<GroupUser> users;
    /**
     * Epoch seconds until which the group is muted.
     */
    private long dueDate;
    private boolean notification;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this group's members.
     */
    public ArrayList<GroupUser> getUsers() {
        return users;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    /**
     * A named ArrayList<Group> type that adds no members.
     */
    public static class List extends ArrayList<Group> {
    }
}
