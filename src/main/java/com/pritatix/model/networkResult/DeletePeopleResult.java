package com.pritatix.model.networkResult;

/**
 * Response to removing a person from a group, filled in with what the request sent.
 */
public class DeletePeopleResult extends ApiResult {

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

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
