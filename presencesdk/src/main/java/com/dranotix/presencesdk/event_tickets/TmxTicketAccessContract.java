package com.dranotix.presencesdk.event_tickets;

import android.content.Context;

import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;

import java.util.List;

/**
 * Contract of the ticket access screen: the barcode pages of the tickets, and a vouchers tab when
 * tickets carry added values.
 */
interface TmxTicketAccessContract {

    interface View {

        void displayTicketsWithAddedValue(String[] tabTitles,
                                          List<TmxEventTicketsResponseBody.EventTicket> availableTickets,
                                          List<TmxEventTicketsResponseBody.EventTicket> addedValueTickets, int ticketPosition);

        void displayTickets(List<TmxEventTicketsResponseBody.EventTicket> availableTickets, int ticketPosition);

        void displayAlertMessage(TmxAlertMessageResponseObject alertMessageResponseObject);

        void handleBackPressed(int currentPosition);

        void displayBackgroundImage(String imageUrl);

        void displayVipColor(int vipColor);

        void displayEventTitle(String eventName, String eventDate, String eventVenue);

        void displayPageNavigation(boolean display);

        void refreshTickets(List<TmxEventTicketsResponseBody.EventTicket> eventTickets);

        void sendAnalytics(TmxEventTicketsResponseBody.EventTicket eventTicket);
    }

    interface Presenter {

        void start(Context context);

        void backgroundChanged(String imageUrl, int vipColor);

        void onBackPressed(int currentPosition);

        void swapTickets(List<TmxEventTicketsResponseBody.EventTicket> tickets);

        void updateTicketPosition(int currentItem);
    }
}
