package com.pritatix.model;

import com.pritatix.utils.UserUtils;

import java.util.ArrayList;

public class User {

    private long id;
    private String name;
    private String avatarUrl;
    private String email;
    private String phoneNo;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    /**
     * The server id of a registered user; an unregistered one gets the local id from its email or
     * phone number.
     */
    public static int getUserId(GroupUser user) {
        return user.isRegistered() ? (int) user.getId() : UserUtils.genId(user.getEmail(), user.getPhoneNo());
    }

    public static class List extends ArrayList<User> {
    }
}
