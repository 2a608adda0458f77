/*
 * Drives the event tickets screen: it resolves which event to show, builds a TmxEventTicketsModel
 * for it and passes the model's ticket lists on to the view. The event comes from the launching
 * intent's extras or, for a deep link or view-event intent, from the cached event list. On a cache
 * miss the presenter fetches the event list as its own network listener and retries on a Handler
 * with shrinking delays before finishing the view. After a transfer or resale cancellation it
 * clears mHasLoaded and refetches, so the next showTickets call takes the full-load path and
 * reselects the affected ticket. onDestroy drops the view and model and cancels pending retries,
 * which is why many methods check both for null.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListRepo;
import com.dranotix.presencesdk.eventlist.TmxEventListRepoImpl;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Presenter for Event Tickets Activity.
 */
class TmxEventTicketsPresenter implements TmxNetworkRequestListener {

    /**
     * Used only as the base of the retry delay: (3 − inquiries) × 5 seconds, so 1 inquiry gives 10
     * 000 ms, 2 give 5 000 ms and 3 give 0 ms.
     */
    private static final int MAX_NUMBER_OF_SUCCESS_RETRYS = 3;
    /**
     * onResponse and onError retry the event-list fetch while mNumOfEventListInquiry is at most
     * this; past it the view is finished.
     */
    private static final int MAX_NUMBER_OF_RETRYS = 3;
    /**
     * False until the first full load in showTickets; while true and no new data is asked for,
     * later lists go to reloadData instead of loadTicketDetails.
     */
    private boolean mHasLoaded = false;
    /**
     * Order id taken from the deep link fragment; cleared once its event is found or retries run
     * out.
     */
    private String mJTOrderId;
    private String mJTEventId;
    /**
     * Chooses which id fields the view-event lookup compares, parsed from the intent extra.
     */
    private PresenceSDK.EventIdType mEventIdType;

    // Indicate if outgoing TmxAlertMessages have been processed or not, ensure to process them only once.
    private AtomicBoolean hasProcessAlertMessageBefore = new AtomicBoolean();

    /**
     * The event this screen shows; null until resolved from the bundle or the fetched event list,
     * and reset at the start of each onResponse.
     */
    @Nullable
    private TmxEventListModel.EventInfo eventInfo = null;

    /**
     * Carries selected_event once the event is known; on a cache miss onResponse fills this same
     * bundle before the model is built from it.
     */
    private Bundle mEventDetailsInfoBundle;
    /**
     * Nulled in onDestroy, so asynchronous callbacks check it before use.
     */
    @Nullable
    TmxEventTicketsView mView;
    /**
     * Created only once selected_event is available, either in the constructor or in onResponse;
     * null before that and after onDestroy.
     */
    @Nullable
    private TmxEventTicketsModel mModel;

    private static final String TAG = TmxEventTicketsPresenter.class.getSimpleName();

    /**
     * Counts event-list requests: raised after the first request in getEventInfoInBundle and
     * inside each retry runnable.
     */
    private int mNumOfEventListInquiry = 0;

    /**
     * Bound to the constructing thread's Looper; it runs the delayed event-list retries and is
     * emptied in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Last ticket list handed to showTickets; the cancel methods search it to find the ticket to
     * reselect.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> data = new ArrayList<>();

    /**
     * Ticket id to reselect after a refetch; set by the cancel methods and cleared by the next
     * full load.
     */
    private String ticketIdToSelect;

    TmxEventTicketsPresenter(@NonNull TmxEventTicketsView view) {
        hasProcessAlertMessageBefore.set(false);
        mView = view;
        mEventDetailsInfoBundle = getEventInfoInBundle();
        if (null == mEventDetailsInfoBundle) {//When getEventInfo cannot receive correct event id for JTO.
            return;
        }

        // Without selected_event the bundle is a placeholder from a cache miss; the model is then
        // created in onResponse, and the loading view below covers the wait.
        if (mEventDetailsInfoBundle.getParcelable("selected_event") != null) {
            eventInfo = mEventDetailsInfoBundle.getParcelable("selected_event");
            mModel = new TmxEventTicketsModel(mView, mEventDetailsInfoBundle, this);
        }
        mView.showLoadingView();
    }

    /**
     * Returns an empty string while no model exists, for example during a deep-link fetch or after
     * onDestroy.
     */
    String getHostAccessToken() {
        if (mModel != null) {
            return mModel.getHostAccessToken();
        }
        return "";
    }

    String getArchticsAccessToken() {
        if (mModel != null) {
            return mModel.getArchticsAccessToken();
        }
        return "";
    }

