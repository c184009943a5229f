/*
 * Creates a group on the server from a name, user list, unregistered contacts, a uuid and a type,
 * and returns the server's CreateGroupResult unchanged.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.CreateGroupResult;

public class CreateGroupRequest extends RetrofitSpiceRequest<CreateGroupResult, PritaTixService> {

    private final String name, users, phones, emails, rawPhones, uuid, type;

    public CreateGroupRequest(String name, String users, String phones, String emails, String rawPhones, String uuid, String type) {
        super(CreateGroupResult.class, PritaTixService.class);
        setRetryPolicy(null); // no retries for this request
        this.name = name;
        this.users = users;
        this.phones = phones;
        this.emails = emails;
        this.rawPhones = rawPhones;
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public CreateGroupResult loadDataFromNetwork() {
        // The fields map as follows: phones to unregistered_users_phone_nos, emails to
        // unregistered_users_emails, and rawPhones to raw_unregistered_users_phone_nos. Each is a
        // single form string.
        return getService().createGroup(name, users, phones, emails, rawPhones, uuid, type);
    }

}
