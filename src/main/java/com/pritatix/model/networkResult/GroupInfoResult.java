/*
 * API result carrying one Group, the same shape as CreateGroupResult.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.Group;

public class GroupInfoResult extends ApiResult {

    private Group group;

    public Group getGroup() {
        return group;
    }
}
