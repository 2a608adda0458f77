/*
 * Declares the contract between a single-ticket presenter and its two view roles, and carries no
 * behaviour of its own. Presenter receives user taps, connectivity and loading changes, and
 * multi-factor results, and it exposes the list position and the TmxSingleTicketModel it works
 * from. ViewVariant has one setup or display method per ticket state: available, timed,
 * unavailable, voided, fake, transferred, posted, resold, streaming, and each third-party delivery
 * stage. It is attached to the presenter through takeVariantView. View covers the surrounding
 * ticket card: the header image, section, row and seat text, button enable and progress states,
 * error dialogs, and navigation to detail, barcode, partner and stream screens.
 */
package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;

import java.util.List;

@SuppressWarnings("unused")
interface TmxSingleTicketContract {
    /**
     * The methods here are calls into the presenter. Connectivity is passed as an argument to
     * start, onConnectionChanged, onLoadingChanged and loadAvailableTicket rather than read by the
     * presenter, so each caller must supply the current state on every call.
     */
    interface Presenter {

        /**
         * Index of this ticket among its event's tickets. It is the same kind of int that
         * View.displayTicketDetails, displayBarcodedTicket and displayTicketsForSuperbowl receive.
         */
        int getPosition();

        void start(boolean isConnected);

        void onSaveToAndroidPayClicked();

        void downloadThirdPartyTicket();

        void showPdfViewer();

        void onConnectionChanged(boolean isConnected);

        /**
         * Takes both flags together, so one call can report the end of loading and the current
         * connectivity without a separate onConnectionChanged.
         */
        void onLoadingChanged(boolean isLoading, boolean isConnected);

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

        void loadAvailableTicket(boolean isConnected);

        /**
         * Hands the presenter the state-specific layout it drives through the ViewVariant setup
         * and display methods. This is separate from the View that holds the shared card elements.
         */
        void takeVariantView(ViewVariant variantView);

        /**
         * Exposes the model so that callers can read ticket and event data that the presenter
         * already holds.
         */
        TmxSingleTicketModel getModel();

        /**
         * Result callbacks for the multi-factor prompt raised through View.showMfaForEditListing;
         * a failure carries the MultiFactorAuthError.
         */
        void onMfaSuccess();

        void onMfaFailure(MultiFactorAuthError error);
    }

    /**
     * Each method renders one ticket state, and its arguments are the values that state displays.
     * The implementer only draws what it is given and does not decide which state applies.
     */
    interface ViewVariant {
        void setupAvailableTicket(String entryGate, TmxEventTicketsResponseBody.Delivery delivery);

        void setupUnavailableTicket(String entryGate);

        /**
         * countDownDuration is a duration in milliseconds, not a timestamp.
         */
        void setupAvailableTicketWithTimer(TmxEventTicketsResponseBody.EventTicket ticketInfo, long countDownDuration);

        void setupAvailableTicketForDeliveryType(String entryGate, String deliveryServiceType);

        void setupVoidedOrder(List<String> voidedOrderIds);

        void setupFakeTicket(List<String> voidedOrderIds);

        /**
         * transferClaimedCount is an int count, and the names and date are passed as ready-made
         * strings, so the implementer does no lookup or formatting of its own.
         */
        void setupCompletedTransfer(String orderId, String transferDate, String firstName, String lastName, int transferClaimedCount);

        /**
         * transferSentCount is the number of tickets in the pending transfer.
         */
        void setupPendingTransfer(String orderId, boolean isLoading, String transferId, String transferDate, String firstName, String lastName, int transferSentCount);

        /**
         * tmxPostingItem supplies the listing details. pendingState, isLoading and isF2F are
         * separate flags, so one posted layout covers pending, loading and the isF2F listing
         * cases.
         */
        void setupPostedTicket(TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem, String orderId, boolean pendingState, boolean isLoading, int resaleListedCount, String postedDate, boolean isF2F);

        void setupResoldTicket(TmxPostingDetailsResponseBody.TmxPostingItem tmxPostingItem, String orderId, boolean isHostTicket, int resoldCount, String soldDate);

        /**
         * month and day arrive as preformatted strings; TmxSingleTicketModel.getMonthFromDate and
         * getDayFromDate produce such a pair, for example "MAR" and "7", or empty strings when no
         * delivery date parses.
         */
        void displayThirdPartyTicketReadyBy(int thirdPartySeatQty, String month, String day);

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
         * The duration is in milliseconds, as the parameter name states, and is treated like
         * countDownDuration in setupAvailableTicketWithTimer.
         */
        void setupStreamingTicketWithTimer(long coundDownInMillis);

        /**
         * aboveButtonText is shown as given, and promoterBranding comes from the event list
         * response rather than the ticket response.
         */
        void setupStreamingAvailableTicket(String aboveButtonText, TmxEventListResponseBody.PromoterBranding promoterBranding);
    }

    /**
     * Outer card shared by every ticket state. Besides drawing, it holds navigation and dialog
     * entry points that take the EventTicket, so the screens it opens get the full ticket record.
     */
    interface View {

        void applyBranding(TmxEventTicketsResponseBody.EventTicket eventTicket);

        void displayTicketImageData(TicketImageData ticketImageData);

        void displaySectionAndRow(String section, String row);

        void displaySeatInfo(String seats);

        void checkIfSeatRangeFits();

        void displayNoInfoTicketHeader();

        void displayInfoIcon(boolean displayInfoIcon);

        void displayVerifiedLogo(boolean thirdPartyResale);

        void setAvailableTicket();

        /**
         * The enable flags for the cancel-posting, edit-posting and cancel-transfer buttons are
         * set one by one.
         */
        void setCancelPostingButtonState(boolean enabled);

        void setEditPostingButtonState(boolean enabled);

        void displayDownloadError();

        void setCancelTransferButtonState(boolean enabled);

        void showDownloadingProgress(boolean downloadInProgress);

        void onAndroidPayPresenceError();

        void showNoInternetDialog();

        void displayTmxToast();

        void showUrl(TmxEventTicketsResponseBody.EventTicket eventTicket, String url);

        /**
         * Receives a path string for a PDF, such as the file name
         * TmxSingleTicketModel.saveToInternalStorage returns, for the view to offer to other apps.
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
         * Show and hide calls come as a pair around the edit-listing work, so every show needs a
         * matching hide.
         */
        void showProgressBarOnEditListingBtn();

        void hideProgressBarOnEditListingBtn();
    }
}
