/*
 * Pairs a view that renders an EventTicket and logs a screen-shown analytics event by ticket id
 * with a presenter offering start and a column count.
 */
package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;

public interface TmxTicketDetailsContract {
    interface View {
        void displayTicketDetails(@NonNull EventTicket eventTicket);

        void sendTicketDetailsScreenShownAnalytics(@NonNull String eventTicketId);
    }
    interface Presenter {
        void start();

        int getColumnCount();
    }
}
