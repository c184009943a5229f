/*
 * API result carrying a User.List alongside the base status fields.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.User;

public class MatchContactsResult extends ApiResult {
    private User.List users;

    public User.List getUsers() {
        return users;
    }
}
