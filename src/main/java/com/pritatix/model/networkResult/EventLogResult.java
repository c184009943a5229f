/*
 * One page of an event log: the list of events, a lastUpdate value, whether this is the last page,
 * and a total count, plus the base success flag and message. The constructor always passes null as
 * the message code. Events and lastUpdate can be replaced after construction through setters.
 * lastPage and totalCount are final and fixed once built.
 */
package com.pritatix.model.networkResult;

import com.pritatix.model.event.Event;

public class EventLogResult extends ApiResult {
    private Event.List events;
    private long lastUpdate;
    private final boolean lastPage;
    private final long totalCount;

    public EventLogResult(boolean success,
                          String message,
                          long lastUpdate,
                          Event.List events,
                          boolean lastPage,
                          long totalCount) {
        super(success, message, null);
        this.lastUpdate = lastUpdate;
        this.events = events;
        this.lastPage = lastPage;
        this.totalCount = totalCount;
    }

    public Event.List getEvents() {
        return events;
    }

    public void setEvents(Event.List events) {
        this.events = events;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
