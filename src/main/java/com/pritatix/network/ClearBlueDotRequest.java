/*
 * Sends one photo id and a group id to the photo's clear_dot endpoint and returns the server's
 * ApiResult unchanged.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class ClearBlueDotRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private String photoId;

    private String groupId;

    public ClearBlueDotRequest(String photoId, String groupId) {
        super(ApiResult.class, PritaTixService.class);
        this.photoId = photoId;
        this.groupId = groupId;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // The photo id goes into the URL path and the group id into the form body.
        return getService().clearBlueDot(photoId, groupId);
    }

}
