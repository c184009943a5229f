/*
 * Calls the clear_dots endpoint for one group and returns the server's ApiResult as is.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class ClearGroupBlueDotsRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private String groupId;

    public ClearGroupBlueDotsRequest(String groupId) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // The group id is the only data sent. It goes in the URL path, and the POST has no body
        // fields.
        return getService().clearGroupBlueDots(groupId);
    }

}
