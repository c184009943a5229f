package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class LoginRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private final String countryCode, phoneNumber;

    public LoginRequest(String countryCode, String phoneNumber) {
        super(ApiResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // Sends the country code and the number as separate form fields. Retrofit leaves null
        // values out of the form.
        return getService().login(countryCode, phoneNumber);
    }
}
