/*
 * Declares the pager screen's contract. The presenter receives start, ticket swaps and page
 * changes. The view shows the ticket list, the background and the time prompt. The background
 * listener forwards image, VIP color and page to the host.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.ColorInt;

import java.util.List;

@SuppressWarnings("WeakerAccess")
interface TmxTicketBarcodePagerContract {

    interface Presenter {
        void start();

        void swapTickets(List<TmxEventTicketsResponseBody.EventTicket> allTickets, int currentPosition);

        void pageChanged(int newPosition);
    }

    interface View {
        void displayTickets(List<TmxEventTicketsResponseBody.EventTicket> availableTickets, int currentPosition);

        void displayBackgroundImage(String imageUrl, @ColorInt int vipColor);

        void showTOTPModal();
    }

    interface BackgroundChangeListener {
        void onBackgroundChanged(String imageUrl, int vipColor, int currentPosition);
    }
}
