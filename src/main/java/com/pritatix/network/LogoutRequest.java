/*
 * Logs the user out for a given device token and returns the server's ApiResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class LogoutRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private String deviceToken;

    public LogoutRequest(String deviceToken) {
        super(ApiResult.class, PritaTixService.class);
        this.deviceToken = deviceToken;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // This is a GET with two query values: device_type fixed to "jpush", and the stored token.
        return getService().logout("jpush", deviceToken);
    }

}
