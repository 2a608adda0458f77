/*
 * Holds just the event fields the URL builders read, copied from either a TmEvent or an EventInfo
 * so both sources feed the same code.
 */
package com.dranotix.presencesdk.eventlist;

import java.util.List;

/**
 * Class for transferring only the needed information about an event.
 */
public class ShortEvent {
    private boolean isHost;
    private String eventId;
    private String tapEventId;
    private boolean isChild;
    private List<TmxEventListResponseBody.HostOrder> hostOrders;
    /**
     * Package-private and set from the source's memberIdFilter; the URL builders shown do not read
     * it.
     */
    String memberIdFilter;

    public ShortEvent(TmxEventListResponseBody.TmEvent tmEvent) {
        isHost = tmEvent.isHostEvent();
        // Host events keep the host event id and others the Archtics event id; builders put only
        // the latter into eventIds.
        eventId = isHost ? tmEvent.getHostEventId() : tmEvent.getArchticsEventId();
        tapEventId = tmEvent.tapEventId;
        isChild = tmEvent.isSeriesChild();
        hostOrders = tmEvent.getHostOrders();

        // Non-child events have tapEventId cleared, so getTapEventId returns null unless the event
        // is a series child.
        if (!isChild()) {
            tapEventId = null;
        }
        memberIdFilter = tmEvent.memberIdFilter;
    }

    public ShortEvent(TmxEventListModel.EventInfo tmEvent) {
        isHost = tmEvent.mIsHostEvent;
        eventId = isHost ? tmEvent.mHostEventId : tmEvent.mEventId;
        tapEventId = tmEvent.tapEventId;
        isChild = tmEvent.isSeriesChild();
        hostOrders = tmEvent.mHostOrders;

        if (!isChild()) {
            tapEventId = null;
        }
        memberIdFilter = tmEvent.memberIdFilter;
    }

    public boolean isHost() {
        return isHost;
    }

    public String getEventId() {
        return eventId;
    }

    public String getMemberIdFilter() {
        return memberIdFilter;
    }

    public String getTapEventId() {
        return tapEventId;
    }

    public boolean isChild() {
        return isChild;
    }

    public List<TmxEventListResponseBody.HostOrder> getHostOrders() {
        return hostOrders;
    }

}
