/*
 * Contract for the specific seat selection screen. The Presenter gets the tickets, the operation
 * and the current group and selection, then reacts to seat taps and resale clicks. The View shows
 * the title, the grouped seats, contiguity errors and cross-group warnings, and applies a
 * selection.
 */
package com.dranotix.presencesdk.common;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;

import java.util.List;
import java.util.Map;

public interface TmxSeatSelectionContract {

    interface Presenter {
        void start(List<EventTicket> eventTickets,
                   TmxSpecificSeatSelectionView.TicketOperation operation,
                   String groupKey, List<EventTicket> selectedTickets);

        /**
         * Carries the tapped seat and its group along with the current group and selection, plus
         * whether a user made the tap.
         */
        void onSeatGroupSelected(String groupKey, EventTicket eventTicket,
                                 boolean isCalledByUser, String selectedGroupKey,
                                 List<EventTicket> selectedTickets);

        void onResaleClick(List<EventTicket> selectedTickets);
    }

    interface View {
        void showDialogContiguousSeatsError();

        void showTitle(int title);

        void showSeats(Map<String, List<EventTicket>> eventTicketMap, String groupKey);

        void showNextPage(List<EventTicket> selectedTickets);

        /**
         * Gets the same tapped seat and current selection, so the choice can still be applied once
         * the user answers.
         */
        void showDialogDifferentGroupsWarning(String groupKey, EventTicket eventTicket,
                                              String selectedGroupKey, List<EventTicket> selectedTickets);

        void selectSeats(String selectedGroupKey, List<EventTicket> selectedTickets);
    }
}
