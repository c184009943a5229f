/*
 * API result carrying a Group.List alongside the base status fields.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.Group;

public class GetGroupsResult extends ApiResult {

    private Group.List groups;

    public Group.List getGroups() {
        return groups;
    }
}
