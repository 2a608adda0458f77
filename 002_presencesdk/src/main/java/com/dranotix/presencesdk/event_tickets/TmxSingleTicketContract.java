package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.Delivery;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody.TmxPostingItem;

import java.util.List;

/**
 * This contract is created for Single ticket screen.
 */

interface TmxSingleTicketContract {
    /**
     * Screen-side operations for a single ticket, called through this contract by the presenter
     * side.
     */
    interface View {
        void applyBranding(EventTicket mEventTicket);

        // Display Event Name and Event Description in Ticket Header
        void displayEventNameAndDescription(String eventName, String eventDescription);

        // Display Section and row details in Ticket Header
        void displaySectionAndRow(String seatType, String seatLabel);

        // Display Seat information in Ticket Header
        void displaySeatInfo(String label);

        /**
         * Check the device compatibility for long text.
         */
        void checkIfSeatRangeFits();

        // This will display the ticket without any information on it.
        // When Delivery Date is not yet announced.
        void displayNoInfoTicketHeader();

        /**
         * The flag decides whether the info icon is shown.
         */
        void displayInfoIcon(boolean displayInfoIcon);

        // Display overlay for specific state
        void displayOverlayForState(TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyState);

        // Display Verified logo if it is verified
        void displayVerifiedLogo(boolean displayVerifiedLogo);

        // Will display the third Party ticket PDF
        void displayThirdPartyTicketPDF();

        // Will display the third Party ticket Status in progress
        void displayThirdPartyTicketInProgress();

        // Will Display the Third party ticket Ready by set time
        void displayThirdPartyTicketReadyBy(int dayOfMonth, String month, String readyByTime);

        /* this setups the notification UI for thirdparty ticket*/
        void setupThirdPartyNotificationTicket(EventTicket eventTicket);

        void setAvailableTicket();

        void setupAvailableTicket(String ticketInformation, Delivery delivery);

        void setupUnavailableTicket(String deliveryDescription);

        /**
         * The second argument is the remaining time passed through for the countdown.
         */
        void setupAvailableTicketWithTimer(EventTicket eventTicket, long milliSeconds);

        void setupAvailableTicketForDeliveryType(String ticketInformation, String ticketDate);

        /**
         * Receives the voided order ids gathered on a voided-order ticket.
         */
        void setupVoidedOrder(List<String> voidedOrderIds);

        /**
         * Receives the order ids a fake ticket carries in its voidedOrderIds field.
         */
        void setupFakeTicket(List<String> fakeTicketOrdeIds);

        /**
         * Counts arrive as ready-to-display strings, while the bundle size stays numeric.
         */
        void setupCompletedTransfer(String transferStatus, String recipientFName, String recipientLName, String ticketCountClaimed, int listBundledSize);

        void setupPendingTransfer(String transferStatus, boolean isFirstTransfer, String recipientFName, String recipientLName, String ticketCountSent, String transfereeDescription, int listBundledSize);

        /**
         * The posted quantity is a display string, and postingCount is numeric.
         */
        void setupPostedTicket(TmxPostingItem mPosting, String mPostedQuantity, boolean isThirdPartyResale, boolean enableCancel, int postingCount, String postingStatus);

        void setupResoldTicket(TmxPostingItem mPosting, String resoldForPrice, boolean enableCancel, int ticketSoldCount, String postingStatus);

        void setCancelPostingButtonState(boolean isEnabled);

        void setEditPostingButtonState(boolean isEnabled);

        void displayDownloadError();

        void setCancelTransferButtonState(boolean isEnabled);

        void showDownloadingProgress(boolean state);

        void showPdfDetailsDialog();

        void onAndroidPayPresenceError();

        void showNoInternetDialog();

        // Display the error toast, error in launching the resale link
        void displayTmxToast();

        // Will load the Posting link
        void showUrl(EventTicket mTicketObject, String link);

        // Displays an intent chooser
        void displayIntentChooser(String baseCallUrl);

        void displayTicketDetails(EventTicket mTicketObject);

        void displayEditPosting(EventTicket mTicketObject);

        void displayCancelPostedTicket(EventTicket mTicketObject);

        void displayCancelTransferForTicket(EventTicket mTicketObject);

        void displayTicketInfo(EventTicket mTicketObject);

        void displayBarcodedTicket(int itemPosition, EventTicket mTicketObject);
    }

    /**
     * Actions the single-ticket screen forwards, plus its data loading.
     */
    interface Presenter {
        void start();

        /**
         * Position of this ticket within the event's ticket list.
         */
        int getPosition();

        void onSaveToAndroidPayClicked();

        void downloadThirdPartyTicket();

        void showPdfViewer();

        void onConnectionChanged(boolean isConnected);

        void onLoadingChanged(boolean isLoading);

        void ticketDetailsTapped();

        void editPostedTicketTapped();

        void cancelPostedTicketTapped();

        void cancelTransferTapped();

        void ticketInfoIconTapped();

        void viewBarcodeTapped();

        /**
         * Loads the available-ticket state into the view.
         */
        void loadAvailableTicket();
    }
}
