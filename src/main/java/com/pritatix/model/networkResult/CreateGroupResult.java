/*
 * API result carrying one Group alongside the base status fields.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.Group;

public class CreateGroupResult extends ApiResult {

    private Group group;

    public Group getGroup() {
        return group;
    }
}
