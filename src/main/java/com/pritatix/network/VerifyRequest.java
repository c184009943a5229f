/*
 * Checks a confirmation code for a phone number with the server and returns a VerifyResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.VerifyResult;

public class VerifyRequest extends RetrofitSpiceRequest<VerifyResult, PritaTixService> {
    private final String countryCode;
    private final String phoneNo;
    private final String confirmationCode;

    public VerifyRequest(String countryCode, String phoneNo, String confirmationCode) {
        super(VerifyResult.class, PritaTixService.class);
        this.countryCode = countryCode;
        this.phoneNo = phoneNo;
        this.confirmationCode = confirmationCode;
    }

    @Override
    public VerifyResult loadDataFromNetwork() {
        VerifyResult result = getService().verify(countryCode, phoneNo, confirmationCode);
        // The country code and phone number that were sent are copied onto the result, so the
        // listener knows which number was verified without keeping its own copy.
        result.setCountryCode(countryCode);
        result.setPhoneNumber(phoneNo);
        return result;
    }
}
