/*
 * Holds the ticket lists and flags that arrive in a Bundle, and drives the tickets pager view from
 * them. onTakeView builds the pager adapter, attaches the presenter to the Experience service,
 * fills the view and starts listening for connectivity changes; onDestroy undoes the receiver and
 * listener, so the two must be called as a pair. The send and sell buttons are enabled from the
 * transferrable and resellable lists, and later also from connectivity and loading state. The
 * first ticket's event code is used to request Experience event info, and the game id in that
 * reply feeds the upgrade, sit-with-friends and not-going requests.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.experience.android.model.TicketSystem;
import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.requests.WebViewRequest;
import com.experience.android.requests.doors.NotGoingDoorRequest;
import com.experience.android.requests.doors.SitWithFriendsDoorRequest;
import com.experience.android.requests.doors.UpgradeDoorRequest;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.sal.ExperienceService;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of Tickets view life cycle and all logic related to it
 */
class TmxTicketsPagerPresenter implements ExperienceService.ExperienceServiceListener {
    private static final String TAG = TmxEventTicketsPresenter.class.getSimpleName();

    @Nullable
    private TmxTicketsPagerView mView;
    private TmxTicketsPagerAdapter mAdapter;
    /**
     * Tickets shown by the pager; the adapter is built from this list, and updateAdapter refills
     * it in place.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTicketList;
    /**
     * Subset that decides whether the sell button can be enabled; it is stored as the Bundle
     * returns it, not wrapped in a new list.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mResellableTickets;
    private List<TmxEventTicketsResponseBody.EventTicket> mTransferrableTickets;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    /**
     * Taken from the first Experience event info result and passed to every door request, so it
     * stays null until onEventInfosResult has delivered data.
     */
    private String gameId;

    boolean mIsPastEvent;
    boolean mIsSeriesChild;
    /**
     * Ticket whose page is shown first; it is located with indexOf, so it must be equal to an
     * element of the ticket list.
     */
    private TmxEventTicketsResponseBody.EventTicket ticketToSelect;
    private boolean mIsTicketsLoading;

