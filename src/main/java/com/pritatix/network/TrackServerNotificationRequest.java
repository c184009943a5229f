/*
 * Sends one numeric nsid to the server's notification-tracking call and returns its ApiResult; the
 * id is passed as given, with no checks.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class TrackServerNotificationRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private int nsid;

    public TrackServerNotificationRequest(int nsid) {
        super(ApiResult.class, PritaTixService.class);
        this.nsid = nsid;
    }

    @Override
    public ApiResult loadDataFromNetwork() throws Exception {
        return getService().trackServerNotification(nsid);
    }
}
