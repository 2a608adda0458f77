/*
 * Defines the two sides of the ticket barcode pager screen. The view only displays what it is told
 * and closes on back. The presenter supplies ticket counts, tickets by pager position and the
 * start sequence.
 */
package com.dranotix.presencesdk.event_tickets;

interface TmxTicketBarcodePagerContract {
    interface View {
        void handleBackPressed(int position);

        void displayEventTitle(String title);

        void displayBackgroundImage(String imageUrl);

        void displayBackgroundGradient(String gradientColorStart, String gradientColorEnd);

        void displayInitialPosition(int position);

        void displayPageIndicator(boolean visible);
    }

    interface Presenter {
        void start();

        void onBackPressed(int position);

        int getAvailableTicketCount();

        TmxEventTicketsResponseBody.EventTicket getAvailableTicket(int position);

        boolean isRotatingBarcode(int position);
    }
}
