/*
 * Fetches the signed-in user's profile with a parameterless GET to /users.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.GetProfileResult;

public class GetProfileRequest extends RetrofitSpiceRequest<GetProfileResult, PritaTixService> {

    public GetProfileRequest() {
        super(GetProfileResult.class, PritaTixService.class);
    }

    @Override
    public GetProfileResult loadDataFromNetwork() {
        // No arguments are sent.
        return getService().getProfile();
    }
}
