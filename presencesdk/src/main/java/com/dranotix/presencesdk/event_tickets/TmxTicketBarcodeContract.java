package com.dranotix.presencesdk.event_tickets;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * MVP contract between the single-ticket barcode presenter and its view.
 */
public interface TmxTicketBarcodeContract {
    interface Presenter {
        /**
         * The flag tells the presenter whether the device is connected.
         */
        void start(final boolean isDeviceConnected);
        void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void saveToAndroidPayClicked();

        @Nullable
        String getTicketId();

        @Nullable
        String getEventId();
    }

    interface View {
        void displayGeneralTicketInfo(final String gate, final String secInfo, final String rowInfo, final String seatInfo);

        void displayTicketHeading(final String heading);

        /**
         * Display the secured event info for the ticket display
         *
         * @param token the secured entry info
         */
        void displaySecuredEntryView(final String token);

        void displayDeliverableTicket(final String deliveryServiceType, final boolean isNFCSegmentType);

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

        void displayAndroidPay(String url, String eventId);

        void showNoInternetDialog();

        void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void disableScreenCapture();
    }
}
