/*
 * Sends a group id and a new group name to the server in one call and returns the ApiResult. Both
 * values are fixed once the request is built.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class UpdateGroupInfoRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private final String groupId;
    private final String groupName;

    public UpdateGroupInfoRequest(String groupId,String groupName) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.groupName = groupName;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        return getService().updateGroupInfo(groupId, groupName);
    }
}
