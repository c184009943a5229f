/*
 * Starts sign-up for a phone number by sending its country code and number to the server, and
 * returns the server's ApiResult to the request listener.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class SignUpRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private final String countryCode;
    private final String phoneNo;

    public SignUpRequest(String countryCode, String phoneNo) {
        super(ApiResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNo = phoneNo;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        return getService().signUp(countryCode, phoneNo);
    }
}
