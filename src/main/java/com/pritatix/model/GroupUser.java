package com.pritatix.model;

public class GroupUser extends User {

    private String email;
    private String phoneNo;
    private boolean registered;
    private boolean admin;
    private boolean active;

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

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
