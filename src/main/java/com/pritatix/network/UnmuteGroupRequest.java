/*
 * Unmutes one group on the server by its id and returns the server's ApiResult to the listener.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class UnmuteGroupRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private final String groupId;

    public UnmuteGroupRequest(String groupId) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        return getService().unmuteGroup(groupId);
    }
}
