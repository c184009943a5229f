/*
 * API result carrying the profile as a CurrentUser object.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.CurrentUser;

public class GetProfileResult extends ApiResult {

    private CurrentUser user;

    public CurrentUser getUser() {
        return user;
    }
}
