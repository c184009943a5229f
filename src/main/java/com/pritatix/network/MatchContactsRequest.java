/*
 * Sends contact phone numbers, raw phone numbers and emails to /users/match and returns the
 * server's MatchContactsResult.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.MatchContactsResult;

public class MatchContactsRequest extends RetrofitSpiceRequest<MatchContactsResult, PritaTixService> {

    private final String phoneNos, emails, rawPhoneNos;

    /**
     * Arguments are taken in the order phones, raw phones, emails, the same order matchContacts
     * takes. This differs from the order of the field declaration.
     */
    public MatchContactsRequest(String phoneNos, String rawPhoneNos, String emails) {
        super(MatchContactsResult.class, PritaTixService.class);
        this.phoneNos = phoneNos;
        this.emails = emails;
        this.rawPhoneNos = rawPhoneNos;
    }

    @Override
    public MatchContactsResult loadDataFromNetwork() {
        return getService().matchContacts(phoneNos, rawPhoneNos, emails);
    }

}
