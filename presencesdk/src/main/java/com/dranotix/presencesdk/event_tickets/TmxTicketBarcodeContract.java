package com.dranotix.presencesdk.event_tickets;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * MVP contract between the single-ticket barcode presenter and its view.
 */
public interface TmxTicketBarcodeContract {
    interface Presenter {
        /**
         * The flag tells the presenter whether the secured entry view may be shown.
         */
        void start(final boolean shouldDisplaySecuredEntry);
        void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void saveToAndroidPayClicked();

        @Nullable
        String getTicketId();

        @Nullable
        String getEventId();
    }

    interface View {
        void displayGeneralTicketInfo(final String eventName, final String eventDate, final String venueName, final String ticketId);

        void displayTicketHeading(final String heading);

        /**
         * Display the secured event info for the ticket display
         *
         * @param securedEntryText the secured entry info
         */
        void displaySecuredEntryView(final String securedEntryText);

        void displayDeliverableTicket(final String deliveryUrl, final boolean hasRemainingTransferAttempts);

        /**
         * Display the super bowl ticket
         *
         * @param section the section information to display
         * @param row     the row information to display
         * @param seat    the seat information to display
         */
        void displaySuperBowlTicket(String section, String row, String seat, TmxEventTicketsResponseBody.Delivery delivery);

        /**
         * Null is allowed, as for the customer name below.
         */
        void displayCustomerReferenceNumber(@Nullable String referenceNumber);
        void displayCustomerName(@Nullable String customerName);
        void displaySeatRestrictions(List<TMXSeatData.SeatRestriction> restrictions);
        void displaySaveToPhoneButton(boolean shouldDisplay);

        void showProgress(boolean shouldDisplay);

        /**
         * Both ids come from the presenter's getTicketId and getEventId, which may be null.
         */
        void displayAndroidPay(String ticketId, String eventId);

        void showNoInternetDialog();

        void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void disableScreenCapture();
    }
}
