/*
 * Posts an email or a country code and phone number to the password reset endpoint. It returns the
 * reply with those three inputs copied onto it.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ForgotPasswordResult;

public class ForgotPasswordRequest extends RetrofitSpiceRequest<ForgotPasswordResult, PritaTixService> {

    private final String email;
    private final String countryCode;
    private final String phoneNo;

    public ForgotPasswordRequest(String email, String countryCode, String phoneNo) {
        super(ForgotPasswordResult.class, PritaTixService.class);
        this.email = email;
        this.countryCode = countryCode;
        this.phoneNo = phoneNo;
    }

    @Override
    public ForgotPasswordResult loadDataFromNetwork() {
        // This goes to /users/reset_password through forgotPassword. It is a different call from
        // the service's resetPassword, which changes the password.
        ForgotPasswordResult result = getService().forgotPassword(email, countryCode, phoneNo);
        // These setters overwrite the server's fields with the values sent, including nulls.
        result.setEmail(email);
        result.setCountryCode(countryCode);
        result.setPhoneNo(phoneNo);
        return result;
    }
}
