/*
 * Fetches one group's details by id and returns the server's GroupInfoResult unchanged.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.GroupInfoResult;

public class GroupInfoRequest extends RetrofitSpiceRequest<GroupInfoResult, PritaTixService> {

    private final String groupId;

    public GroupInfoRequest(String groupId) {
        super(GroupInfoResult.class, PritaTixService.class);
        this.groupId = groupId;
    }

    @Override
    public GroupInfoResult loadDataFromNetwork() {
        // The group id is substituted into the /groups/{group_id} path.
        return getService().groupInfo(groupId);
    }

}
