/*
 * Presents the ticket pager screen and sits between its view, the pager model and a validator for
 * multi-factor checks. The constructor can restore ticket lists, a loading flag and a ticket to
 * select from a Bundle; start() then draws the pages, sets up the action buttons and, when
 * experience features are on, asks ExperienceService for event info. Transfer and resale each go
 * through the same gate: an asynchronous device-token check, an MFA screen, or going straight to
 * the action. The MFA callbacks use in-progress flags kept in the model to choose between
 * finishing and proceeding. The game and event ids that come back from ExperienceService are
 * stored here and used later when launching the upgrade, sit-with-friends and not-going flows.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.requests.WebViewRequest;
import com.experience.android.requests.doors.AddTicketsRequest;
import com.experience.android.requests.doors.FanExperienceRequest;
import com.experience.android.requests.doors.ReturnTicketsRequest;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.TicketAction;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.ExperienceService;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the ExperienceServiceListener, so onEventInfosResult and onExperienceError arrive
 * here from the service that start() creates.
 */
class TmxTicketsPagerPresenter extends
        BasePresenter<TmxTicketsPagerContract.View> implements TmxTicketsPagerContract.Presenter,
        ExperienceService.ExperienceServiceListener{
    private static final String TAG = TmxTicketsPagerPresenter.class.getSimpleName();
    private ValidatorModel mValidatorModel;
    private TmxTicketsPagerModel mTmxTicketsPagerModel;
    /**
     * True while tickets are still loading; every state in updateActionButtonsState() is disabled
     * while this is set.
     */
    private boolean mIsTicketsLoading;
    private Context mContext;

    /**
     * Created lazily in start() and never replaced, so repeated start() calls reuse one service.
     */
    private ExperienceService mExperienceService = null;
    /**
     * Stays null until onEventInfosResult gets a non-empty result, and is then passed to the
     * sit-with-friends and not-going requests.
     */
    private String mGameId;
    /**
     * Stays null until onEventInfosResult gets a result, and is then passed to the upgrade
     * request.
     */
    private String mEventId;

    TmxTicketsPagerPresenter(TmxTicketsPagerContract.View view, TmxTicketsPagerModel model,
                             Context context, Bundle bundle, ValidatorModel validatorModel) {

        setView(view);
        mContext = context;
        mTmxTicketsPagerModel = model;
        mValidatorModel = validatorModel;

        // With no Bundle the model keeps whatever lists it already has and the loading flag stays
        // false.
        if (bundle != null) {
            // The Bundle holds file names rather than the lists themselves; each list is read back
            // from the named file, and an empty or missing name skips that list.
            String eventTicketsFileName = bundle.getString("event_tickets");
            if (!TextUtils.isEmpty(eventTicketsFileName)) {
                List<EventTicket> eventTicketList = PresenceSdkFileUtils.retrieveTicketList(context, eventTicketsFileName);
                mTmxTicketsPagerModel.setEventTicketList(eventTicketList);
            }

            String resellableTicketsFileName = bundle.getString("resellable_tickets");
            if (!TextUtils.isEmpty(resellableTicketsFileName)) {
                List<EventTicket> saleableTickets = PresenceSdkFileUtils.retrieveTicketList(context, resellableTicketsFileName);
                mTmxTicketsPagerModel.setSaleableTickets(saleableTickets);
            }

            String transferrableTicketsFileName = bundle.getString("transferrable_tickets");
            if (!TextUtils.isEmpty(transferrableTicketsFileName)) {
                List<EventTicket> transferableTickets = PresenceSdkFileUtils.retrieveTicketList(context, transferrableTicketsFileName);
                mTmxTicketsPagerModel.setTransferableTickets(transferableTickets);
            }

            // Defaults to false, so a Bundle saved without this key restores as not loading.
            mIsTicketsLoading = bundle.getBoolean("is_loading", false);

            // Checked with containsKey so that the model's ticket to select is left alone when the
            // key was never saved.
            if (bundle.containsKey("ticket_to_select")) {
                EventTicket mTicketToSelect = (EventTicket) bundle.getSerializable("ticket_to_select");
                mTmxTicketsPagerModel.setTicketToSelect(mTicketToSelect);
            }
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "start() called");

        // Requires experience to be enabled and a configuration to be present; otherwise no
        // service exists and the event-info request further down is skipped.
        if (mExperienceService == null &&
                mTmxTicketsPagerModel.isExperienceEnabled() &&
                mTmxTicketsPagerModel.getExperienceConfiguration() != null) {
            UserInfo userInfo = mTmxTicketsPagerModel.getExperienceUserInfo();
            mExperienceService = new ExperienceService(this, userInfo);
        }

        Log.d(TAG, "refreshView() called");

        // The service is created before this check, so it can exist even when there is no view to
        // draw on.
        if (getView() == null) {
            return;
        }

        getView().populateEventList(mTmxTicketsPagerModel.getAllTickets());

        if (mTmxTicketsPagerModel.getTicketToSelect() != null) {
            // indexOf matches with equals and returns -1 when the ticket is not on the list; the
            // range check then skips navigation instead of moving to a bad page.
            int indexToSelect = mTmxTicketsPagerModel.getAllTickets().indexOf(mTmxTicketsPagerModel.getTicketToSelect());
            if (indexToSelect >= 0 && indexToSelect < mTmxTicketsPagerModel.getAllTickets().size()) {
                getView().navigateTo(indexToSelect);
            }
        }

        getView().showCannotTransferResaleLabel(mTmxTicketsPagerModel.isF2FTicketOnTheList(),
                mTmxTicketsPagerModel.hasTransferableTickets(),
                mTmxTicketsPagerModel.hasSaleableTickets());

        getView().setSendButtonState(mTmxTicketsPagerModel.hasTransferableTickets());
        getView().setSellButtonState(mTmxTicketsPagerModel.hasSaleableTickets());
        getView().setExperienceButtonState(mTmxTicketsPagerModel.isExperienceEnabled());
        // Only one of three layouts applies: Australia keeps a dedicated experience action button
        // and hides sell; events with ticket actions put sell behind a more-options button; all
        // others show a plain sell button.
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

        // Only the first ticket's event code is sent. If there is no first ticket, nothing is
        // requested and the experience data is left as it was.
        if (mTmxTicketsPagerModel.isExperienceEnabled() && mExperienceService != null) {
            ArrayList<String> eventIds = new ArrayList<>();
            EventTicket firstTicket = mTmxTicketsPagerModel.getFirstTicket();
            if (firstTicket != null) {
                eventIds.add(firstTicket.mEventCode);
                if (eventIds.get(0) != null && !eventIds.get(0).isEmpty()) {
                     mExperienceService.getEventInfos(eventIds, mTmxTicketsPagerModel.getTicketSystem());
                } else {
                    Log.i(TAG, "EventCode is null, no Experience data will be requested");
                    // Passing null clears the model's experience data and hides the experience
                    // menu item, so stale data from an earlier event is not shown.
                    setExperienceData(null);
                }
            }
        }
    }

    @Override
    public void setTicketsLoading(boolean isTicketsLoading) {
        Log.d(TAG, "setTicketsLoading() called with: isLoading = [" + isTicketsLoading + "]");
        mIsTicketsLoading = isTicketsLoading;
        // Uses live connectivity because the loading flag is just one of the conditions that
        // enable the buttons.
        updateActionButtonsState(TmxNetworkUtil.isDeviceConnected(mContext));
    }

    private void setExperienceData(EventInfoResponse eventInfoResponse) {
        Log.d(TAG, "setExperienceData() called with: eventInfoResponse = [" + eventInfoResponse + "]");
        mTmxTicketsPagerModel.setExperienceData(eventInfoResponse);


        if (getView() != null) {
            // The menu item shows only outside Australia and only when a response exists, so
            // calling with null always hides it.
            getView().displayExperienceMenuItem(!mTmxTicketsPagerModel.isAustralia() && eventInfoResponse != null);
            // The sheet's three options come from the model after the new data is stored, so they
            // reflect this response.
            getView().updateExperienceActionSheet(mTmxTicketsPagerModel.canUpgrade(), mTmxTicketsPagerModel.canSitWithFriends(), mTmxTicketsPagerModel.canNotGoing());
        }
    }

    @Override
    public void updateAdapter(List<EventTicket> eventTickets,
                              int currentSelectedPosition,
                              EventTicket ticketToSelect) {
        Log.d(TAG, "updateAdapter() called with: eventTickets = [" + eventTickets + "], currentSelectedPosition = [" + currentSelectedPosition + "], ticketToSelect = [" + ticketToSelect + "]");

        if (getView() != null) {
            // The model merges the new list and returns the page to show, possibly the page of
            // ticketToSelect, which is applied after the list is repopulated.
            int pageIndex = mTmxTicketsPagerModel.updateEventTicketsList(eventTickets, currentSelectedPosition, ticketToSelect);
            getView().populateEventList(mTmxTicketsPagerModel.getAllTickets());
            getView().setCurrentPageItem(pageIndex);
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
        return  mTmxTicketsPagerModel.getSaleableTickets();
    }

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

    @Override
    public void onDynamicActionTapped(TicketAction ticketAction) {
        Log.d(TAG, "onDynamicActionTapped() called with: ticketAction = [" + ticketAction + "]");
        // The more-options bar is closed before the action's URL opens, so it is not left open
        // behind the new screen.
        getView().hideMoreOptionsButtonBar();
        getView().displayTicketActionActivity(ticketAction.url);
    }

    @Override
    public void onTransferDismissed() {
        Log.d(TAG, "onTransferDismissed() called");
        // Clearing this flag means the next MFA success goes on to send tickets rather than only
        // resetting the flag.
        mTmxTicketsPagerModel.setTransferInProgress(false);
    }

    @Override
    public void startTransfer() {
        Log.d(TAG, "startTransfer() called");
        if (getView() == null) {
            return;
        }
        // When a device-token check is required, the outcome arrives asynchronously. Success
        // continues to the series dialog or to sending, and any error falls back to the MFA
        // screen.
        if (mValidatorModel.shouldValidateDvt(mTmxTicketsPagerModel.isHostEvent())) {
            getView().setTransferButtonProgress(true);
            mValidatorModel.validateDeviceToken(new TmxNetworkRequestListener() {
                @Override
                public void onResponse(@Nullable String response) {
                    Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                    if (getView() != null) {
                        getView().setTransferButtonProgress(false);
                        // Series child tickets first show a confirmation dialog; sending then
                        // waits for onTransferForSeriesOkay().
                        if (mTmxTicketsPagerModel.getIsSeriesChild()) {
                            getView().displaySeriesDialog();
                        } else {
                            getView().sendTickets();
                        }
                    }
                }

                @Override
                public void onError(final int statusCode, @Nullable final String error) {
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

    @Override
    public void onTransferForSeriesOkay() {
        Log.d(TAG, "onTransferForSeriesOkay() called");
        if (getView() != null) {
            getView().sendTickets();
        }
    }

    @Override
    public void onMfaForTransferSuccess() {
        Log.d(TAG, "onMfaForTransferSuccess() called");
        if (getView() == null) return;

        // When an earlier MFA error set the in-progress flag, a success only clears it and sends
        // nothing. Otherwise it continues like the no-MFA path.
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

    @Override
    public void onMfaForTransferError(MultiFactorAuthError error) {
        Log.d(TAG, "onMfaForTransferError() called with: multiFactorAuthError = [" + error + "]");
        // The flag is set for every error, but only DVT_VALIDATION_FAILED shows the MFA screen
        // again; other errors just leave the flag set for the next success to clear.
        mTmxTicketsPagerModel.setTransferInProgress(true);

        // Enum names are compared as strings, so this matches only that one constant.
        if (error.name().equals(MultiFactorAuthError.DVT_VALIDATION_FAILED.name())) {
            getView().displayMfaForTransfer();
        }
    }

    @Override
    public void onF2FDialogResult(String url) {
        Log.d(TAG, "onF2FDialogResult() called with: url = [" + url + "]");
        getView().displayF2FInformationActivity(url);
    }

    @Override
    public void onF2FDialogDismissed() {
        Log.d(TAG, "onF2FDialogDismissed() called");
        // Dismissing the fan-to-fan dialog is what lets resale go on; without this call, resale
        // would stop at the dialog.
        doStartResale();
    }


    @Override
    public void startResale() {
        Log.d(TAG, "startResale() called");
        if (getView() == null) return;

        // Fan-to-fan tickets show an informational dialog first, and doStartResale() runs only
        // once it is dismissed.
        if (mTmxTicketsPagerModel.hasFanToFanTickets()) {
            getView().displayF2FResaleDialog();
        } else {
            doStartResale();
        }
    }

    private void doStartResale() {
        Log.d(TAG, "doStartResale() called");
        // Captured before the asynchronous check so that the callback stops the same progress
        // indicator it started: the action-sheet button when there are ticket actions, otherwise
        // the main sell button.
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
                            // The more-options bar is closed only in the ticket-action layout,
                            // where the resale button lives inside it.
                            getView().hideMoreOptionsButtonBar();
                        } else {
                            getView().setResaleButtonProgress(false);
                        }
                        getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
                    }
                }

                @Override
                public void onError(final int statusCode, @Nullable final String error) {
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
            // With no device-token check and no host MFA, the resale dialog opens right away with
            // the current saleable tickets and event info.
            getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
        }
    }

    @Override
    public void onMfaForResaleError(MultiFactorAuthError error) {
        Log.d(TAG, "onMfaForResaleError() called with: multiFactorAuthError = [" + error + "]");
        // Every error marks resale as in progress, but only a device-token failure shows the MFA
        // screen again.
        mTmxTicketsPagerModel.setResaleInProgress(true);
        if (error.name().equals(MultiFactorAuthError.DVT_VALIDATION_FAILED.name())) {
            getView().displayMfaForResale();
        }
    }

    @Override
    public void onMfaForResaleSuccess(String dvt) {
        // The token given here is used only in this log line; the dialog does not depend on it.
        Log.d(TAG, "onMfaForResaleSuccess() called with: dvt = [" + dvt + "]");
        if (getView() == null) return;
        // Works like the transfer case: a pending flag from an earlier error is only cleared, and
        // otherwise the resale dialog opens.
        if (mTmxTicketsPagerModel.isResaleInProgress()) {
            mTmxTicketsPagerModel.setResaleInProgress(false);
        } else {
            getView().displayResaleDialog(mTmxTicketsPagerModel.getSaleableTickets(), mTmxTicketsPagerModel.getEventInfo());
        }
    }

    @Override
    public void updateActionButtonsState(boolean isNetworkAvailable) {
        Log.d(TAG, "updateButtonsState() called with: isConnected = [" + isNetworkAvailable + "]");

        if (getView() == null) return;

        // Each button needs tickets of its kind, a network connection and no loading in progress.
        // For example, saleable tickets with loading still on leaves sell disabled.
        getView().setSendButtonState(mTmxTicketsPagerModel.hasTransferableTickets() && isNetworkAvailable && !mIsTicketsLoading);
        getView().setSellButtonState(mTmxTicketsPagerModel.hasSaleableTickets() && isNetworkAvailable && !mIsTicketsLoading);
        getView().setExperienceButtonState(mTmxTicketsPagerModel.hasSaleableTickets() && isNetworkAvailable && !mIsTicketsLoading);
        // More options depends only on connectivity and loading, not on which tickets exist.
        getView().setMoreOptionsButtonState(isNetworkAvailable && !mIsTicketsLoading);
    }

    @Override
    public String getEventName() {
        Log.d(TAG, "getEventName() called");
        return mTmxTicketsPagerModel.getEventName();
    }

    @Override
    public void onEventInfosResult(List<EventInfoResponse> result) {
        Log.d(TAG, "onEventInfosResult() called with: infoList = [" + result + "]");
        if (getView() == null) {
            Log.e(TAG, "ExperienceSDK info comes, but no view. Ignored");
            return;
        }

        // An empty or null result clears the model's data without updating the view, unlike
        // setExperienceData(null).
        if (result == null || result.isEmpty()) {
            mTmxTicketsPagerModel.setExperienceData(null);
            return;
        }

        // Only the first response is used, which matches the single event code that start() sends.
        EventInfoResponse mEventInfoResponse = result.get(0);

        mGameId = mEventInfoResponse.getGameId();
        mEventId = mEventInfoResponse.getEventId();

        setExperienceData(mEventInfoResponse);
    }


    @Override
    public void onExperienceError(String exceptionMessage) {
        Log.d(TAG, "onExperienceError() called with: exceptionMessage = [" + exceptionMessage + "]");
        if (getView() == null) return;
        getView().showError(exceptionMessage);
    }

    @Override
    public void doUpgradeTickets() {
        Log.d(TAG, "doUpgradeTickets() called");
        getView().hideExperienceButtonBar();
        // Uses mEventId from the last event-info result; the other two flows use mGameId.
        launchExperienceActivity(new FanExperienceRequest(mTmxTicketsPagerModel.getTicketSystem(), mEventId, true));
    }

    @Override
    public void doSitWithFriendsTickets() {
        Log.d(TAG, "doSitWithFriendsTickets() called");
        getView().hideExperienceButtonBar();
        launchExperienceActivity(new AddTicketsRequest(mGameId, true));
    }

    @Override
    public void doNotGoingTickets() {
        Log.d(TAG, "doNotGoingTickets() called");
        getView().hideExperienceButtonBar();
        launchExperienceActivity(new ReturnTicketsRequest(mGameId, true));
    }

    private void launchExperienceActivity(WebViewRequest webViewRequest) {
        Log.d(TAG, "launchExperienceActivity() called with: webViewRequest = [" + webViewRequest + "]");
        getView().launchExperienceActivity(mTmxTicketsPagerModel.getExperienceUserInfo(), webViewRequest);
    }

    @Override
    public void experienceBtnClick() {
        Log.d(TAG, "experienceBtnClick() called");
        // The bar opens only when there are saleable tickets; otherwise the tap does nothing.
        if (mTmxTicketsPagerModel.hasSaleableTickets()) {
            getView().showExperienceButtonBar();
        }
    }

    @Override
    public void onMoreOptionsTapped() {
        Log.d(TAG, "onMoreOptionsTapped() called");
        if (mTmxTicketsPagerModel.hasTicketActions()) {
            getView().showMoreOptionsButtonBar();
        }
    }

    @Override
    public void onPageChanged(int page) {
        Log.d(TAG, "onPageChanged() called with: position = [" + page + "]");
        // A null list from the model means this page has no actions, so the action area is hidden
        // rather than left showing the previous page's actions.
        List<TicketAction> ticketActions = mTmxTicketsPagerModel.getTicketActions(page);
        if (ticketActions != null) {
            getView().showTicketActions(ticketActions);
        } else {
            getView().hideTicketActions();
        }
    }

    @Override
    public void onTransferResaleDisabledLabelClicked() {
        Log.d(TAG, "onTransferResaleDisabledLabelClicked() called");
        // The popup text depends on which of the two ticket groups exist.
        getView().displayTransferResaleDisabledPopup(mTmxTicketsPagerModel.hasTransferableTickets(), mTmxTicketsPagerModel.hasSaleableTickets());
    }
}
