/*
 * Defines the model-view-presenter contract for the tickets pager screen. View covers rendering:
 * adapter data, button enablement and progress, action sheets, popups, multi-factor prompts and
 * navigation to other screens. Presenter takes lifecycle start, ticket lists and user intents such
 * as transfer, resale, experience options, dynamic actions and page changes, plus results coming
 * back from multi-factor prompts and face-value dialogs. The View asks for multi-factor
 * verification with displayMfaForTransfer or displayMfaForResale, and the outcome comes back
 * through the matching onMfaFor...Success or onMfaFor...Error method.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.experience.android.model.UserInfo;
import com.experience.android.requests.WebViewRequest;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;

import java.util.List;

public interface TmxTicketsPagerContract {
    /**
     * Methods here only change what is shown or start other screens; the ticket lists themselves
     * come from the Presenter.
     */
    interface View {
        void populateEventList(List<TmxEventTicketsResponseBody.EventTicket> tickets);

        /**
         * Takes the full list plus the transfer and posted subsets in one call. currentTicket may
         * be null when no page ticket needs to be kept in view.
         */
        void swapAdapterData(List<TmxEventTicketsResponseBody.EventTicket> allTickets,
                             List<TmxEventTicketsResponseBody.EventTicket> transfer,
                             List<TmxEventTicketsResponseBody.EventTicket> postedTickets,
                             @Nullable TmxEventTicketsResponseBody.EventTicket currentTicket);

        void setTicketsLoading(boolean loading);

        void setSellButtonState(boolean isEnabled);

        void setResaleButtonProgress(boolean isRunning);

        void setResaleActionButtonProgress(boolean isRunning);

        void displayExperienceMenuItem(boolean hasTalent);

        void displayExperienceActionButton(boolean isVisible);

        void displaySellActionButton(boolean showSell);

        void setExperienceButtonState(boolean enableUpgrade);

        void setTransferButtonProgress(final boolean isRunning);

        void setSendButtonState(boolean enable);

        void barcodeSelected(int index, boolean selectAll);

        void displayPopup();

        void sendTickets();

        /**
         * Both arguments are annotated non-null, so callers must have a user and a request ready
         * before launching.
         */
        void launchExperienceActivity(@NonNull UserInfo userInfo, @NonNull WebViewRequest webViewRequest);

        void showExperienceButtonBar();

        void hideExperienceButtonBar();

        void showMoreOptionsButtonBar();

        void setCurrentPageItem(int pagerIndex);

        void hideMoreOptionsButtonBar();

        void sendTransferInitiateAnalyticEvent(List<TmxEventTicketsResponseBody.EventTicket> tickets,
                                               Context context);

        /**
         * The two flags say which of resale and transfer the popup should cover.
         */
        void displayTransferResaleDisabledPopup(boolean showResale, boolean showTransfer);

        void setMoreOptionsButtonState(boolean enable);

        /**
         * Each flag controls whether its option appears in the experience action sheet.
         */
        void updateExperienceActionSheet(boolean showFutureShows, boolean showSitWithFriendsOption,
                                         boolean showCannotGo);

        void displayF2FInformationActivity(String eventId);

        void displayF2FResaleDialog();

        /**
         * The first two flags choose which actions the label names, and show decides whether the
         * label is visible at all.
         */
        void showCannotTransferResaleLabel(boolean showResale, boolean showTransfer, boolean show);

        void displayMfaForTransfer();

        void displayMfaForResale();

        void displaySeriesDialog();

        void displayTicketActionActivity(String link);

        void displayMoreOptionsButton(boolean isVisible);

        void displayResaleDialog(List<TmxEventTicketsResponseBody.EventTicket> tickets,
                                 TmxEventListModel.EventInfo eventInfo);

        void showTicketActions(List<TmxEventTicketsResponseBody.TicketAction> ticketActions);

        void hideTicketActions();

        void showError(String errorToDisplay);

        void navigateTo(int index);
    }

    /**
     * Receives user and lifecycle events from the View and answers through View calls. The getters
     * and setters expose the full, transferable and saleable ticket lists it keeps.
     */
    interface Presenter {
        void start();

        void setTicketsLoading(boolean isLoading);

        /**
         * Takes the new list together with the current pager position and ticket so the View can
         * stay on that ticket after the data is replaced.
         */
        void updateAdapter(List<TmxEventTicketsResponseBody.EventTicket> tickets,
                           int currentPosition,
                           TmxEventTicketsResponseBody.EventTicket currentPageTicket);

        List<TmxEventTicketsResponseBody.EventTicket> getAllTickets();

        List<TmxEventTicketsResponseBody.EventTicket> getTransferableTickets();

        List<TmxEventTicketsResponseBody.EventTicket> getSaleableTickets();

        void setSaleableTickets(List<TmxEventTicketsResponseBody.EventTicket> saleableTickets);

        void setTransferableTickets(List<TmxEventTicketsResponseBody.EventTicket> transferableTickets);

        void startTransfer();

        String getEventName();

        void doUpgradeTickets();

        void doSitWithFriendsTickets();

        void doNotGoingTickets();

        void experienceBtnClick();

        void onMoreOptionsTapped();

        void startResale();

        void onTransferResaleDisabledLabelClicked();

        /**
         * Called with the current connectivity so actions can be enabled or disabled to match.
         */
        void updateActionButtonsState(boolean isNetworkAvailable);

        void onMfaForTransferSuccess();

        void onMfaForTransferError(MultiFactorAuthError mfaError);

        /**
         * On success the resale token from verification is passed along for the resale step.
         */
        void onMfaForResaleSuccess(String resaleToken);

        void onMfaForResaleError(MultiFactorAuthError mfaError);

        void onTransferDismissed();

        void onTransferForSeriesOkay();

        void onDynamicActionTapped(TmxEventTicketsResponseBody.TicketAction ticketAction);

        void onPageChanged(int selectedItem);

        /**
         * Receives the value entered in the face-value dialog as a string. onF2FDialogDismissed
         * handles the case where the dialog closes without one.
         */
        void onF2FDialogResult(String facevalue);

        void onF2FDialogDismissed();
    }
}
