package com.pritatix.model.networkResult;

/**
 * Response to adding a person to a group. A null user id means the invitee is not registered.
 */
public class AddPeopleResult extends ApiResult {

    private String groupId;
    private String userId;
    private String phone;
    private String email;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
