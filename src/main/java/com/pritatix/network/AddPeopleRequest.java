/*
 * Calls the server to add one person to a group and returns the server's reply, with some fields
 * overwritten from the values sent. The person can be given by user id, phone or email, and the
 * request can run in short-code mode.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.AddPeopleResult;

public class AddPeopleRequest extends RetrofitSpiceRequest<AddPeopleResult, PritaTixService> {
    private final String groupId;
    private final String userId;
    private final String phone;
    private final String rawPhone;
    private final String email;
    private final String receipt;
    private final boolean isShortCode;

    /**
     * Builds a request with short-code mode off.
     */
    public AddPeopleRequest(String groupId, String userId, String phone, String rawPhone, String email, String receipt) {
        this(groupId, userId, phone, rawPhone, email, receipt, false);
    }

    public AddPeopleRequest(String groupId, String userId, String phone, String rawPhone, String email, String receipt, boolean isShortCode) {
        super(AddPeopleResult.class, PritaTixService.class);
        this.groupId = groupId;
        this.userId = userId;
        this.phone = phone;
        this.rawPhone = rawPhone;
        this.email = email;
        this.receipt = receipt;
        this.isShortCode = isShortCode;
    }

    @Override
    public AddPeopleResult loadDataFromNetwork() {
        // Runs on a RoboSpice worker thread. The call sends "android" as device_type and the flag
        // as short_code_join, 1 when true and 0 when false.
        AddPeopleResult result = getService().addPeople(groupId, userId, phone, rawPhone, email, receipt, "android", isShortCode ? 1 : 0);
        // In short-code mode the result keeps whatever group id the server sent. Otherwise it is
        // replaced with the id this request was built with.
        if (!isShortCode) {
            result.setGroupId(groupId);
        }
        result.setUserId(userId);
        // The phone is sent as given, but spaces are removed from the copy placed on the result,
        // so "+1 555 0100" becomes "+15550100". A null phone leaves the result's phone as the
        // server set it.
        if (phone != null) {
            result.setPhone(phone.replace(" ", ""));
        }
        result.setEmail(email);
        return result;
    }
}
