/*
 * Presents a pager of event tickets. The constructor loads the ticket lists and the loading flag
 * from the screen's arguments into the model. start() then pushes the model's state to the view,
 * and user actions on the transfer, resale, experience, more-options and health-check controls
 * become view calls. Transfer and resale pass through the same gate: a device token check when the
 * validator model asks for one, else multi-factor auth when the host requires it, else the action
 * goes ahead at once. The model holds every list and the transfer and resale in-progress flags,
 * which the MFA error and success callbacks set and clear between them.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.List;

class TmxTicketsPagerPresenter extends BasePresenter<TmxTicketsPagerContract.View> implements TmxTicketsPagerContract.Presenter {

    private static final String TAG = TmxTicketsPagerPresenter.class.getSimpleName();
    private TmxTicketsPagerModel mTmxTicketsPagerModel;
    private ValidatorModel mValidatorModel;
    /**
     * Set from the "is_loading" argument (false when absent) and by setTicketsLoading. While true,
     * updateActionButtonsState disables send, sell, experience and more-options whatever the
     * connectivity.
     */
    private boolean mIsTicketsLoading;
    /**
     * Kept for the connectivity check in setTicketsLoading. The constructor reads the ticket files
     * with its own parameter.
     */
    private Context mContext;


    /**
     * The view is set first so later calls can reach it. Each list key is optional: a missing or
     * empty file name leaves that model list untouched, so only the lists passed in are replaced.
     * Null arguments leave both the model and the loading flag as they were.
     */
    TmxTicketsPagerPresenter(TmxTicketsPagerContract.View view, TmxTicketsPagerModel tmxTicketsPagerModel, Context context, Bundle arguments, ValidatorModel validatorModel) {

        setView(view);
        mContext = context;
        mTmxTicketsPagerModel = tmxTicketsPagerModel;
        mValidatorModel = validatorModel;

        if (arguments != null) {

            String allTicketsFilename = arguments.getString("event_tickets");
            if (!TextUtils.isEmpty(allTicketsFilename)) {

                List<EventTicket> allTickets = PresenceSdkFileUtils.retrieveTicketList(context, allTicketsFilename);
                mTmxTicketsPagerModel.setEventTicketList(allTickets);
            }

            String saleableTicketsFilename = arguments.getString("resellable_tickets");
            if (!TextUtils.isEmpty(saleableTicketsFilename)) {
                List<EventTicket> saleableTickets = PresenceSdkFileUtils.retrieveTicketList(context, saleableTicketsFilename);
                mTmxTicketsPagerModel.setSaleableTickets(saleableTickets);
            }

            String transferrableTicketFileName = arguments.getString("transferrable_tickets");
            if (!TextUtils.isEmpty(transferrableTicketFileName)) {
                List<EventTicket> transferrableTickets = PresenceSdkFileUtils.retrieveTicketList(context, transferrableTicketFileName);
                mTmxTicketsPagerModel.setTransferableTickets(transferrableTickets);
            }

            mIsTicketsLoading = arguments.getBoolean("is_loading", false);

            // containsKey guards the read. The ticket is stored in the model, and refreshView
            // pages to it.
            if (arguments.containsKey("ticket_to_select")) {
                TmxEventTicketsResponseBody.EventTicket mTicketToSelect = (TmxEventTicketsResponseBody.EventTicket) arguments.getSerializable("ticket_to_select");
                mTmxTicketsPagerModel.setTicketToSelect(mTicketToSelect);
            }

        }

    }

    /**
     * Only refreshView runs here, so the send, sell and experience states it sets ignore
     * connectivity and loading until updateActionButtonsState runs.
     */
    @Override
    public void start() {
        Log.d(TAG, "start() called");
        refreshView();
    }


    /**
     * Pushes the whole model to the view in a fixed order: health row, ticket list, initial page,
     * the transfer/resale label, button states, then which buttons are visible. Does nothing while
     * the view is detached.
     */
    private void refreshView() {
        Log.d(TAG, "refreshView() called");

        if (getView() == null) {

            return;
        }

        // Both branches pass the health check; only the visibility flag differs.
        if (mTmxTicketsPagerModel.hasHealthCheck()) {
            getView().displayHealthCheckRow(true, mTmxTicketsPagerModel.getHealthCheck());
        } else {
            getView().displayHealthCheckRow(false, mTmxTicketsPagerModel.getHealthCheck());
        }

        getView().populateEventList(mTmxTicketsPagerModel.getAllTickets());
        if (mTmxTicketsPagerModel.getTicketToSelect() != null) {
            // indexOf matches with EventTicket's equals and gives -1 when the ticket is not in the
            // list, so an unknown ticket leaves the pager where it is. For example, a ticket at
            // index 2 of a 5-ticket list navigates to page 2.
            int indexToSelect = mTmxTicketsPagerModel.getAllTickets().indexOf(mTmxTicketsPagerModel.getTicketToSelect());
            if (indexToSelect >= 0 && indexToSelect < mTmxTicketsPagerModel.getAllTickets().size()) {
                getView().navigateTo(indexToSelect);
            }
        }

        getView().showCannotTransferResaleLabel(mTmxTicketsPagerModel.isF2FTicketOnTheList(), mTmxTicketsPagerModel.hasTransferableTickets(), mTmxTicketsPagerModel.hasSaleableTickets());
        getView().setSendButtonState(mTmxTicketsPagerModel.hasTransferableTickets());
        getView().setSellButtonState(mTmxTicketsPagerModel.hasSaleableTickets());
        getView().setExperienceButtonState(mTmxTicketsPagerModel.isExperienceEnabled());
        // Three exclusive layouts. Australia hides sell and the experience menu item and shows the
        // experience action button. Otherwise, ticket actions show more-options and hide sell.
        // Otherwise, more-options is hidden and sell shown. The Australia branch never sets the
        // more-options button.
        if (mTmxTicketsPagerModel.isAustralia()) {
            getView().displaySellActionButton(false);
            getView().displayExperienceMenuItem(false);
            getView().displayExperienceActionButton(true);
        } else if (mTmxTicketsPagerModel.hasTicketActions()) {
            getView().displayMoreOptionsButton(true);
            getView().displaySellActionButton(false);
        } else {
            getView().displayMoreOptionsButton(false);
            getView().displaySellActionButton(true);
        }
    }


    /**
     * Recomputes the button states at once with the current connectivity, so the flag change shows
     * without waiting for a connectivity callback.
     */
    @Override
    public void setTicketsLoading(boolean isLoading) {
        Log.d(TAG, "setTicketsLoading() called with: isLoading = [" + isLoading + "]");
        mIsTicketsLoading = isLoading;
        updateActionButtonsState(TmxNetworkUtil.isDeviceConnected(mContext));
    }


    /**
     * The model merges the new list and picks the page to keep from the old position and the
     * optional ticket. The view then gets the model's list, not the raw argument, and that page.
     * With the view detached, the model is not updated either.
     */
    @Override
    public void updateAdapter(List<EventTicket> eventTickets, int currentSelectedPosition, TmxEventTicketsResponseBody.EventTicket ticketToSelect) {
        Log.d(TAG, "updateAdapter() called with: eventTickets = [" + eventTickets + "], currentSelectedPosition = [" + currentSelectedPosition + "], ticketToSelect = [" + ticketToSelect + "]");

        if (getView() != null) {

            int position = mTmxTicketsPagerModel.updateEventTicketsList(eventTickets, currentSelectedPosition, ticketToSelect);
            getView().populateEventList(mTmxTicketsPagerModel.getAllTickets());
            getView().setCurrentPageItem(position);
        }
    }


    @Override
    public List<EventTicket> getAllTickets() {
        Log.d(TAG, "getAllTickets() called");
        return mTmxTicketsPagerModel.getAllTickets();
    }

    @Override
    public List<EventTicket> getTransferableTickets() {
        Log.d(TAG, "getTransferableTickets() called");
        return mTmxTicketsPagerModel.getTransferableTickets();
    }

    @Override
    public List<EventTicket> getSaleableTickets() {
        Log.d(TAG, "getSaleableTickets() called");
        return mTmxTicketsPagerModel.getSaleableTickets();
    }

    @Override
    public TmxEventListModel.EventInfo getEventInfo() {
        return mTmxTicketsPagerModel.getEventInfo();
    }


    /**
     * Only updates the model; the view shows the change at the next refreshView or
     * updateActionButtonsState.
     */
    @Override
    public void setSaleableTickets(List<EventTicket> saleableTickets) {
        Log.d(TAG, "setSaleableTickets() called with: saleableTickets = [" + saleableTickets + "]");
        mTmxTicketsPagerModel.setSaleableTickets(saleableTickets);
    }

    @Override
    public void setTransferableTickets(List<EventTicket> transferableTickets) {
        Log.d(TAG, "setTransferableTickets() called with: transferableTickets = [" + transferableTickets + "]");
        mTmxTicketsPagerModel.setTransferableTickets(transferableTickets);
    }

    /**
     * Closes the more-options bar before opening the action's url.
     */
    @Override
    public void onDynamicActionTapped(TmxEventTicketsResponseBody.TicketAction ticketAction) {
        Log.d(TAG, "onDynamicActionTapped() called with: ticketAction = [" + ticketAction + "]");
        getView().hideMoreOptionsButtonBar();
        getView().displayTicketActionActivity(ticketAction.url);
    }

    /**
     * Clears the transfer flag that onMfaForTransferError sets, so the next MFA success sends
     * again.
     */
    @Override
    public void onTransferDismissed() {
        Log.d(TAG, "onTransferDismissed() called");
        mTmxTicketsPagerModel.setTransferInProgress(false);
    }

    /**
     * If a device token check is needed, the button shows progress while it runs; success
     * continues and failure falls back to MFA. If only host MFA is on, MFA is shown at once;
     * otherwise the transfer proceeds. Every path that proceeds asks for series confirmation first
     * when the event is a series child.
     */
    @Override
    public void startTransfer() {
        Log.d(TAG, "startTransfer() called");

        if (getView() == null) {

            return;
        }

        if (mValidatorModel.shouldValidateDvt(mTmxTicketsPagerModel.isHostEvent())) {
            getView().setTransferButtonProgress(true);
            mValidatorModel.validateDeviceToken(new TmxNetworkRequestListener() {
                @Override
                public void onResponse(@Nullable String response) {
                    // The response body is only logged; any response counts as a pass.
                    Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                    if (getView() != null) {
                        getView().setTransferButtonProgress(false);
                        if (mTmxTicketsPagerModel.getIsSeriesChild()) {
                            getView().displaySeriesDialog();
                        } else {
                            getView().sendTickets();
                        }
                    }
                }

                @Override
                public void onError(int statusCode, @Nullable String error) {
                    Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
                    if (getView() != null) {
                        getView().setTransferButtonProgress(false);
                        getView().displayMfaForTransfer();
                    }
                }
            });
        } else if (mValidatorModel.isHostMfaEnabled(mTmxTicketsPagerModel.isHostEvent())) {
            getView().displayMfaForTransfer();
        } else {
            if (mTmxTicketsPagerModel.getIsSeriesChild()) {
                getView().displaySeriesDialog();

            } else {
                getView().sendTickets();
            }
        }
    }

    /**
     * Called after series confirmation; sends without checking the device token or MFA again.
     */
    @Override
    public void onTransferForSeriesOkay() {
        Log.d(TAG, "onTransferForSeriesOkay() called");
        if (getView() != null) {
            getView().sendTickets();
        }
    }


    /**
     * When the transfer flag is set, which onMfaForTransferError does, a success only clears it
     * and does not send. For example, error then success leaves the flag false and sends nothing,
     * while a second success then sends.
     */
    @Override
    public void onMfaForTransferSuccess() {
        Log.d(TAG, "onMfaForTransferSuccess() called");

        if (getView() == null) {
            return;
        }
        if (mTmxTicketsPagerModel.isTransferInProgress()) {
            mTmxTicketsPagerModel.setTransferInProgress(false);
        } else {
            if (mTmxTicketsPagerModel.getIsSeriesChild()) {
                getView().displaySeriesDialog();
            } else {
                getView().sendTickets();
            }
        }
    }


    /**
     * The flag is set before the check, so an error of any kind makes the next success only clear
     * it. Only DVT_VALIDATION_FAILED shows MFA again. Comparing name() strings gives the same
     * result as comparing the enum constants.
     */
    @Override
    public void onMfaForTransferError(MultiFactorAuthError multiFactorAuthError) {
        Log.d(TAG, "onMfaForTransferError() called with: multiFactorAuthError = [" + multiFactorAuthError + "]");
        mTmxTicketsPagerModel.setTransferInProgress(true);

        if (multiFactorAuthError.name().equals(MultiFactorAuthError.DVT_VALIDATION_FAILED.name())) {
            getView().displayMfaForTransfer();
        }
    }

    /**
     * Opens the info page instead of resale; only dismissing the dialog goes on to resale.
     */
    @Override
    public void onF2FDialogResult(String moreInfoUrl) {
        Log.d(TAG, "onF2FDialogResult() called with: url = [" + moreInfoUrl + "]");
        getView().displayF2FInformationActivity(moreInfoUrl);
    }

    @Override
    public void onF2FDialogDismissed() {
        Log.d(TAG, "onF2FDialogDismissed() called");
        doStartResale();
    }

    /**
     * Fan-to-fan tickets get the dialog first. Its dismissal leads to doStartResale and its result
     * to the info page.
     */
    @Override
    public void startResale() {
        Log.d(TAG, "startResale() called");
        if (getView() == null) {
            return;
        }
        if (mTmxTicketsPagerModel.hasFanToFanTickets()) {
            getView().displayF2FResaleDialog();
        } else {
            doStartResale();
        }
    }

    /**
     * Same gate as startTransfer, but with the resale progress indicators and the resale MFA
     * screen. hasTicketActions is read once and captured, so the callback clears the same
     * indicator it set even if the model changes meanwhile.
     */
    private void doStartResale() {
        Log.d(TAG, "doStartResale() called");

        final boolean hasTicketActions = mTmxTicketsPagerModel.hasTicketActions();

        if (mValidatorModel.shouldValidateDvt(mTmxTicketsPagerModel.isHostEvent())) {
            if (hasTicketActions) {
                getView().setResaleActionButtonProgress(true);
            } else {
                getView().setResaleButtonProgress(true);
            }

            mValidatorModel.validateDeviceToken(new TmxNetworkRequestListener() {
                @Override
                public void onResponse(@Nullable String response) {
                    Log.d(TAG, "onResponse() called with: response = [" + response + "]");

                    if (getView() != null) {
                        if (hasTicketActions) {
                            getView().setResaleActionButtonProgress(false);
                            // With ticket actions, the bar is closed before the resale dialog
                            // opens; the error path leaves it open.
                            getView().hideMoreOptionsButtonBar();
                        } else {
                            getView().setResaleButtonProgress(false);
                        }
                        getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
                    }
                }

                @Override
                public void onError(int statusCode, @Nullable String error) {
                    Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");

                    if (getView() != null) {
                        if (hasTicketActions) {
                            getView().setResaleActionButtonProgress(false);
                        } else {
                            getView().setResaleButtonProgress(false);
                        }
                        getView().displayMfaForResale();
                    }
                }
            });
        } else if (mValidatorModel.isHostMfaEnabled(mTmxTicketsPagerModel.isHostEvent())) {
            getView().displayMfaForResale();
        } else {
            getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
        }
    }

    /**
     * Mirrors onMfaForTransferError: every error sets the resale flag, and only
     * DVT_VALIDATION_FAILED shows MFA again.
     */
    @Override
    public void onMfaForResaleError(MultiFactorAuthError multiFactorAuthError) {
        Log.d(TAG, "onMfaForResaleError() called with: multiFactorAuthError = [" + multiFactorAuthError + "]");
        mTmxTicketsPagerModel.setResaleInProgress(true);

        if (multiFactorAuthError.name().equals(MultiFactorAuthError.DVT_VALIDATION_FAILED.name())) {
            getView().displayMfaForResale();
        }

    }

    /**
     * Mirrors onMfaForTransferSuccess: a set resale flag is cleared instead of opening the dialog.
     */
    @Override
    public void onMfaForResaleSuccess(String deviceVerificationToken) {
        Log.d(TAG, "onMfaForResaleSuccess() called with: dvt = [" + deviceVerificationToken + "]");

        if (getView() == null) {

            return;
        }
        // The deviceVerificationToken argument is only logged. The dialog uses the model's saleable
        // tickets and event info.
        if (mTmxTicketsPagerModel.isResaleInProgress()) {
            mTmxTicketsPagerModel.setResaleInProgress(false);
        } else {
            getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
        }
    }


    /**
     * Send, sell and experience each need their tickets, connectivity and no load in progress;
     * more-options needs only the last two. For example, with transferable tickets, connected and
     * loading true, send stays disabled until setTicketsLoading(false). Experience here keys off
     * saleable tickets, while refreshView uses isExperienceEnabled.
     */
    @Override
    public void updateActionButtonsState(boolean isConnected) {

        Log.d(TAG, "updateButtonsState() called with: isConnected = [" + isConnected + "]");

        if (getView() != null) {
            getView().setSendButtonState(mTmxTicketsPagerModel.hasTransferableTickets() && isConnected && !mIsTicketsLoading);
            getView().setSellButtonState(mTmxTicketsPagerModel.hasSaleableTickets() && isConnected && !mIsTicketsLoading);
            getView().setExperienceButtonState(mTmxTicketsPagerModel.hasSaleableTickets() && isConnected && !mIsTicketsLoading);
            getView().setMoreOptionsButtonState(isConnected && !mIsTicketsLoading);
        }
    }

    @Override
    public String getEventName() {
        Log.d(TAG, "getEventName() called");

        return mTmxTicketsPagerModel.getEventName();
    }

    /**
     * Each of the three experience choices only closes the experience bar in this presenter.
     */
    @Override
    public void doUpgradeTickets() {
        Log.d(TAG, "doUpgradeTickets() called");

        getView().hideExperienceButtonBar();
    }

    @Override
    public void doSitWithFriendsTickets() {
        Log.d(TAG, "doSitWithFriendsTickets() called");

        getView().hideExperienceButtonBar();
    }

    @Override
    public void doNotGoingTickets() {
        Log.d(TAG, "doNotGoingTickets() called");

        getView().hideExperienceButtonBar();
    }

    /**
     * Without saleable tickets the tap does nothing.
     */
    @Override
    public void experienceBtnClick() {
        Log.d(TAG, "experienceBtnClick() called");

        if (mTmxTicketsPagerModel.hasSaleableTickets()) {

            getView().showExperienceButtonBar();
        }
    }

    /**
     * Without ticket actions the tap does nothing.
     */
    @Override
    public void onMoreOptionsTapped() {
        Log.d(TAG, "onMoreOptionsTapped() called");

        if (mTmxTicketsPagerModel.hasTicketActions()) {
            getView().showMoreOptionsButtonBar();
        }
    }

    @Override
    public void onHealthCheckMoreInfoTapped() {
        Log.d(TAG, "onHealthCheckMoreInfoTapped() called");

        if (mTmxTicketsPagerModel.hasHealthCheck()) {
            getView().showHealthCheckDialog(mTmxTicketsPagerModel.getHealthCheck());
        }
    }

    /**
     * The model looks up actions for the page position. A null list hides the action row, while an
     * empty list still goes to showTicketActions.
     */
    @Override
    public void onPageChanged(int position) {
        Log.d(TAG, "onPageChanged() called with: position = [" + position + "]");

        List<TmxEventTicketsResponseBody.TicketAction> ticketActionList = mTmxTicketsPagerModel.getTicketActions(position);

        if (ticketActionList != null) {

            getView().showTicketActions(ticketActionList);
        } else {

            getView().hideTicketActions();
        }

    }

    /**
     * Reads both flags at tap time, so the popup matches the model after any list updates.
     */
    @Override
    public void onTransferResaleDisabledLabelClicked() {
        Log.d(TAG, "onTransferResaleDisabledLabelClicked() called");
        getView().displayTransferResaleDisabledPopup(mTmxTicketsPagerModel.hasTransferableTickets(), mTmxTicketsPagerModel.hasSaleableTickets());
    }

    /**
     * Null when the model has no event info, rather than failing.
     */
    @Override
    public String getEventId() {
        TmxEventListModel.EventInfo eventInfo = mTmxTicketsPagerModel.getEventInfo();
        return eventInfo == null ? null : eventInfo.mEventId;
    }

    @Override
    public String getVenueId() {
        TmxEventListModel.EventInfo eventInfo = mTmxTicketsPagerModel.getEventInfo();
        return eventInfo == null ? null : eventInfo.mVenueId;
    }

    @Override
    public boolean hasSaleableTickets() {
        return mTmxTicketsPagerModel.hasSaleableTickets();
    }

    @Override
    public boolean hasHealthCheck() {
        return mTmxTicketsPagerModel.hasHealthCheck();
    }

    /**
     * The label shows when the tickets include fan-to-fan ones and transfer or resale is off for
     * them, as showCannotTransferResaleLabel decides.
     */
    @Override
    public boolean isManageTicketsLabelEnabled() {
        // For example, a fan-to-fan ticket with transferable true and saleable false gives true.
        // With no fan-to-fan ticket the result is false whatever the lists hold.
        return mTmxTicketsPagerModel.isF2FTicketOnTheList()
                && (!mTmxTicketsPagerModel.hasTransferableTickets() || !mTmxTicketsPagerModel.hasSaleableTickets());
    }
}
