/*
 * Presenter that feeds the event list screen from its model and handles loading, errors and manual
 * refresh. When offline it shows a no-connection banner and fills the list from the model's cache.
 * When online it starts a network load whose result comes back through the shared mEventsListener.
 * On success the reply is parsed into the model and the events_last_updated time is recorded. On
 * failure it shows a banner with a retry action and falls back to events stored in
 * TmxEventList.ser. Manual refreshes are throttled by the model's refresh count and the time since
 * that last recorded update.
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
    private TmxEventListModel mModel;

    /**
     * The view is attached separately through BasePresenter, so getView() may be null until then.
     * mEventsListener is usable from here on because field initializers run before the constructor
     * body.
     */
    TmxEventListPresenter(Context context, TmxEventListModel model) {
        mContext = context;
        mModel = model;
    }

    @Override
    public void updateEvent(TmxEventListModel.EventInfo eventInfo) {
        // The model changes first and then its whole list is redisplayed, so the view always shows
        // the model's full list rather than only the changed item.
        mModel.updateEvent(eventInfo);

        getView().displayData(mModel.getEventInfoList());
    }

    @Override
    public void updateAllEvents(List<? extends TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        // The member id is read afresh on each call and passed to the model together with the
        // tickets.
        String memberId = UserInfoManager.getInstance(mContext).getMemberId();
        mModel.updateAllEvents(memberId, eventTickets);

        getView().displayData(mModel.getEventInfoList());
    }

    @Override
    public void loadEvents(boolean isOnline) {
        // Progress is shown before branching. The offline branch hides it at once through
        // onFinishedLoading; the online branch leaves it up until mEventsListener answers.
        getView().displayProgress(true);
        if (!isOnline) {
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION);
            onFinishedLoading(mModel.loadDataFromCache());
        } else {
            mModel.startLoadingList(mEventsListener);

        }
        // This runs in both branches, right after the load starts, not after it finishes.
        TmxWebURLHelper.checkIfShowWebURL(mContext);
    }

    @Override
    public void onFinishedLoading(List<TmxEventListModel.EventInfo> eventInfoList) {
        // A network reply can arrive after the view has detached, so nothing is touched in that
        // case.
        if (getView() == null) {
            return;
        }
        getView().displayProgress(false);
        // An empty list, whether from cache or network, is reported with reportError(true). The
        // blank-error path in onError uses false instead.
        if (eventInfoList.isEmpty()) {
            getView().reportError(true);
        } else {
            getView().displayData(eventInfoList);
        }
    }

    @Override
    public void displayErrorBanner(ErrorBannerHelper.ErrorType errorType) {
        // Retry action for the banner: it reuses mEventsListener, so a retried load ends in the
        // same success or failure handling as the first attempt.
        TmxSnackbar.TmxSnackbarCallback eventListErrorSnackbarCallback = new TmxSnackbar.TmxSnackbarCallback() {
            @Override
            public void onAction() {
                Log.d(TAG, "Retry the eventList request");
                // The flag is set before the reload, so any banner raised by this retry is passed
                // alreadyRetried as true.
                mModel.setAlreadyRetried(true);
                if (getView() != null) {
                    getView().displayProgress(true);
                }
                mModel.startLoadingList(mEventsListener);
            }
        };
        // The banner is only raised when the SDK and its main view exist; otherwise the error is
        // silently skipped and only the list state changes.
        if (null != mContext) {
            PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
            if (presenceSDK != null && presenceSDK.getMainView() != null) {
                presenceSDK.getMainView().displayErrorBanner(errorType,
                        ErrorBannerHelper.getLastUpdate(mContext, "events_last_updated"),
                        mModel.getAlreadyRetried(),
                        eventListErrorSnackbarCallback);
            }
        }
    }

    @Override
    public void refreshEventList(boolean isOnline) {
        if (isOnline) {
            UserInfoManager userInfoManager = UserInfoManager.getInstance(mContext);
            // When this returns true the refresh stops here with progress hidden, and no event
            // load is started.
            if (userInfoManager.regetMemberInfoIfDirty()) {
                getView().displayProgress(false);
                return;
            }

            MainView mainView = PresenceSDK.getPresenceSDK(mContext).getMainView();
            // The very first refresh (count 0) skips the quota. From the second on, a refresh
            // within 60 s of the last successful update is refused, and from the third within 300
            // s. For example, with count 1 and the last update 45 s ago, 45000 < 60000, so it is
            // refused.
            if (mModel.getRefreshCount() > 0) {
                long now = System.currentTimeMillis();
                long lastUpdate = ErrorBannerHelper.getLastUpdate(mContext, "events_last_updated");
                long EVENTS_REFRESH_LIMIT_SHORT = 60000L;
                long EVENTS_REFRESH_LIMIT_LONG = 300000L;
                long badPullDuration = EVENTS_REFRESH_LIMIT_SHORT;
                if (mModel.getRefreshCount() > 1) {
                    badPullDuration = EVENTS_REFRESH_LIMIT_LONG;
                }
                long timeSinceLastPull = (now - lastUpdate);
                Log.d(TAG, "Refresh limit: " + badPullDuration / 1000L + " seconds. " +
                        "Time since last update: " + timeSinceLastPull / 1000.0 + " seconds");
                if (timeSinceLastPull < badPullDuration) {
                    // The quota banner is shown once per refused streak; the flag is cleared again
                    // only when a refresh gets through.
                    if (!mModel.isErrorBannerShown()) {
                        String timeSinceLastPullString = DateUtil.makeIntervalTimeText(mContext, timeSinceLastPull);
                        String repullWarning = mContext.getString(
                                R.string.presence_sdk_refresh_quota_line_1, timeSinceLastPullString);
                        String waitWarning = mContext.getString(R.string.presence_sdk_refresh_quota_line_2);
                        mainView.displayErrorBanner(repullWarning, waitWarning, TmxSnackbar.ButtonType.BUTTON_OK, 0);
                        mModel.setErrorBannerShown(true);
                    }
                    getView().displayProgress(false);
                    return;
                }
            }
            // Reset and count only when the refresh passes the quota, so refused attempts never
            // raise the limit.
            mModel.setErrorBannerShown(false);
            mModel.incrementRefreshCount();
            mainView.hideErrorBanner();
            loadEvents(true);
            // The config refresh is forced alongside the event reload on every accepted online
            // refresh.
            ConfigManager.getInstance(mContext).forceRefreshApigeeConfig();
        } else {
            getView().displayProgress(false);
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION);
        }
    }

    private final TmxNetworkRequestListener mEventsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(String response) {
            // The whole response body is written to the debug log.
            Log.d(TAG, "onResponse() called with: response = [" + response + "]");

            mModel.handleResponse(response);
            // Update last update time stamp after successfully get Event list.
            ErrorBannerHelper.logLastUpdate(mContext, "events_last_updated");
            onFinishedLoading(mModel.getEventInfoList());
        }

        @Override
        public void onError(int statusCode, String error) {
            Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            // The failure banner is shown before any parsing, including for the blank-error case
            // below.
            displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_EVENTS_FAILED);
            // A status of -1 with no body is treated as a bare transport failure. The view gets
            // reportError(false), and neither the alert messages nor the cached events are used.
            if (statusCode == -1 && TextUtils.isEmpty(error)) {
                Log.d(TAG, "Volley reports an empty error");
                if (getView() != null) {
                    getView().displayProgress(false);
                    getView().reportError(false);
                }
                return;
            }
            // extracting the alert_messages array from response
            TmxEventListErrorResponseBody responseBody = TmxEventListErrorResponseBody.fromJson(error);
            if (responseBody != null) {
                List<TmxAlertMessageResponseObject> alertMessages =
                        responseBody.getAlertMessages();
                CommonUtils.processTmxAlertMessages(mContext, alertMessages, "");
            }

            TmxListDataStorage<TmxEventListResponseBody.TmEvent> tmxEventListDataStorage = new TmxListDataStorage<TmxEventListResponseBody.TmEvent>(mContext,
                    TmxEventListResponseBody.TmEvent.class);
            // The last stored event list is the fallback. If nothing is stored, the model keeps
            // whatever list it already holds.
            List<TmxEventListResponseBody.TmEvent> tmEvents = tmxEventListDataStorage.getLatestKnownDataFromLocalFile("TmxEventList.ser");
            if (tmEvents != null) {
                mModel.populateEventInfoList(tmEvents);
            }
            // If the model's list is still empty here, onFinishedLoading reports it with
            // reportError(true).
            onFinishedLoading(mModel.getEventInfoList());
        }
    };
}
