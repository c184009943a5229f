/*
 * Extends User with three read-only flags, registered, admin and active, which nothing here ever
 * sets.
 */
package com.pritatix.model;

public class GroupUser extends User {

    private boolean registered;
    private boolean admin;
    private boolean active;

    public boolean isRegistered() {
        return registered;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isActive() {
        return active;
    }
}
