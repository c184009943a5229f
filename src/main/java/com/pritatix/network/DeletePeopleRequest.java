/*
 * Removes a person from a group by user id, phone or email. It then stamps those same identifiers
 * onto the returned result.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.DeletePeopleResult;

public class DeletePeopleRequest extends RetrofitSpiceRequest<DeletePeopleResult, PritaTixService> {

    private final String groupId, userId, phone, email;

    public DeletePeopleRequest(String groupId, String userId, String phone, String email) {
        super(DeletePeopleResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.userId = userId;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public DeletePeopleResult loadDataFromNetwork() {
        // This is a DELETE, so the identifiers travel as query parameters rather than a body.
        // Retrofit leaves null query values out of the URL.
        DeletePeopleResult result = getService().deletePeople(groupId, userId, phone, email);
        // These four setters replace whatever the server returned with the values sent. A null
        // input therefore gives a null field on the result.
        result.setGroupId(groupId);
        result.setUserId(userId);
        result.setPhone(phone);
        result.setEmail(email);
        return result;
    }
}
