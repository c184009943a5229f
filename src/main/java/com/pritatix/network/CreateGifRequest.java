/*
 * Asks the server to build a GIF for a group from the given photos and returns its ApiResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class CreateGifRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private final String groupId, photoIds;

    public CreateGifRequest(String groupId, String photoIds) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.photoIds = photoIds;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // photoIds is passed as one string in the "photos" form field. Its format is decided by
        // the caller.
        return getService().createGif(groupId, photoIds);
    }
}
