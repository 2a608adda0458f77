/*
 * Declares the two halves of the ticket pager screen and holds no state of its own. The nested
 * View takes commands: button states, progress flags, dialogs, navigation and new adapter data.
 * The nested Presenter takes the view's events and exposes the ticket lists and event ids. Several
 * View display calls have matching Presenter callbacks for their outcomes: the MFA prompts pair
 * with onMfaFor...Success/Error, and the F2F resale dialog pairs with onF2FDialogResult/Dismissed.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;

import java.util.List;

/**
 * Contract between the ticket pager screen and its presenter, covering transfer, resale, MFA,
 * health check and dynamic ticket actions.
 */
public interface TmxTicketsPagerContract {

    /**
     * Implemented by the pager UI. The presenter drives button states, dialogs and page data
     * through these calls.
     */
    interface View {
        void setSellButtonState(boolean enabled);

        void setResaleButtonProgress(boolean inProgress);

        void setResaleActionButtonProgress(boolean inProgress);

        void setExperienceButtonState(boolean enabled);

        /**
         * The final modifier on an interface parameter is not part of the signature, so
         * implementers may declare it either way.
         */
        void setSendButtonState(final boolean isEnabled);

        void setTicketsLoading(boolean isLoading);

        void navigateTo(int position);

        void setCurrentPageItem(int position);

        void populateEventList(List<EventTicket> tickets);

        /**
         * The int is a pager position, as in navigateTo and setCurrentPageItem; superbowlOnly is
         * passed through as given.
         */
        void barcodeSelected(int position, boolean superbowlOnly);

        void showError(final String message);

        void displayPopup();

        void sendTickets();

        /**
         * Marked deprecated, so callers get a compiler warning; showMoreOptionsButtonBar and
         * hideMoreOptionsButtonBar are the non-deprecated bar calls declared alongside.
         */
        @Deprecated
        void showExperienceButtonBar();

        @Deprecated
        void hideExperienceButtonBar();

        void showMoreOptionsButtonBar();

        void showHealthCheckDialog(TmxEventListResponseBody.HealthCheck healthCheck);

        /**
         * healthCheck may be null.
         */
        void displayHealthCheckRow(boolean display, @Nullable TmxEventListResponseBody.HealthCheck healthCheck);

        void hideMoreOptionsButtonBar();

        void setTransferButtonProgress(boolean inProgress);

        /**
         * This is the only View call that takes a Context, so the caller must supply one rather
         * than the view using its own.
         */
        void sendTransferInitiateAnalyticEvent(List<EventTicket> transferListTickets, Context context);

        void displayTransferResaleDisabledPopup(boolean canTransfer, boolean canResale);

        void displayF2FResaleDialog();

        void displayF2FInformationActivity(final String url);

        void displayMfaForTransfer();

        void displayMfaForResale();

        void displaySeriesDialog();

        void displayTicketActionActivity(String actionUrl);

        void displayMoreOptionsButton(boolean display);

        void showTicketActions(List<TmxEventTicketsResponseBody.TicketAction> ticketActions);

        void hideTicketActions();

        void setMoreOptionsButtonState(boolean enabled);

        /**
         * This receives the full ticket list, not the saleable subset that swapAdapterData carries
         * separately.
         */
        void displayResaleDialog(List<EventTicket> allTickets, TmxEventListModel.EventInfo eventInfo);

        /**
         * The three lists are handed over together so the adapter's pages stay consistent.
         * ticketToSelect may be null.
         */
        void swapAdapterData(
                List<EventTicket> allTickets,
                List<EventTicket> saleableTickets,
                List<EventTicket> transferableTickets,
                @Nullable EventTicket ticketToSelect
        );

        /**
         * The three flags come in the same order as the presenter actions doUpgradeTickets,
         * doSitWithFriendsTickets and doNotGoingTickets.
         */
        void updateExperienceActionSheet(
                boolean canUpgrade,
                boolean canSitWithFriends,
                boolean canNotGoing);

        void displayExperienceActionButton(boolean display);

        void displaySellActionButton(boolean display);

        /**
         * The three flags are independent, so any mix of F2F, transfer and resale availability can
         * be reported in one call.
         */
        void showCannotTransferResaleLabel(
                boolean includeF2FTicket,
                boolean transferEnabled,
                boolean resaleEnabled);

        void displayExperienceMenuItem(boolean isVisible);
    }

    /**
     * Holds the ticket lists and event info and reacts to taps, page changes and MFA or F2F
     * outcomes reported by the view.
     */
    interface Presenter {
        void start();

        void setTicketsLoading(boolean isLoading);

        void updateAdapter(List<EventTicket> tickets, int position, EventTicket ticketToSelect);

        List<EventTicket> getAllTickets();

        List<EventTicket> getTransferableTickets();

        List<EventTicket> getSaleableTickets();

        TmxEventListModel.EventInfo getEventInfo();

        /**
         * This setter and setTransferableTickets write the lists that the matching getters return.
         */
        void setSaleableTickets(List<EventTicket> tickets);

        void setTransferableTickets(List<EventTicket> tickets);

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

        String getVenueId();

        String getEventId();

        boolean hasSaleableTickets();

        boolean hasHealthCheck();

        boolean isManageTicketsLabelEnabled();

        /**
         * Connectivity comes in as an argument, so the caller decides when it is sampled.
         */
        void updateActionButtonsState(boolean isConnected);

        void onMfaForTransferSuccess();

        /**
         * The error type is shared with onMfaForResaleError; only the success callbacks differ in
         * payload.
         */
        void onMfaForTransferError(MultiFactorAuthError error);

        /**
         * Resale success carries deviceVerificationToken, while transfer success carries no payload.
         */
        void onMfaForResaleSuccess(String deviceVerificationToken);

        void onMfaForResaleError(MultiFactorAuthError error);

        /**
         * This is the transfer counterpart of onF2FDialogDismissed: it receives no result.
         */
        void onTransferDismissed();

        void onTransferForSeriesOkay();

        void onDynamicActionTapped(TmxEventTicketsResponseBody.TicketAction ticketAction);

        /**
         * Called with the pager's new position whenever the visible page changes.
         */
        void onPageChanged(int position);

        /**
         * The URL is a string with no nullability annotation; View.displayF2FInformationActivity
         * also takes a URL string.
         */
        void onF2FDialogResult(String moreInfoUrl);

        void onF2FDialogDismissed();
    }
}