    void getData() {
        if (mModel != null) {
            mModel.getData(true);
        }
    }

    void onDestroy() {
        mView = null;

        if (mModel != null) {
            mModel.onDestroy();
            mModel = null;
        }

        // Drops queued retry runnables, which would otherwise call mView after it was nulled
        // above.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    void onPause() {
        if (mModel != null) {
            mModel.onExit();
        }
    }

    void showError(TmxNotificationInfoView.NotificationInfoState errorCondition) {
        if (mView != null) {
            mView.loadError(errorCondition);
        }
    }

    void linkAccount() {
        if (mView != null) {
            mView.showVerificationCodeActivity();
        }
    }

    synchronized boolean hasLoaded() {
        return mHasLoaded;
    }

    synchronized void showTickets(List<TmxEventTicketsResponseBody.EventTicket> data,
                                  List<TmxEventTicketsResponseBody.EventTicket> resellableTickets,
                                  List<TmxEventTicketsResponseBody.EventTicket> transferrableTickets,
                                  @Nullable TmxEventTicketsResponseBody.EventTicket ticketToSelect,
                                  boolean isLoading, boolean loadNewData) {
        // Stored before the view check so later cancel lookups still see the latest list.
        this.data = data;
        if (mView == null) {
            return;
        }

        // A refresh of an already loaded screen only swaps the lists; a first load, or one forced
        // by loadNewData, rebuilds the details and sends the shown analytics.
        if (mHasLoaded && !loadNewData) {
            mView.reloadData(data, resellableTickets, transferrableTickets, ticketToSelect, isLoading);
        } else {
            mHasLoaded = true;

            // A pending id from a cancel overrides the ticketToSelect argument when it matches a
            // ticket, ignoring case; with no match the argument stays.
            if (!TextUtils.isEmpty(ticketIdToSelect)) {
                for (TmxEventTicketsResponseBody.EventTicket ticket : data) {
                    if (ticket.mTicketId != null && ticket.mTicketId.equalsIgnoreCase(ticketIdToSelect)) {
                        ticketToSelect = ticket;
                        break;
                    }
                }
            }

            // Cleared whether or not it matched, so it applies to one full load only.
            ticketIdToSelect = null;

            mView.loadTicketDetails(eventInfo, data, resellableTickets, transferrableTickets, ticketToSelect, isLoading);
            sendEventTicketShownAnalytics();
        }
    }

    void updateLocalTicketsCancelTransferStarted(String transferId) {
        // Remembers the ticket with this transfer id, ignoring case, then clears mHasLoaded so the
        // refetched list takes the full-load path and reselects it; a null or unknown id just
        // refetches with no reselection.
        if (transferId != null) {
            for (TmxEventTicketsResponseBody.EventTicket ticket : data) {
                if (ticket.mTransferId != null && ticket.mTransferId.equalsIgnoreCase(transferId)) {
                    ticketIdToSelect = ticket.mTicketId;
                    break;
                }
            }
        }
        mHasLoaded = false;
        if (mModel != null) {
            mModel.getData(false);
        }
        if (mView != null) {
            mView.showLoadingView();
        }
    }

    void updateLocalTicketsInitiateTransfer(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        if (mModel != null) {
            mModel.updateLocalTicketsInitiateTransfer(tickets);
        }
    }

    void updateLocalTicketsCancelPosting(String postingId) {
        // Same flow as the transfer cancel above, matching on the posting id instead.
        if (postingId != null) {
            for (TmxEventTicketsResponseBody.EventTicket ticket : data) {
                if (ticket.mPostingId != null && ticket.mPostingId.equalsIgnoreCase(postingId)) {
                    ticketIdToSelect = ticket.mTicketId;
                    break;
                }
            }
        }
        mHasLoaded = false;
        Log.d("Ticket", "Fetching ticket list.");
        if (mModel != null) {
            mModel.getData(false);
        }
        if (mView != null) {
            mView.showLoadingView();
        }
    }

    void updateLocalTicketsInitiatePosting(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets, String payoutPrice) {
        if (mModel != null) {
            mModel.updateLocalTicketsCreatePosting(resaleTickets, payoutPrice);
        }
    }

