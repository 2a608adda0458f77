package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;

import java.util.List;

/**
 * Contract between the single-ticket presenter, its page and the per-state layout that draws the
 * ticket body.
 */
@SuppressWarnings("unused")
interface TmxSingleTicketContract {
    /**
     * Drives one ticket page. It decides which ViewVariant and View calls to make for the ticket
     * held in getModel().
     */
    interface Presenter {

        int getPosition();

        /**
         * userRequested tells a load the user asked for apart from an automatic one.
         */
        void start(boolean userRequested);

        void onSaveToAndroidPayClicked();

        void downloadThirdPartyTicket();

        void showPdfViewer();

        void onConnectionChanged(boolean isConnected);

        /**
         * forceRefresh is passed on when a reload must bypass what is already loaded.
         */
        void onLoadingChanged(boolean isLoading, boolean forceRefresh);

        void ticketDetailsTapped();

        void editPostedTicketTapped();

        void cancelPostedTicketTapped();

        void cancelTransferTapped();

        void ticketInfoIconTapped();

        void viewBarcodeTapped();

        void viewSuperbowlTapped();

        void viewFlashSeatsTapped();

        void viewUPSTrackPackageTapped();

        void viewParkwhizTapped();

        void watchOnTapped();

        /**
         * forcedRefresh has the same meaning as forceRefresh in onLoadingChanged.
         */
        void loadAvailableTicket(boolean forcedRefresh);

        /**
         * Hands the presenter the layout that later setup and display calls are made on.
         */
        void takeVariantView(ViewVariant variantView);

        TmxSingleTicketModel getModel();

        /**
         * Outcome of the multi-factor check that showMfaForEditListing starts.
         */
        void onMfaSuccess();

        void onMfaFailure(MultiFactorAuthError error);
    }

    /**
     * Layout for one ticket state. Each setup or display call draws one delivery, transfer,
     * posting, error or third-party state.
     */
    interface ViewVariant {
        void setupAvailableTicket(String deliveryString, TmxEventTicketsResponseBody.Delivery delivery);

        void setupUnavailableTicket(String deliveryString);

        /**
         * msToEvent is a duration in milliseconds, not a timestamp.
         */
        void setupAvailableTicketWithTimer(TmxEventTicketsResponseBody.EventTicket ticketInfo, long msToEvent);

        void setupAvailableTicketForDeliveryType(String deliveryTypeNote, String deliveryNotice);

        void setupVoidedOrder(List<String> warnings);

        void setupFakeTicket(List<String> warnings);

        void setupCompletedTransfer(String firstName, String lastName, String section, String row, int seatCount);

        /**
         * size is the number of tickets in the pending transfer.
         */
        void setupPendingTransfer(String recipient, boolean canCancel, String section, String row, String seat, String delivery, int size);

        /**
         * ticketCount, canEdit and canCancel come from the posting and control the edit and cancel
         * actions.
         */
        void setupPostedTicket(TmxPostingDetailsResponseBody.TmxPostingItem postingDetails, String formatText, boolean canEdit, boolean canCancel, int ticketCount, String row, boolean isBarcodeEligible);

        void setupResoldTicket(TmxPostingDetailsResponseBody.TmxPostingItem postingDetails, String formatText, boolean canCancel, int ticketCount, String row);

        /**
         * month and day are display strings for the ready-by date.
         */
        void displayThirdPartyTicketReadyBy(int eventId, String month, String day);

        void displayThirdPartyTicketInProgress();

        void displayThirdPartyTicketInProgressFlashSeats(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketInProgressUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketCompletedUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketDelayedUPS(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void setupThirdPartyNotificationTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void setupThirdPartyNotificationFlashSeatsTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketCompletedFlashSeats(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketPDF();

        void setupUnknownTicketPlaceholder(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketParkwhiz(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketSuperbowl(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyTicketInProgressSuperbowl(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyMobileTransferTicketInProgress(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyMobileTransferTicketCompleted(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayThirdPartyMobileTransferTicketDelayed(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        /**
         * The countdown is a duration in milliseconds.
         */
        void setupStreamingTicketWithTimer(long coundDownInMillis);

        void setupStreamingAvailableTicket(String deliveryNote, TmxEventListResponseBody.PromoterBranding promoterBranding);
    }

    /**
     * The ticket page around the variant: header, seat line, action buttons, dialogs and
     * navigation.
     */
    interface View {

        void applyBranding(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void displayTicketImageData(TicketImageData ticketImageData);

        void displaySectionAndRow(String section, String row);

        void displaySeatInfo(String seats);

        /**
         * Checks whether the seat text shown by displaySeatInfo fits its space.
         */
        void checkIfSeatRangeFits();

        void displayNoInfoTicketHeader();

        void displayInfoIcon(boolean displayInfoIcon);

        void displayVerifiedLogo(boolean displayInfoIcon);

        void setAvailableTicket();

        void setCancelPostingButtonState(boolean enabled);

        void setEditPostingButtonState(boolean enabled);

        void displayDownloadError();

        void setCancelTransferButtonState(boolean enabled);

        void showDownloadingProgress(boolean downloadInProgress);

        void onAndroidPayPresenceError();

        void showNoInternetDialog();

        void displayTmxToast();

        void showUrl(TmxEventTicketsResponseBody.EventTicket eventTicket, String deliveryUrl);

        /**
         * pdfPath names a PDF that is already saved, for other apps to open.
         */
        void displayIntentChooser(String pdfPath);

        void displayTicketDetails(TmxEventTicketsResponseBody.EventTicket ticketInfo, int position);

        void displayEditPosting(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayCancelPostedTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayCancelTransferForTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayTicketInfo(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayBarcodedTicket(int position, TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayTicketsForSuperbowl(int position, TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayFlashSeatsTickets(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void displayParkwhizTickets(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void launchLiveStream(String streamUrl);

        void displayUPSTrackPackage(TmxEventTicketsResponseBody.EventTicket ticketInfo);

        void showMfaForEditListing();

        /**
         * Shown and hidden in pairs around the edit-listing work.
         */
        void showProgressBarOnEditListingBtn();

        void hideProgressBarOnEditListingBtn();
    }
}