    /**
     * A null Bundle leaves every list and token null and every flag false.
     */
    TmxTicketsPagerPresenter(Bundle args) {
        if (args != null) {
            mHostAccessToken = args.getString("host_access_token");
            mArchticsAccessToken = args.getString("archtics_access_token");
            if (args.getSerializable("event_tickets") != null) {
                // Copied into a new list because updateAdapter later clears and refills this list,
                // and that must not touch the list stored in the Bundle.
                mEventTicketList = new ArrayList<>((List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("event_tickets"));
            }
            mResellableTickets = (List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("resellable_tickets");
            mTransferrableTickets = (List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("transferrable_tickets");
            mIsPastEvent = args.getBoolean("is_past_event", false);
            mIsSeriesChild = args.getBoolean("is_series_child", false);
            mIsTicketsLoading = args.getBoolean("is_loading", false);
            if (args.containsKey("ticket_to_select")) {
                ticketToSelect = (TmxEventTicketsResponseBody.EventTicket) args.getSerializable("ticket_to_select");
            }
        }
    }

    /**
     * Take the View instance to the presenter and initial process for passing parameters
     *
     * @param view
     */
    void onTakeView(TmxTicketsPagerView view) {
        mView = view;
        if (mView == null) {
            return;
        }

        // The adapter must exist before refreshView runs, since refreshView does nothing without
        // it.
        mAdapter = new TmxTicketsPagerAdapter(view.getChildFragmentManager(), mEventTicketList, mHostAccessToken,
                mArchticsAccessToken, mIsTicketsLoading);

        // Runs before refreshView so that the shared service and its listener are in place when
        // refreshView requests event infos.
        initExperienceService();
        refreshView();
        if (mView != null && mView.getActivity() != null) {
            if (ticketToSelect != null) {
                // indexOf returns -1 when the ticket is not in the list, and the range check then
                // skips navigation.
                int indexToSelect = mEventTicketList.indexOf(ticketToSelect);
                if (indexToSelect >= 0 && indexToSelect < mEventTicketList.size()) {
                    mView.navigateTo(indexToSelect);
                }
            }
            // Must be set before the receiver is registered, because onReceive reads this field.
            connectivityManager = (ConnectivityManager) mView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            mView.getActivity().registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Destroy presenter logic: unregister reciever and shut off the listener
     */
    void onDestroy() {
        // Same condition as the registration in onTakeView, so the receiver is only unregistered
        // when an activity was there to register it.
        if (mView != null && mView.getActivity() != null) {
            mView.getActivity().unregisterReceiver(connectionChangeReceiver);
        }
        if (experienceService != null) {
            // The service is static and outlives this presenter, so the listener is cleared to
            // stop results from reaching a destroyed view.
            experienceService.setListener(null);
        }
        connectivityManager = null;
    }

    /**
     * Set Loading state for tickets, updating buttons state
     *
     * @param mIsTicketsLoading
     */
    void setTicketsLoading(boolean mIsTicketsLoading) {
        this.mIsTicketsLoading = mIsTicketsLoading;
        // Button states are recomputed right away so that loading disables send and sell.
        updateButtonsState();
        if (mAdapter != null && mView != null) {
            mAdapter.setTicketsLoading(mIsTicketsLoading, mView.getContext());
        }
    }

    /**
     * Setting up the view
     */
    private void refreshView() {
        if (mView != null && mAdapter != null) {
            mView.populateEventList(mAdapter);

            // Past events always disable both buttons, whatever the ticket lists hold.
            if (mIsPastEvent) {
                mView.setSendButtonState(false);
                mView.setSellButtonState(false);
            } else {
                // Here the buttons depend only on whether the lists are empty; connectivity and
                // loading are applied later by updateButtonsState.
                if (getTransferrableTickets().isEmpty()) {
                    mView.setSendButtonState(false);
                } else {
                    mView.setSendButtonState(true);
                }

                if (getResellableTickets().isEmpty()) {
                    mView.setSellButtonState(false);
                } else {
                    mView.setSellButtonState(true);
                }
            }

            PresenceSDK presence = PresenceSDK.getPresenceSDK(mView.getContext().getApplicationContext());
            if (presence.isExperienceEnabled()) {
                if (getAllTickets() != null && !getAllTickets().isEmpty()) {
                    ArrayList<String> eventIds = new ArrayList<>();
                    // Only the first ticket's event code is requested, so the one-element list
                    // holds that code.
                    TmxEventTicketsResponseBody.EventTicket firstTicket = getAllTickets().get(0);
                    eventIds.add(firstTicket.mEventCode);
                    if (firstTicket.mEventCode == null || firstTicket.mEventCode.isEmpty()) {
                        Log.i(TAG, "EventCode is null, no Experience data will be requested");
                        mView.setExperienceData(null);
                    } else if (experienceService != null) {
                        // Host tickets are requested as TICKETMASTER_TAP, all others as
                        // TICKETMASTER.
                        experienceService.getEventInfos(eventIds, firstTicket.mIsHostTicket ? TicketSystem.TICKETMASTER_TAP : TicketSystem.TICKETMASTER);
                        // The request is sent on every refresh; alreadyAsked only keeps the log
                        // line from repeating for the same event code.
                        if (alreadyAsked == null || !alreadyAsked.equals(firstTicket.mEventCode)) {
                            alreadyAsked = firstTicket.mEventCode;
                            Log.i(TAG, "EventCode=" + firstTicket.mEventCode + " typeIsHost=" + firstTicket.mIsHostTicket);
                        }
                    }
                }

            }
        }
    }

    /**
     * Replaces the tickets shown by the adapter and refreshes the view
     *
     * @param eventTickets
     */
    void updateAdapter(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        // Before onTakeView has created the adapter, the call does nothing and the new tickets are
        // dropped.
        if (mAdapter != null) {
            if (mEventTicketList == null) {
                mEventTicketList = new ArrayList<>();
            }
            mEventTicketList.clear();
            mEventTicketList.addAll(eventTickets);
            // The adapter receives the caller's list, while the presenter keeps its own copy in
            // mEventTicketList.
            mAdapter.swapData(eventTickets);
            refreshView();
        }
    }

    /**
     * Find the position of the ticket by its seat id. If the ticket is not found - returns the first position
     *
     * @param eventTicket
     */
    int findTicket(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        // The whole list is scanned and the last matching seat id wins, case-insensitively; with
        // seats A, B, a and a search for A the result is 2. No match and an empty list both give
        // 0, the same as a match at the first position.
        int position = 0;
        for (int i = 0; i < mEventTicketList.size(); i++) {
            if (eventTicket.getSeatId().equalsIgnoreCase(mEventTicketList.get(i).getSeatId())) {
                position = i;
            }
        }
        return position;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getAllTickets() {
        return mEventTicketList;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getTransferrableTickets() {
        return mTransferrableTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getResellableTickets() {
        return mResellableTickets;
    }

    public void setResellableTickets(List<TmxEventTicketsResponseBody.EventTicket> mResellableTickets) {
        this.mResellableTickets = mResellableTickets;
    }

    public void setTransferrableTickets(List<TmxEventTicketsResponseBody.EventTicket> mTransferrableTickets) {
        this.mTransferrableTickets = mTransferrableTickets;
    }

    /**
     * @return tickets with Available status in the event
     */
    List<TmxEventTicketsResponseBody.EventTicket> getAvailableTickets() {
        List<TmxEventTicketsResponseBody.EventTicket> available = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : mEventTicketList) {
            // A null or empty status is skipped; "available" in any letter case counts.
            if (!TextUtils.isEmpty(eventTicket.mRenderStatus) && eventTicket.mRenderStatus.equalsIgnoreCase("AVAILABLE")) {
                available.add(eventTicket);
            }
        }
        return available;
    }

    /**
     * Sell/Transfer buttons depending on network state and actual state of loading/other actions
     */
    private void updateButtonsState() {
        if (!mIsPastEvent && mView != null) {
            // A button is enabled only when its list is non-empty, the device is connected and
            // tickets are not loading; for example, a non-empty transferrable list with no
            // connection gives a disabled send button.
            mView.setSendButtonState(!getTransferrableTickets().isEmpty() && isConnected && !mIsTicketsLoading);
            mView.setSellButtonState(!getResellableTickets().isEmpty() && isConnected && !mIsTicketsLoading);
        }
    }

    private ConnectivityManager connectivityManager;
    /**
     * Starts false and changes only when the receiver fires, so updateButtonsState disables both
     * buttons until a connectivity broadcast arrives.
     */
    private boolean isConnected;

    /**
     * Listener for receiver, Updating the button state on connection state
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // A null active network counts as disconnected.
                isConnected = netInfo != null && netInfo.isConnected();
                updateButtonsState();
            }
        }
    };

    /**
     * Falls back from the main list to the transferrable list and then to an empty string, so the
     * result is never null.
     */
    public String getEventName() {
        if (mEventTicketList != null && !mEventTicketList.isEmpty()) {
            return mEventTicketList.get(0).mEventName;
        }
        if (mTransferrableTickets != null && !mTransferrableTickets.isEmpty()) {
            return mTransferrableTickets.get(0).mEventName;
        }
        return "";
    }


    /**
     * Static, so all presenters share one service; the first presenter that finds Experience
     * enabled and configured creates it, and the email and member id read at that moment stay in
     * use.
     */
    private static ExperienceService experienceService = null;
    private String alreadyAsked = null;

    private void initExperienceService() {
        if (null == mView) {
            Log.e(TAG, "TmxTicketsPagerView object is null in presenter.");
            return;
        }
        PresenceSDK presence = PresenceSDK.getPresenceSDK(mView.getContext().getApplicationContext());
        if (presence.isExperienceEnabled()) {
            // If the configuration is missing, the method returns before setting the listener, so
            // no Experience results reach this presenter.
            if (experienceService == null) {
                if (presence.getExperienceConfiguration() == null) {
                    Log.e(TAG, "Experience configuration is null while presence.isExperienceEnabled() is true. set up ExperienceConfiguration first");
                    return;
                }
                UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mView.getContext()).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
                // An empty email and an empty member id are used when no member info is stored.
                String email = memberInfo == null ? "" : memberInfo.getEmail();
                String memberId = memberInfo == null ? "" : UserInfoManager.getArchticsAccountId(memberInfo.getMemberId());
                experienceService = new ExperienceService(presence.getExperienceConfiguration().getExperience(), email, memberId);
            }
            // The listener is reset on each attach, so results from the shared service go to the
            // most recently attached presenter.
            experienceService.setListener(this);
        }
    }

    //implementation of ExperienceService.ExperienceServiceListener
    @Override
    public void onEventInfosResult(List<EventInfoResponse> infoList) {
        if (mView == null) {
            Log.e(TAG, "ExperienceSDK info comes, but no view. Ignored");
            return;
        }
        Log.i(TAG, "Experience event info comes:" + ((null == infoList) ? "NULL" : infoList.size()));
        // Only the first entry is used, and its game id is kept for door requests; a null or empty
        // list clears the Experience data in the view.
        if (infoList != null && !infoList.isEmpty()) {
            mView.setExperienceData(infoList.get(0));
            gameId = infoList.get(0).getGameId();
        } else {
            mView.setExperienceData(null);
        }
    }

    @Override
    public void onExperienceError(String exceptionMessage) {
        if (mView == null) {
            return;
        }
        mView.showError(exceptionMessage);

    }

    /**
     * Uses whatever gameId holds, which is null if no event info result has arrived.
     */
    void doUpgradeTickets() {
        launchExperienceActivity(new UpgradeDoorRequest(gameId));
    }

    void doSitwithfriendsTickets() {
        launchExperienceActivity(new SitWithFriendsDoorRequest(gameId));
    }

    void doNotgoingTickets() {
        launchExperienceActivity(new NotGoingDoorRequest(gameId));
    }

    private void launchExperienceActivity(WebViewRequest webViewRequest) {
        if (mView != null && mView.getActivity() != null && mView.getActivity().getApplicationContext() != null) {
            // The configuration is read again here, because it may have been unset after the
            // service was created.
            if (PresenceSDK.getPresenceSDK(mView.getActivity().getApplicationContext()).getExperienceConfiguration() == null) {
                Log.e(TAG, "Experience configuration is null while presence.isExperienceEnabled() is true.");
                return;

            }
            experienceService.launchExperienceActivity(mView.getActivity(), PresenceSDK.getPresenceSDK(mView.getActivity().getApplicationContext()).getExperienceConfiguration().getExperience(), new UserInfo(), webViewRequest);
        } else {
            Log.e(TAG, "Cannot launch ExperienceSDK Activity, view is null or not attached");
        }
    }
}
