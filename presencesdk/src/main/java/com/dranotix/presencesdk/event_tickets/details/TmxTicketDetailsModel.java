/*
 * Holds the ticket and column count for the presenter. For analytics it picks the disco event id
 * on host tickets and the plain event id otherwise. It shows the purchase date only when the
 * configured host environment is US.
 */
package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;

class TmxTicketDetailsModel {
    private final TmxEventTicketsResponseBody.EventTicket mTicketDetails;
    private final int mColumnCount;

    TmxTicketDetailsModel(@NonNull TmxEventTicketsResponseBody.EventTicket ticketDetails, int columnCount) {
        mTicketDetails = ticketDetails;
        mColumnCount = columnCount;
    }

    public int getColumnCount(){
        return mColumnCount;
    }

    String getTicketEventID() {
        return mTicketDetails.isHostTicket() ? mTicketDetails.getDiscoEventId() : mTicketDetails.getEventId();
    }

    TmxEventTicketsResponseBody.EventTicket getTicketData() {
        return mTicketDetails;
    }

    public boolean shouldShowPurchaseDate(ConfigManager configManager) {
        return configManager.getHostEnvironment() == PresenceSDK.HostEnvironment.US;
    }
}
