/*
 * Resets an account's password by sending the country code, phone number, new password and
 * confirmation code to the server in one call. The ApiResult returned is passed unchanged to the
 * request listener.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class ResetPasswordRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private final String countryCode;
    private final String phoneNo;
    private final String password;
    private final String confirmationCode;

    public ResetPasswordRequest(String countryCode, String phoneNo,
                                String password, String confirmationCode) {
        super(ApiResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNo = phoneNo;
        this.password = password;
        this.confirmationCode = confirmationCode;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // The arguments must keep the service method's order: country code, phone, password, then
        // code.
        return getService().resetPassword(countryCode, phoneNo, password, confirmationCode);
    }
}
