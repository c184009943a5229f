/*
 * Asks the server, through the RoboSpice Retrofit service, to send the SMS code again for one
 * phone number, and hands the server's ApiResult back to the request listener.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class ResendSMSRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private final String countryCode;
    private final String phoneNumber;

    public ResendSMSRequest(String countryCode, String phoneNumber) {
        super(ApiResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        return getService().resendSMS(countryCode, phoneNumber);
    }
}
