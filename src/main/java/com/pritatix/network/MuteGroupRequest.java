/*
 * Mutes a group until a given due date and returns the server's ApiResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class MuteGroupRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private final String groupId;
    private final long dueDate;

    public MuteGroupRequest(String groupId, long dueDate) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.dueDate = dueDate;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // The long is boxed to the Long due_date form field, so it is always sent, even when it is
        // 0.
        return getService().muteGroup(groupId, dueDate);
    }
}
