/*
 * Holds one ticket and the requested column count for the details screen, and chooses which event
 * ID identifies that ticket.
 */
package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

class TmxTicketDetailsModel {

    private final int mColumnCount;
    private final TmxEventTicketsResponseBody.EventTicket mTicketDetails;

    TmxTicketDetailsModel(@NonNull TmxEventTicketsResponseBody.EventTicket ticketDetails, int columnCount) {
        mTicketDetails = ticketDetails;
        mColumnCount = columnCount;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    String getTicketEventID() {
        // Host tickets are identified by getDiscoEventId and every other ticket by getEventId.
        return mTicketDetails.isHostTicket() ? mTicketDetails.getDiscoEventId() : mTicketDetails.getEventId();
    }

    TmxEventTicketsResponseBody.EventTicket getTicketData() {
        return mTicketDetails;
    }
}
