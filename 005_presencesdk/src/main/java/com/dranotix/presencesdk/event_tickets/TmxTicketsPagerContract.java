/*
 * Declares the two sides of a view/presenter pair for a paged screen of one event's tickets. The
 * View takes display commands (action buttons and their progress, labels, dialogs, ticket lists,
 * paging and account health rows), and the Presenter takes user taps, page changes and the results
 * of multi-factor authentication, resale and face-to-face dialogs. Neither interface holds state.
 * The Presenter exposes the all, transferable and saleable ticket lists and the event info, which
 * match the lists the View receives together in swapAdapterData.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;

import java.util.List;

public interface TmxTicketsPagerContract {

    /**
     * Display side of the pager screen; the presenter calls these methods to push state and open
     * dialogs or screens.
     */
    interface View {

        void displaySellActionButton(boolean shouldDisplay);

        void displayExperienceActionButton(boolean shouldDisplay);

        void showError(String errorMessage);

        /**
         * The three flags describe which actions the current tickets allow, so the view can choose
         * the label text for the combination it gets.
         */
        void showCannotTransferResaleLabel(boolean canTransfer, boolean canResale,
                                           boolean canExperience);

        void setTransferButtonProgress(boolean isTransferLoading);

        void updateExperienceActionSheet(boolean canTransfer, boolean canResale, boolean canExperience);

        void displayExperienceMenuItem(boolean shouldDisplay);

        /**
         * Replaces all three ticket lists at once so they stay consistent; selectedTicket may be
         * null when no ticket is to be kept selected.
         */
        void swapAdapterData(List<EventTicket> tickets, List<EventTicket> transferable, List<EventTicket> saleable, @Nullable EventTicket selectedTicket);

        void setTicketsLoading(boolean isLoading);

        void navigateTo(int position);

        void setCurrentPageItem(int position);

        void populateEventList(List<EventTicket> tickets);

        void setSellButtonState(boolean isEnabled);

        void setResaleButtonProgress(boolean inProgress);

        void setResaleActionButtonProgress(boolean inProgress);

        void setExperienceButtonState(boolean isEnabled);

        void setSendButtonState(boolean isEnabled);

        /**
         * Marks a page as selected for its barcode, with a flag for whether the tickets are still
         * loading.
         */
        void barcodeSelected(int position, boolean isLoading);

        void displayPopup();

        void sendTickets();

        @Deprecated
        void showExperienceButtonBar();

        @Deprecated
        void hideExperienceButtonBar();

        void showMoreOptionsButtonBar();

        void showHealthCheckDialog(TmxEventListResponseBody.HealthCheck healthCheck);

        void displayHealthCheckRow(boolean isAccountAtRisk, TmxEventListResponseBody.HealthCheck healthCheck);

        void hideMoreOptionsButtonBar();

        void sendTransferInitiateAnalyticEvent(List<EventTicket> tickets, Context context);

        void displayTransferResaleDisabledPopup(boolean isTransferable, boolean isSaleable);

        void displayF2FResaleDialog();

        void displayF2FInformationActivity(String url);

        /**
         * Opens authentication before a transfer; the outcome comes back through
         * onMfaForTransferSuccess or onMfaForTransferError.
         */
        void displayMfaForTransfer();

        /**
         * Opens authentication before a resale; the outcome comes back through
         * onMfaForResaleSuccess or onMfaForResaleError.
         */
        void displayMfaForResale();

        void displaySeriesDialog();

        void displayTicketActionActivity(String ticketActionUrl);

        void displayMoreOptionsButton(boolean isAddedToCart);

        void showTicketActions(List<TmxEventTicketsResponseBody.TicketAction> dynamicTicketActionsList);

        void hideTicketActions();

        void setMoreOptionsButtonState(boolean isConnected);

        void displayResaleDialog(List<EventTicket> multipleTickets, TmxEventListModel.EventInfo event);
    }

    /**
     * Action side of the pager screen; the view forwards taps, page changes and dialog results
     * here.
     */
    interface Presenter {

        void start();

        void setTicketsLoading(boolean isLoading);

        /**
         * Takes both a list and a single ticket with its position, so a caller can update the
         * whole pager or just one page.
         */
        void updateAdapter(List<EventTicket> multipleTickets, int position, EventTicket singleTicket);

        List<EventTicket> getAllTickets();

        List<EventTicket> getTransferableTickets();

        List<EventTicket> getSaleableTickets();

        TmxEventListModel.EventInfo getEventInfo();

        void setSaleableTickets(List<EventTicket> saleableTicket);

        void setTransferableTickets(List<EventTicket> transferable);

        void startTransfer();

        String getEventName();

        void doUpgradeTickets();

        void doSitWithFriendsTickets();

        void doNotGoingTickets();

        void experienceBtnClick();

        void onMoreOptionsTapped();

        void onHealthCheckMoreInfoTapped();

        void startResale();

        void onTransferResaleDisabledLabelClicked();

        /**
         * One flag enables or disables the action buttons together.
         */
        void updateActionButtonsState(boolean canDoAction);

        void onMfaForTransferSuccess();

        void onMfaForTransferError(MultiFactorAuthError error);

        /**
         * The success callback carries the URL the resale flow continues with.
         */
        void onMfaForResaleSuccess(String url);

        void onMfaForResaleError(MultiFactorAuthError error);

        void onTransferDismissed();

        void onTransferForSeriesOkay();

        void onDynamicActionTapped(TmxEventTicketsResponseBody.TicketAction ticketAction);

        /**
         * Receives the index of the page the pager now shows.
         */
        void onPageChanged(int pageSelected);

        /**
         * Receives the URL produced by the face-to-face dialog; onF2FDialogDismissed is the path
         * taken when that dialog is closed without a result.
         */
        void onF2FDialogResult(String resultUrl);

        void onF2FDialogDismissed();
    }

}