    /**
     * Get event info from Uri passed in within Intent or Get event info from Intent
     */
    private Bundle getEventInfoInBundle() {
        Bundle eventDetailsBundle = null;
        // Normal launch: the extras already carry the event, so they become the bundle as they
        // are.
        if (mView != null && mView.getIntent().getExtras() != null && mView.getIntent().getExtras().getParcelable("selected_event") != null) {
            return mView.getIntent().getExtras();
        }

        // Deep link: only an https URI with the expected authority is accepted; anything else
        // returns null and the constructor stops early.
        if (Intent.ACTION_VIEW.equals(mView.getIntent().getAction())) {//coming from JTO page
            Uri jtoUriData = mView.getIntent().getData();
            if (jtoUriData == null || !"https".equals(jtoUriData.getScheme()) || !"www.events-host.example".equals(jtoUriData.getAuthority())) {
                Log.d(TAG, "Incorrect scheme or authority in uri for jump to order.");
                return eventDetailsBundle;
            }

            String jtoUriPath = jtoUriData.toString();
            // The order id is everything after the first '#', so a URI ending in "#A1B2" gives
            // "A1B2"; with no '#', indexOf is −1 and the whole URI string is used, and an empty id
            // is only logged.
            mJTOrderId = jtoUriPath.substring(jtoUriPath.indexOf('#') + 1);
            Log.d(TAG, "JTO url path: " + jtoUriPath);
            if (TextUtils.isEmpty(mJTOrderId)) {
                Log.d(TAG, String.format("order id not found for jumping to order: %s", mJTOrderId));
            }

            // A non-null bundle is returned even on a cache miss, so the constructor still shows
            // the loading view while the event list is fetched.
            eventDetailsBundle = new Bundle();
            TmxEventListModel.EventInfo eventInfo = findEventInfoFromCacheFile(mJTOrderId);

            if (null == eventInfo) {
                TmxEventListRepo repo = new TmxEventListRepoImpl(mView.getApplicationContext(), TmxNetworkRequestQueue.getInstance(mView.getApplicationContext()));
                // The presenter is the listener, and onResponse repeats the cache lookup once the
                // list has been refreshed.
                repo.getEventList(this);
                mNumOfEventListInquiry++;
                Log.d(TAG, String.format("JTO orde number: %s Number of times refreshing eventlist : %s", mJTOrderId, mNumOfEventListInquiry));

            } else {
                eventDetailsBundle.putParcelable("selected_event", eventInfo);
            }
        }

        if ("android.intent.action.VIEW_EVENT".equals(mView.getIntent().getAction())) {
            // View-event intent: the id and id type come from extras, and the type string must
            // name an EventIdType constant because valueOf rejects any other.
            mJTEventId = mView.getIntent().getStringExtra("JUMPTOEVENT_search_string");

            String idTypeString = mView.getIntent().getStringExtra("JUMPTOEVENT_id_type");
            mEventIdType = PresenceSDK.EventIdType.valueOf(idTypeString);

            Log.d(TAG, "JTEvent id: " + mJTEventId);
            if (TextUtils.isEmpty(mJTEventId)) {
                Log.d(TAG, String.format("order id not found for jumping to order: %s", mJTEventId));
                // An empty id returns null rather than an empty bundle, so the constructor stops
                // early.
                return null;
            }

            eventDetailsBundle = new Bundle();
            TmxEventListModel.EventInfo eventInfo = findEventInfoFromCacheFileCustom(mJTEventId, mEventIdType);

            if (null == eventInfo) {
                TmxEventListRepo repo = new TmxEventListRepoImpl(mView.getApplicationContext(), TmxNetworkRequestQueue.getInstance(mView.getApplicationContext()));
                repo.getEventList(this);
                mNumOfEventListInquiry++;
                Log.d(TAG, String.format("JTO orde number: %s Number of times refreshing eventlist : %s", mJTOrderId, mNumOfEventListInquiry));
            } else {
                eventDetailsBundle.putParcelable("selected_event", eventInfo);
            }
        }
        return eventDetailsBundle;
    }

