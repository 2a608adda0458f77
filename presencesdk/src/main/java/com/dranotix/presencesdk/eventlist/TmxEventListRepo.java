package com.dranotix.presencesdk.eventlist;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

/**
 * Source of the member's event list; the result or the failure goes to the listener.
 */
public interface TmxEventListRepo {
    void getEventList(TmxNetworkRequestListener listener);
}
