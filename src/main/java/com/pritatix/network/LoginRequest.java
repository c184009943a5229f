/*
 * Logs in with either a country code and phone number or an email and password, and returns the
 * server's LoginResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.LoginResult;

public class LoginRequest extends RetrofitSpiceRequest<LoginResult, PritaTixService> {

    private final String countryCode, phoneNumber;
    /**
     * These are not final because byEmail fills them in after the constructor runs. Through the
     * phone constructor they stay null.
     */
    private String email, password;

    public LoginRequest(String countryCode, String phoneNumber) {
        super(LoginResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Passes null for both phone fields, so an email login sends only email and password values.
     */
    public static LoginRequest byEmail(String email, String password) {
        LoginRequest request = new LoginRequest(null, null);
        request.email = email;
        request.password = password;
        return request;
    }

    @Override
    public LoginResult loadDataFromNetwork() {
        // All four values go to /users/login in one call. Whichever pair was not set is null.
        return getService().login(countryCode, phoneNumber, email, password);
    }
}
