/*
 * Connects an event list view to its model and a recycler adapter: the model loads event data and
 * calls back into the presenter, which hands it to the adapter or maps an empty result to an
 * offline, generic or zero-tickets error. Ticket changes arrive either as a single replacement
 * entry or as a flat ticket list, from which per-event ticket, transfer and resale counts are
 * recomputed before the model's cached counts are refreshed. The model and adapter are created
 * only in the constructor and only when the view has a context, so the methods that use them
 * depend on that. An error banner's retry reloads events from the server and marks later banners
 * as already retried.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

final class TmxEventListPresenter {

    private static final String TAG = TmxEventListPresenter.class.getSimpleName();
    TmxEventListModel mModel;

    @NonNull
    private TmxEventListView mView;
    @Nullable
    private Context mContext;
    private TmxEventListRecyclerViewAdapter mAdapter;
    /**
     * Set when the user taps retry on an error banner and passed to every later banner; nothing in
     * this class resets it.
     */
    private boolean alreadyRetried;

    TmxEventListPresenter(@NonNull TmxEventListView view,
                                  String hostAccessToken,
                                  String archticsAccessToken) {
        mView = view;
        mContext = mView.getContext();
        // Without a context, construction stops here and mModel and mAdapter stay null.
        if (mContext == null) {
            Log.e(TAG, "context is null in constructor");
            return;
        }

        mModel = new TmxEventListModel(mContext, this);

        // The adapter starts with its own empty list; swapList later copies data into it rather
        // than replacing it.
        mAdapter = new TmxEventListRecyclerViewAdapter(
                mContext,
                new ArrayList<TmxEventListModel.EventInfo>(),
                mView.mListener);
    }

    /**
     * Used when a new view instance attaches: the existing adapter and its data are handed to the
     * new view, so nothing is reloaded.
     */
    void onTakeView(@NonNull TmxEventListView view) {
        mView = view;
        mContext = mView.getContext();
        refreshView();
    }

    private void refreshView() {
        if (mView != null) {
            mView.populateEventList(mAdapter);
        }
    }

    /**
     * An entry matches when its non-empty event id equals the update's id ignoring case and the
     * member filters are both empty or equal ignoring case. For example, id "E1" with a null
     * filter matches an update "e1" with filter "". The adapter is re-swapped on each match, and
     * the cached counts are refreshed even when nothing matched.
     */
    void updateItem(TmxEventListModel.EventInfo eventInfo) {
        for (int i = 0; i < mModel.mEventInfoList.size(); i++) {
            TmxEventListModel.EventInfo eventInfoIWant = mModel.mEventInfoList.get(i);
            if (!TextUtils.isEmpty(eventInfoIWant.mEventId) && eventInfoIWant.mEventId.equalsIgnoreCase(eventInfo.mEventId)
                    && (TextUtils.isEmpty(eventInfoIWant.memberIdFilter) && TextUtils.isEmpty(eventInfo.memberIdFilter)
                    || eventInfoIWant.memberIdFilter != null && eventInfoIWant.memberIdFilter.equalsIgnoreCase(eventInfo.memberIdFilter))) {
                mModel.mEventInfoList.set(i, eventInfo);
                mAdapter.swapList(mModel.mEventInfoList);
            }
        }
        mModel.updateTicketCountInEventListCache();
    }

    void updateAllItems(List<? extends TmxEventTicketsResponseBody.EventTicket> ticketsList) {
        if (mContext == null) {
            return;
        }

        final String currentMemberId = UserInfoManager.getInstance(mContext).getMemberId();

        for (int i = 0; i < mModel.mEventInfoList.size(); i++) {
            TmxEventListModel.EventInfo eventInfo = mModel.mEventInfoList.get(i);
            // Only entries with a non-empty event id, and either no member filter or the signed-in
            // member's id, are recounted; the others keep their previous counts.
            if ((eventInfo.memberIdFilter == null || eventInfo.memberIdFilter.equals(currentMemberId)) && !TextUtils.isEmpty(eventInfo.mEventId)) {
                recomputeCount(eventInfo, ticketsList);
                mModel.mEventInfoList.set(i, eventInfo);
            }
        }

        mModel.updateTicketCountInEventListCache();
        mAdapter.swapList(mModel.mEventInfoList);
    }

    /**
     * Resets all five counters, then counts tickets whose refEventId equals the event id exactly
     * (case-sensitive). Transfer status is checked before posting status, so a ticket that is both
     * pending transfer and posted counts only as a transfer. Example: tickets with TRANSFER
     * COMPLETE, SOLD and POSTED give ticket 3, transfer 1, transfer complete 1, resale 2, resale
     * sold 1.
     */
    private void recomputeCount(TmxEventListModel.EventInfo eventInfo,
                                List<? extends TmxEventTicketsResponseBody.EventTicket> ticketsList) {
        eventInfo.mTransferCount = 0;
        eventInfo.mResaleCount = 0;
        eventInfo.mTicketCount = 0;
        eventInfo.mResaleSoldCount = 0;
        eventInfo.mTransferCompleteCount = 0;
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : ticketsList) {
            if (TextUtils.isEmpty(eventTicket.refEventId)) {
                Log.e(TAG, "Event ticket ref event id is null.");
                continue;
            }
            if (!eventTicket.refEventId.equals(eventInfo.mEventId)) {
                continue;
            }
            eventInfo.mTicketCount++;

            if ("TRANSFER COMPLETE".equalsIgnoreCase(eventTicket.mTransferStatus)) {
                eventInfo.mTransferCompleteCount++;
                eventInfo.mTransferCount++;
            } else if ("TRANSFER PENDING".equalsIgnoreCase(eventTicket.mTransferStatus)) {
                eventInfo.mTransferCount++;
            } else if ("SOLD".equalsIgnoreCase(eventTicket.mPostingStatus)) {
                eventInfo.mResaleSoldCount++;
                eventInfo.mResaleCount++;
            } else if ("POSTED".equalsIgnoreCase(eventTicket.mPostingStatus)) {
                eventInfo.mResaleCount++;
            }
        }
    }

    void startLoadingList() {
        if (mView != null) {
            mView.showProgress();
        }
        mModel.startLoadingList();
    }

    /**
     * When barcode v2 is enabled, the member secret is fetched on every load. Empty data shows the
     * offline error if the device is disconnected, otherwise the generic error if the model
     * recorded an error response, otherwise the zero-tickets error.
     */
    void onLoadFinished(List<TmxEventListModel.EventInfo> data) {
        if (mContext != null && PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled()) {
            mModel.getMemberSecretFromServer();
        }
        if (mView != null) {
            mView.hideProgress();
        }
        if (data.isEmpty()) {
            if (TmxNetworkUtil.isDeviceConnected(mContext)) {
                if (mModel.receiveErrorResponse.get()) {
                    mView.reportError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
                } else {
                    mView.reportError(TmxNotificationInfoView.NotificationInfoState.ZERO_TICKETS_ERROR);
                }
            } else {
                mView.reportError(TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR);
            }
        } else {
            mAdapter.swapList(data);
        }
    }

    void swapList(List<TmxEventListModel.EventInfo> data) {
        mAdapter.swapList(data);
    }

    public void hideProgress() {
        if (mView != null) {
            mView.hideProgress();
        }
    }

    void updateSwipeRefreshLayoutStatus(boolean isRefreshing) {
        if (mView != null) {
            mView.setSwipeRefreshLayoutRefreshing(isRefreshing);
        }
    }

    void launchGameDayDialog() {
        if (mContext != null) {
            GameDayHelper.launchGameDayIfEnabledAndArchticsSignedIn(mContext);
        }
    }

    void displayErrorBanner(ErrorBannerHelper.ErrorType errorType) {
        // A new callback is built on each call; retrying sets the model's refresh flag before
        // asking it to fetch the event list again.
        final TmxSnackbar.TmxSnackbarCallback errorBannerCallback = new TmxSnackbar.TmxSnackbarCallback() {
            @Override
            public void onAction() {
                mModel.mRefreshEventList = true;
                alreadyRetried = true;
                Log.d("ErrorBanners", "RETRY eventList");
                mModel.getEventListFromServer();
            }
        };

        if (mContext != null) {
            // The banner shows the last update time stored under "events_last_updated" and whether
            // a retry has already happened.
            PresenceSDK.getPresenceSDK(mContext).getMainView().displayErrorBanner(errorType, ErrorBannerHelper.getLastUpdate("events_last_updated"),
                    alreadyRetried, errorBannerCallback);
        }
    }
}
