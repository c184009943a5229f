/*
 * Reports a view or a click on a notification shown in the app, sending a name, a numeric id and
 * an action to the server.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class TrackAppNotificationRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private String name;
    private int id;
    private String action;

    /**
     * Without an id, the field keeps its default of 0, and 0 is what gets sent.
     */
    public TrackAppNotificationRequest(String name, String action) {
        super(ApiResult.class, PritaTixService.class);
        this.name = name;
        this.action = action;
    }

    public TrackAppNotificationRequest(String name, int id, String action) {
        super(ApiResult.class, PritaTixService.class);
        this.name = name;
        this.id = id;
        this.action = action;
    }

    /**
     * TRACK_APP_NOTIFICATION is a value for name; the ACTION_ constants are values for action.
     */
    public static final String TRACK_APP_NOTIFICATION = "track_app_notification";

    public static final String ACTION_VIEW = "view";
    public static final String ACTION_CLICK = "click";

    @Override
    public ApiResult loadDataFromNetwork() throws Exception {
        return getService().trackAppNotification(name, id, action);
    }
}
