/*
 * Fetches the event log, either in full or since a given time, and returns it as parsed by the
 * custom EventLogResult deserializer.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.EventLogResult;

public class EventLogRequest extends RetrofitSpiceRequest<EventLogResult, PritaTixService> {

    private final long timestamp;
    private boolean initialize;

    public EventLogRequest(long timestamp, boolean initialize) {
        super(EventLogResult.class, PritaTixService.class);
        this.timestamp = timestamp;
        this.initialize = initialize;
    }

    @Override
    public EventLogResult loadDataFromNetwork() {
        // A timestamp of 0 or less becomes null, so no last_update parameter is sent. A timestamp
        // of 1500 sends last_update=1500. initialize is always sent.
        return getService().eventLog(timestamp > 0 ? timestamp : null, initialize);
    }

}