    @Deprecated
    private TmxEventListModel.EventInfo findEventInfoFromCacheFile(String orderId) {
        TmxEventListResponseBody.TmEvent cachedEvent = null;
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> eventListDataStore = new TmxListDataStorage<>(mView, TmxEventListResponseBody.TmEvent.class);
        // Reads the last event list saved locally; with nothing cached the loop is skipped and
        // null is returned.
        List<TmxEventListResponseBody.TmEvent> eventList = eventListDataStore.getLatestKnownDataFromLocalFile("TmxEventList.ser");
        if (eventList != null) {
            for (TmxEventListResponseBody.TmEvent event : eventList) {
                boolean foundOrderId = false;
                List<TmxEventListResponseBody.HostOrder> hostOrderList = event.mHostOrders;
                if (hostOrderList != null) {
                    for (TmxEventListResponseBody.HostOrder hostOrder : hostOrderList) {

                        // for backward compatible with orderID in Deeplink
                        if (orderId != null && orderId.equals(hostOrder.mLegacyOrderId)) {
                            // Swaps the legacy id for the current one, both here and in
                            // mJTOrderId, so the exact, case-sensitive check below matches and
                            // later lookups use the current id.
                            orderId = hostOrder.mOrderId;
                            mJTOrderId = hostOrder.mOrderId;
                        }
                        if (orderId != null && orderId.equals(hostOrder.mOrderId)) {
                            foundOrderId = true;
                            break;
                        }
                    }
                }
                if (foundOrderId) {
                    cachedEvent = event;
                    break;
                }
            }
        }

        return (cachedEvent == null) ? null : new TmxEventListModel.EventInfo(cachedEvent);
    }

