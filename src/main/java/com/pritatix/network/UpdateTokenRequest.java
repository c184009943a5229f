/*
 * Sends a device value and a token to the server and returns its ApiResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class UpdateTokenRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private final String token;
    private final String device;

    /**
     * The device comes first and the token second, the same order the service call uses.
     */
    public UpdateTokenRequest(String device,String token) {
        super(ApiResult.class, PritaTixService.class);
        this.token = token;
        this.device = device;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        return getService().updateToken(device,token);
    }
}
