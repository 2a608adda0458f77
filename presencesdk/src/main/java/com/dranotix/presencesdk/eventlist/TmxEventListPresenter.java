/*
 * Drives the event list screen: it shows progress, asks the model to load events from the network
 * (or from cache when offline), then hands the resulting list to the view. Network results come
 * back through mEventsListener, which stores the response, records the "events_last_updated" time
 * and calls onFinishedLoading. Errors show a retry banner and fall back to the list saved in
 * "TmxEventList.ser". Manual refreshes are rate-limited using the model's refresh count and that
 * stored time, and forceEventsRefresh clears the count first.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.text.TextUtils;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.customui.TmxWebURLHelper;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

final class TmxEventListPresenter extends BasePresenter<TmxEventListContract.View>
        implements TmxEventListContract.Presenter {

    private static final String TAG = TmxEventListPresenter.class.getSimpleName();
    private Context mContext;
    /**
     * Holds the event list plus the refresh count, retry flag and quota-banner flag that
     * successive calls read and update.
     */
    private TmxEventListModel mModel;

    TmxEventListPresenter(Context context, TmxEventListModel tmxEventListModel) {
        this.mContext = context;
        this.mModel = tmxEventListModel;
    }


    @Override
    public void updateEvent(TmxEventListModel.EventInfo eventInfo) {
        // The whole list is redisplayed, not only the changed event.
        mModel.updateEvent(eventInfo);
        getView().displayData(mModel.getEventInfoList());
    }

    @Override
    public void updateAllEvents(List<? extends TmxEventTicketsResponseBody.EventTicket> orderViewHeaders) {
        String memberId = UserInfoManager.getInstance(mContext).getMemberId();
        mModel.updateAllEvents(memberId, orderViewHeaders);
        getView().displayData(mModel.getEventInfoList());
    }

    @Override
    public void loadEvents(boolean hasNetworkConnection) {
        // Progress is cleared in onFinishedLoading, or directly on the listener's empty-error
        // path.
        getView().displayProgress(true);
        if (!hasNetworkConnection) {
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION);
            // Offline, the cached list is passed on synchronously; there is no listener callback
            // on this path.
            onFinishedLoading(mModel.loadDataFromCache());
        } else {
            // Online, the result arrives later through mEventsListener.
            mModel.startLoadingList(mEventsListener);
        }
        // Runs on both branches, before any network response has arrived.
        TmxWebURLHelper.checkIfShowWebURL(mContext);
    }

    @Override
    public void onFinishedLoading(List<TmxEventListModel.EventInfo> eventInfoList) {
        // A listener callback can arrive after the view has gone; in that case nothing is updated.
        if (getView() == null) {
            return;
        }
        getView().displayProgress(false);

        // In case of a network error, the UI will still display the existing data
        if (!eventInfoList.isEmpty()) {
            getView().displayData(eventInfoList);
        }

        // Invites are loaded even when the event list is empty.
        getView().loadInvites();
    }

    @Override
    public void displayErrorBanner(ErrorBannerHelper.ErrorType errorType) {
        TmxSnackbar.TmxSnackbarCallback errorBannerCallback = new TmxSnackbar.TmxSnackbarCallback() {
            @Override
            public void onAction() {
                Log.d(TAG, "Retry the eventList request");
                // The flag is set before reloading, so a banner from a failed retry receives
                // getAlreadyRetried() as true.
                mModel.setAlreadyRetried(true);
                if (getView() != null) {
                    getView().displayProgress(true);
                }
                mModel.startLoadingList(mEventsListener);
            }
        };

        if (null != mContext) {
            PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);

            if (presenceSDK != null && presenceSDK.getMainView() != null) {
                // The banner is given the time of the last successful load, which the success
                // listener records.
                presenceSDK.getMainView().displayErrorBanner(errorType,
                        ErrorBannerHelper.getLastUpdate(mContext, "events_last_updated"),
                        mModel.getAlreadyRetried(), errorBannerCallback);
            }
        }
    }

    @Override
    public void refreshEventList(boolean hasNetworkConnection) {
        if (hasNetworkConnection) {
            // When member info has to be fetched again, this refresh stops here with progress
            // cleared.
            if (UserInfoManager.getInstance(mContext).regetMemberInfoIfDirty()) {
                getView().displayProgress(false);
                return;
            }

            MainView mainView = PresenceSDK.getPresenceSDK(mContext).getMainView();
            // The first refresh (count 0) is never limited. Example: with count 1 and a last
            // update 20 s ago, elapsed 20000 ms is under 60000 ms, so the quota banner shows and
            // the method returns; with count 2 the limit becomes 300000 ms.
            if (mModel.getRefreshCount() > 0) {
                long currentTimeInMillis = System.currentTimeMillis();
                long timeElapsedSinceLastUpdateInMillis =
                        currentTimeInMillis - ErrorBannerHelper.getLastUpdate(mContext, "events_last_updated");

                // One minute after the first refresh, five minutes after later ones
                long refreshLimitInMillis = DateUtil.MILLIS_ONE_MINUTE;
                if (mModel.getRefreshCount() > 1) {
                    refreshLimitInMillis = 300000L;
                }

                Log.d(TAG, "Refresh limit: " + refreshLimitInMillis / DateUtil.MILLIS_ONE_SECOND + " seconds. Time since last update: "
                        + (double) timeElapsedSinceLastUpdateInMillis / DateUtil.MILLIS_ONE_SECOND + " seconds");
                if (timeElapsedSinceLastUpdateInMillis < refreshLimitInMillis) {
                    // The quota banner appears once per blocked stretch; the flag is cleared only
                    // when a refresh goes through.
                    if (!mModel.isErrorBannerShown()) {
                        String timeAgo = DateUtil
                                .makeIntervalTimeText(mContext, timeElapsedSinceLastUpdateInMillis);
                        String line1 = mContext.getString(R.string.presence_sdk_refresh_quota_line_1, timeAgo);
                        String line2 = mContext.getString(R.string.presence_sdk_refresh_quota_line_2);
                        mainView.displayErrorBanner(line1, line2, TmxSnackbar.ButtonType.BUTTON_OK, 0);
                        mModel.setErrorBannerShown(true);
                    }
                    getView().displayProgress(false);
                    return;
                }
            }

            mModel.setErrorBannerShown(false);
            // The count rises only on refreshes that actually start loading.
            mModel.incrementRefreshCount();
            mainView.hideErrorBanner();
            loadEvents(true);
            ConfigManager.getInstance(mContext).forceRefreshApigeeConfig();
        } else {
            // Offline refreshes leave the count and the quota flag unchanged.
            getView().displayProgress(false);
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION);
        }
    }

    public void forceEventsRefresh(Boolean hasNetworkConnection) {
        // After the count is reset, the time-limit step in refreshEventList is skipped if the
        // count is zero.
        mModel.resetRefreshCount();
        refreshEventList(hasNetworkConnection);
    }

    private final TmxNetworkRequestListener mEventsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "onResponse() called with: response = [" + response + "]");
            mModel.handleResponse(response);
            // Written after the model has handled the response; refreshEventList and the banners
            // read this time.
            ErrorBannerHelper.logLastUpdate(mContext, "events_last_updated");
            onFinishedLoading(mModel.getEventInfoList());
        }

        @Override
        public void onError(final int statusCode, final String error) {
            Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            // The banner is shown before the early return, so it appears for every error.
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_EVENTS_FAILED);
            // A -1 status with no body returns early: no cached list is read and onFinishedLoading
            // is not called, so progress is cleared here.
            if (statusCode == -1 && TextUtils.isEmpty(error)) {
                Log.d(TAG, "Volley reports an empty error");
                if (getView() != null) {
                    getView().displayProgress(false);
                    getView().reportError(false);
                }
                return;
            }

            // The error body is parsed as an event-list error; its alert messages are shown only
            // if parsing yields an object.
            TmxEventListErrorResponseBody errorResponse = TmxEventListErrorResponseBody
                    .fromJson(error);

            if (errorResponse != null) {
                List<TmxAlertMessageResponseObject> responseObjectList = errorResponse
                        .getAlertMessages();

                CommonUtils.processTmxAlertMessages(mContext, responseObjectList, "");
            }

            // Falls back to the list stored on disk; if none is found, the model keeps its current
            // list, and onFinishedLoading shows it only when it is not empty.
            TmxListDataStorage<TmxEventListResponseBody.TmEvent> tmxDataStorage = new TmxListDataStorage<>(mContext, TmxEventListResponseBody.TmEvent.class);
            List<TmxEventListResponseBody.TmEvent> tmEventList = tmxDataStorage.getLatestKnownDataFromLocalFile("TmxEventList.ser");
            if (tmEventList != null) {
                mModel.populateEventInfoList(tmEventList);
            }

            onFinishedLoading(mModel.getEventInfoList());
        }
    };
}