    private TmxEventListModel.EventInfo findEventInfoFromCacheFileCustom(@NonNull String someId, PresenceSDK.EventIdType idType) {
        TmxEventListResponseBody.TmEvent cachedEvent = null;
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> eventListDataStore = new TmxListDataStorage<>(mView, TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> eventList = eventListDataStore.getLatestKnownDataFromLocalFile("TmxEventList.ser");

        if (eventList != null) {
            for (TmxEventListResponseBody.TmEvent event : eventList) {
                boolean foundEvent = false;

                // order compares only order ids, event compares only the event's own ids, and any
                // compares both; each comparison ignores case and the first matching event wins.
                if (idType == PresenceSDK.EventIdType.order || idType == PresenceSDK.EventIdType.any) { // no need to iterate through orders if the event id is other type
                    if (eventHasInOrders(event, someId)) {
                        foundEvent = true;
                    }
                }

                if (idType == PresenceSDK.EventIdType.event || idType == PresenceSDK.EventIdType.any) { // no need to iterate through ids if the event id is any other type
                    // A match on any one of these four event-level id fields is enough.
                    if (someId.equalsIgnoreCase(event.mHostEventId)
                            || someId.equalsIgnoreCase(event.mArchticsEventId)
                            || someId.equalsIgnoreCase(event.tapEventId)
                            || someId.equalsIgnoreCase(event.mArchticsEventCode)) {
                        foundEvent = true;
                    }
                }

                if (foundEvent) {
                    cachedEvent = event;
                    break;
                }
            }
        }

        return (cachedEvent == null) ? null : new TmxEventListModel.EventInfo(cachedEvent);
    }

    private boolean eventHasInOrders(TmxEventListResponseBody.TmEvent event, String someId) {
        List<TmxEventListResponseBody.HostOrder> hostOrderList = event.mHostOrders;

        // An event without orders cannot match by order id.
        if (hostOrderList == null) {
            return false;
        }

        for (TmxEventListResponseBody.HostOrder hostOrder : hostOrderList) {
            // for backward compatible with orderID in Deeplink
            if (someId.equalsIgnoreCase(hostOrder.mLegacyOrderId) || someId.equalsIgnoreCase(hostOrder.mOrderId) || someId.equalsIgnoreCase(hostOrder.mDisplayOrderId)) {
                // A match on the legacy, current or display order id counts, ignoring case; null
                // fields never match because equalsIgnoreCase(null) returns false.
                return true;
            }
        }

        return false;
    }

    private void sendEventTicketShownAnalytics() {
        if (mView == null) {
            return;
        }

        Intent it = new Intent("com.dranotix.presencesdk.eventanalytic.action.MANAGETICKETSCREENSHOWED");

        // With a bundle but no resolved event nothing is sent at all; with no bundle the broadcast
        // goes out without extras.
        if (mEventDetailsInfoBundle != null) {
            if (null == eventInfo) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("event_id", eventInfo.mEventId);
            bundle.putString("event_name", eventInfo.mEventName);
            bundle.putStringArrayList("event_order_id", (ArrayList<String>) eventInfo.mHostOrderIds);
            bundle.putString("event_image_url", eventInfo.mEventImageLink);

            // get formatted date
            String strVenueDate;
            // Uses the context-aware formatter when a base context exists, and a null formatted
            // date just leaves event_date out.
            if (mView != null && mView.getBaseContext() != null) {
                strVenueDate = DateUtil.getFormattedDate(mView.getBaseContext(), eventInfo.mEventDate);
            } else {
                strVenueDate = DateUtil.getFormattedDate(eventInfo.mEventDate);
            }
            if (null != strVenueDate) {
                bundle.putString("event_date", strVenueDate);
            }

            it.putExtras(bundle);
        }

        PresenceEventAnalytics mEventAnalytics = new PresenceEventAnalytics(mView);
        mEventAnalytics.sendAnalyticEvent(it);

        // The second tracking call needs the model for event details; without a model only the
        // broadcast is sent.
        if (mModel == null) {
            return;
        }

        AnalyticsConstants.EventDetails eventDetails = mModel.getEventDetails();
        TmxProxyAnalyticsApi.getInstance(mView.getApplicationContext()).trackEventDetails(eventDetails);
    }

    @Override
    public void onResponse(String response) {
        if (mView == null) {
            return;
        }
        // Reset so a stale event never survives a failed lookup.
        eventInfo = null;

        if (mJTEventId != null) {
            Log.d(TAG, "JumpToEvent - got response from Server");
            eventInfo = findEventInfoFromCacheFileCustom(mJTEventId, mEventIdType);
        }

        // When both ids are set, the order lookup runs last and its result wins.
        if (mJTOrderId != null) {
            eventInfo = findEventInfoFromCacheFile(mJTOrderId);
        }

        // Found: the model is built from the now complete bundle and fetches tickets, and clearing
        // the ids ends the deep-link lookup.
        if (eventInfo != null) {
            mEventDetailsInfoBundle.putParcelable("selected_event", eventInfo);
            mModel = new TmxEventTicketsModel(mView, mEventDetailsInfoBundle, this);
            mModel.getData(true);
            mJTEventId = null;
            mJTOrderId = null;

        } else if (mNumOfEventListInquiry <= MAX_NUMBER_OF_RETRYS) {
            retryLoadEventList();

        } else {
            // Out of retries: the user is told and the screen closes.
            mJTEventId = null;
            mJTOrderId = null;
            TmxToast.showLong(mView, "Failed to get event info to show order in JTO scenario.");
            mView.finish();
        }
    }

    @Override
    public void onError(int statusCode, String error) {
        if (mView == null) {
            return;
        }
        // Uses the same retry limit as onResponse, but on exhaustion the screen closes without a
        // toast.
        if (mNumOfEventListInquiry <= MAX_NUMBER_OF_RETRYS) {
            retryLoadEventList();
        } else {
            Log.e(TAG, "There is a failure due to an error response from the server in event info inquiry for JTO scenario.");
            mView.finish();
        }
    }

    void reloadTickets() {
        if (mModel != null) {
            mModel.getData(false);
        }
    }

    private void retryLoadEventList() {
        Runnable runnable = new Runnable() {
            public void run() {
                TmxEventListRepo repo = new TmxEventListRepoImpl(mView.getApplicationContext(), TmxNetworkRequestQueue.getInstance(mView.getApplicationContext()));
                repo.getEventList(TmxEventTicketsPresenter.this);
                Log.w(TAG, String.format("JTO orde number: %s Number of times refreshing eventlist : %s", mJTOrderId, mNumOfEventListInquiry));
                // Counted inside the runnable, so a retry that onDestroy cancels before it runs is
                // never counted.
                mNumOfEventListInquiry++;
            }
        };
        // The delay is computed when scheduling, (MAX_NUMBER_OF_SUCCESS_RETRYS − count) seconds ×
        // 5: count 1 gives 10 000 ms, count 2 gives 5 000 ms, count 3 gives 0 ms.
        handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(MAX_NUMBER_OF_SUCCESS_RETRYS - mNumOfEventListInquiry) * 5);
    }

    void processTmxAlertMessage(List<TmxAlertMessageResponseObject> messageObjects) {
        // compareAndSet lets only the first call through, even when calls race, and later message
        // lists are ignored; an unresolved event passes an empty event id.
        if (hasProcessAlertMessageBefore.compareAndSet(false, true)) {
            String eventId = (eventInfo != null) ? eventInfo.mEventId : "";
            CommonUtils.processTmxAlertMessages(mView, messageObjects, eventId);
        }
    }

    void allRequestsCompleted() {
        // Shows the banner only with a wallet, when it was never shown before and not on the
        // event's game day; the shown flag is saved before display so later calls skip it.
        if (null != mView && null != mModel && mModel.hasWallet()
                && !mModel.hasAddToPhoneBannerShownBefore()
                && !DateUtil.isGameDay(mModel.getEventDate(), true)) {
            mModel.saveAddToPhoneBannerDisplayed();
            mView.displayAddToPhoneBanner(mView.getApplicationContext().getResources().getString(R.string.presence_sdk_save_to_phone_banner_message), true);
        }
    }
}
