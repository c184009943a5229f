/*
 * Asks the server to resend a group invitation to an email or phone, and returns its ApiResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class ResendInvitationRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {

    private final String groupId, email, phone;

    public ResendInvitationRequest(String groupId, String email, String phone) {
        super(ApiResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.email = email;
        this.phone = phone;
    }

    @Override
    public ApiResult loadDataFromNetwork() {
        // device_type is always "android". The group id goes in the path, and the email and phone
        // go as form fields.
        return getService().resendInvitation(groupId, email, phone, "android");
    }

}
