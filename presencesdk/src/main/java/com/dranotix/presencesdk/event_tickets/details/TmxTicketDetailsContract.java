package com.dranotix.presencesdk.event_tickets.details;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;

/**
 * Contract between the ticket details view and its presenter.
 */
public interface TmxTicketDetailsContract {
    interface View {
        /**
         * Sends ticket details screen shown analytics for the given event id
         *
         * @param eventId current event id
         */
        void sendTicketDetailsScreenShownAnalytics(@NonNull String eventId);

        /**
         * Displays the given ticket details.
         *
         */
        void displayTicketDetails(@NonNull TmxEventTicketsResponseBody.EventTicket ticketDetails);
    }

    interface Presenter {
        /**
         * The column count comes from the model, which gets it at construction.
         */
        int getColumnCount();

        /**
         * True only for the US host environment (see TmxTicketDetailsModel).
         */
        boolean shouldShowPurchaseDate(ConfigManager configManager);

        /**
         * Starts by displaying Ticket details
         */
        void start();
    }
}
