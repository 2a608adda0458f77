/*
 * Prefetches the user's tickets for a list of events with one GET request and caches them on disk
 * by event and order, so other screens can read them. prefetchTickets first fills static lookup
 * maps from the events and then queues the request. onResponse writes the raw body to a file and
 * enqueues TicketsCacheService; its worker reads the file back and calls processTicketsFromServer.
 * That method stores tickets, transfer and posting details, drops voided orders, requests failed
 * tickets again, and at the end sets the status, broadcasts the ticket list file and sends
 * analytics. Most state is static and shared by the singleton and the service, so makeOrdersHash
 * must run before any response is processed.
 */
package com.dranotix.presencesdk.eventlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.event_tickets.details.additional_info.AdditionalInfoRepo;
import com.dranotix.presencesdk.event_tickets.details.additional_info.PrefetchAdditionalInfoRepo;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that is also the listener for every request it creates, including retries and
 * relaunches, so success and error callbacks for all of them arrive in onResponse and onError.
 */
public class TmxTicketsPrefetcher implements TmxNetworkRequestListener {
    public static final String TAG = TmxTicketsPrefetcher.class.getSimpleName();
    private static final int MAX_NUMBER_OF_RETRYS = 4;

    /**
     * Round status read through getStatus: PROGRESS when a request is queued, FAILED on any
     * network error, PARTLY when retries run out with failed tickets left, SUCCESS otherwise. NONE
     * holds only until the first prefetch starts.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_PARTLY = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_SUCCESS = 4;

    @SuppressLint("StaticFieldLeak")
    private static TmxTicketsPrefetcher prefetcher = null;
    /**
     * Holds the application context set by the constructor. The nested service reads this field
     * directly instead of its own context, so it does no work in a process where getInstance was
     * never called.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext = null;

    /**
     * Created on first use and then reused for the initial request, relaunches and retries.
     */
    private RequestQueue mRequestQueue;

    /**
     * Refreshed on each createAllTicketsRequest call. The getHeaders override reads these static
     * fields when the request is actually sent, so creating a later request also changes the
     * headers of requests still waiting in the queue.
     */
    private static String mHostAccessToken = "";
    private static String mArchticsAccessToken = "";

    /**
     * Keyed by host order id, host legacy order id and archtics event id. All three are cleared
     * and rebuilt together by makeOrdersHash.
     */
    private static HashMap<String, ShortEvent> eventForOrderId = new HashMap<>();
    private static HashMap<String, ShortEvent> eventForTapId = new HashMap<>();
    private static HashMap<String, ShortEvent> eventForEventId = new HashMap<>();
    // Cache key:legacyOrderId(tap order id), Cache Value:ReorderId
    private static HashMap<String, String> orderIdForTapOrderId = new HashMap<>();
    // Cache key:ReorderId, Cache Value:legacyOrderId(tap order id)
    private static HashMap<String, String> tapOrderIdForOrderId = new HashMap<>();
    /**
     * Every event from the last prefetch, in list order. findEventsByOrder scans this list because
     * eventForOrderId keeps only one event per order id.
     */
    private static ArrayList<ShortEvent> allEvents = new ArrayList<>();

    /**
     * Set by onResponse and cleared only in TicketsCacheService.onDestroy. While it is true,
     * onResponse ignores incoming responses, including retry responses, so they are neither
     * written to file nor processed.
     */
    private static boolean isServiceStarted = false;

    /**
     * Reset to 0 at each prefetch or relaunch and raised by one for each retry request.
     */
    private static int retryCount;
    /**
     * Collects tickets from the initial response and all retry responses of a round. It is
     * recreated as a CopyOnWriteArrayList each time, so code iterating it sees a snapshot even
     * while the worker thread adds to it or removes from it.
     */
    private static List<TmxEventTicketsResponseBody.EventTicket> cachedTickets;

    /**
     * The intent carries only the cache file name under this key, not the response body; the
     * worker loads the body from that file.
     */
    private static final String BODY_EXTRA = "body_extra";
    /**
     * URL of the last full prefetch, kept for relaunchPrefetch. Retry URLs built from failed
     * tickets never overwrite it.
     */
    private String requestUrl = null;
    /**
     * Becomes true once the user taps the banner's retry action and is passed to later error
     * banners. Nothing in this class sets it back to false.
     */
    private boolean retryRepeated = false;

    private static int status = STATUS_NONE;
    /**
     * Captured when a prefetch starts. It is used both for the Member-Id header and in cache file
     * names, so files written during a round belong to the member who was signed in when it began.
     */
    private static String mStoredMemberId;

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized TmxTicketsPrefetcher getInstance(Context context) {
        if (prefetcher == null) {
            prefetcher = new TmxTicketsPrefetcher(context);
        }
        return prefetcher;
    }

    private TmxTicketsPrefetcher(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Start pre-fetch list of tickets for a list of events.
     * @param events list of events
     */
    void prefetchTickets(List<TmxEventListResponseBody.TmEvent> events) {
        // The order matters: the member id and the lookup maps must be in place before a response
        // can arrive, because addTicketToCache and the voided-order step resolve events through
        // those maps. The URL also depends on the barcode-v2 config flag and on NFC support.
        mStoredMemberId = UserInfoManager.getInstance(mContext).getMemberId();
        cachedTickets = new CopyOnWriteArrayList<>();
        makeOrdersHash(events);
        requestUrl = GetTicketsUrlBuilder.buildGetAllTicketsUrl(
                events,
                ConfigManager.getInstance(mContext).mBarcodeV2Enabled,
                PresenceEntry.shared.isNfcSupported(mContext)
        );
        Log.d(TAG, "PrefetchTickets Request:" + requestUrl);
        retryCount = 0;
        status = STATUS_PROGRESS;
        TmxNetworkRequest request = createAllTicketsRequest(requestUrl);
        // With no login API the method returns early and leaves status at PROGRESS, with no
        // request queued.
        if (null == request) return;

        if (null == mRequestQueue) {
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * Sends the stored URL again without rebuilding the lookup maps, so the events from the last
     * prefetchTickets call still apply. cachedTickets is emptied so the round reflects only the
     * new responses.
     */
    private void relaunchPrefetch() {
        if (requestUrl == null) {
            Log.e(TAG, "Relaunch Prefetch requested but no cached request");
            return;
        }
        cachedTickets = new CopyOnWriteArrayList<>();
        Log.d(TAG, "PrefetchTickets Relaunch Request:" + requestUrl);
        retryCount = 0;
        status = STATUS_PROGRESS;
        TmxNetworkRequest request = createAllTicketsRequest(requestUrl);
        if (null == request) return;

        if (null == mRequestQueue) {
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * Builds a GET request with an empty body. Both the success and error listeners point back to
     * this instance, and the backend switches follow which tokens are present.
     */
    private TmxNetworkRequest createAllTicketsRequest(String fullUrl) {
        Log.d(TAG, "createAllTicketsRequest() called with: fullUrl = ["
                + fullUrl + "]");
        final TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
        if (null == loginApi) {
            Log.e(TAG, "Failed to get oAuth tokens.");
            return null;
        }

        // Either token may be empty. That turns off the matching backend through enableHostRequest
        // or enableArchticsRequest and also leaves out its headers.
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // Create a GET request
        TmxNetworkRequest request = new TmxNetworkRequest(
                mContext,
                Request.Method.GET,
                fullUrl,
                "",
                new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)) {
            // Headers are built when the request is sent. Example: host token h, archtics token a,
            // environment not TEST: Authorization "Bearer h", Access-Token-Host h,
            // Access-Token-Archtics a, plus the branding color. In the TEST environment only
            // Authorization is left out. Member-Id is added whenever a member id was captured.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();

                if (null == params) {
                    params = new HashMap<>();
                }

                if (null == TmxTicketsPrefetcher.mContext) {
                    Log.e(TmxTicketsPrefetcher.TAG, "context is null.");
                    return null;
                }

                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    if(!TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.TEST)) {
                        String authorizationValue =
                                String.format("Bearer %s", mHostAccessToken);
                        params.put("Authorization", authorizationValue);
                    }
                    params.put("Access-Token-Host", mHostAccessToken);
                }

                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                    params.put("x-tmx-branding-color", PresenceSdkBrandingColor.getHexBrandingColor(TmxTicketsPrefetcher.mContext));
                }

                if (mStoredMemberId != null) {
                    if (params.containsKey("Member-Id")) {
                        params.remove("Member-Id");
                    }
                    params.put("Member-Id", mStoredMemberId);
                }
                return params;
            }
        };

        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.GET_ALL_TICKETS);
        return request;
    }

    /**
     * Status is set to FAILED before the view check, so it changes even when no main view exists
     * and no banner can be shown. The banner shows the time of the last completed round, and its
     * action relaunches the stored URL.
     */
    private void displayError() {
        Log.d(TAG, "displayError() called");
        status = STATUS_FAILED;
        if(PresenceSDK.getPresenceSDK(mContext).getMainView()!=null) {
            long lastLpdated = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
            PresenceSDK.getPresenceSDK(mContext).getMainView()
                    .displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_PREFETCH_ALL, lastLpdated, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
                        @Override
                        public void onAction() {
                            retryRepeated = true;
                            relaunchPrefetch();
                        }
                    });
        }
    }

    /**
     * The raw body goes to prefetch_tickets.ser, the same name onResponse puts in the service
     * intent. A failed write is only logged; the service is still enqueued and reads whatever the
     * file holds then.
     */
    private void serializeAndWriteToFileWithResponseObject(String response) {
        Log.d(TAG, "serializeAndWriteToFileWithResponseObject() called with: response = ["
                + response + "]");
        TmxObjectDataStorage<String> fileStorage = new TmxObjectDataStorage<String>(mContext);

        if (fileStorage == null) {
            Log.e(TAG, "Failed to create file storage object for caching prefetched tickets.");
        } else {
            if (false == fileStorage.storeLatestDataToLocalFile(
                    response, "prefetch_tickets.ser")) {
                Log.e(TAG, "Failed to cache prefetch response data to file storage.");
            }
        }
    }

    @Override
    public void onResponse(@Nullable String response) {
        Log.d(TAG, "onResponse() called with: response = ["
                + response + "]");
        // Only one processing pass is started per service lifetime. A second response is dropped
        // here until onDestroy clears the flag.
        synchronized (this) {
            if (isServiceStarted) {
                Log.d(TAG, "TicketsCacheService is already running");
                return;
            }
            isServiceStarted = true;

            // The file is written before the work is enqueued so that the worker finds the body
            // when it reads it.
            serializeAndWriteToFileWithResponseObject(response);
            TmxEventTicketsResponseBody responseBody = TmxEventTicketsResponseBody.fromJson(response);

            // The secure entry clock is synced only when the response has a rotating entry ticket.
            if (responseBody != null && responseBody.hasRotatingEntryTicket()) {
                //Sync time if there is rotating barcode
                CommonUtils.getSecureEntryClock(mContext).syncTime();
            }
            Intent intent = new Intent(mContext, TicketsCacheService.class);
            intent.putExtra(BODY_EXTRA, "prefetch_tickets.ser");
            TicketsCacheService.enqueueWork(mContext, intent);
            // Runs in parallel with the service's file processing and uses the already parsed
            // body.
            requestAdditionalInfo(responseBody);
        }
    }

    @Override
    public void onError(int statusCode, @Nullable String error) {
        Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = ["
                + error + "]");
        displayError();
    }

    /**
     * Fetches additional info only for the event of the first ticket in the response. Tickets of
     * other events in the same response get none here. An empty or null ticket list, or a null
     * first ticket, ends the method.
     */
    private void requestAdditionalInfo(@Nullable TmxEventTicketsResponseBody responseBody) {
        if (responseBody == null || responseBody.getTickets() == null
                || responseBody.getTickets().size() == 0
                || responseBody.getTickets().get(0) == null) {
            return;
        }
        // Example: tickets for events E1, E2, E1 in that order give eventId E1, and the id list
        // comes from the tickets sharing E1.
        String eventId = responseBody.getTickets().get(0).getEventId();
        List<String> ticketIdList = TmxEventTicketsResponseBody.EventTicket
                .getTicketIdsWithSameEventId(eventId, responseBody.getTickets());
        AdditionalInfoRepo remoteAdditionalInfoRepo =
                new PrefetchAdditionalInfoRepo(mContext, responseBody, eventId, ticketIdList);
        remoteAdditionalInfoRepo.fetch();
    }

    /**
     * The purpose of this method is to cache the tickets upon prefetch, split the list of tickets
     * to separate local file storage per event.
     * @param response the tickets to process.
     */
    private void processTicketsFromServer(String response) {
        // Runs on the service's worker thread. Tickets are cached first and voided orders removed
        // afterwards, so a voided order's tickets from this same response are added and then
        // deleted again. After that, failed tickets lead either to a retry request or to the end
        // of the round.
        Log.d(TAG, "processTicketsFromServer() called with: response = [" + response + "]");
        if (TextUtils.isEmpty(response)) {
            return;
        }

        TmxEventTicketsResponseBody responseBody = TmxEventTicketsResponseBody.fromJson(response);

        if (null == responseBody) {
            return;
        }

        // cache the tickets by an order id
        List<TmxEventTicketsResponseBody.EventTicket> tickets = responseBody.getTickets();
        // Every ticket goes to the ticket caches. Transfer and posting caches are touched only
        // when the ticket carries that data, which is also why those methods can assume it is set.
        if (tickets != null && !tickets.isEmpty()) {
            for (TmxEventTicketsResponseBody.EventTicket ticket : tickets) {
                addTicketToCache(ticket);

                if(ticket.mTransfer != null)
                    addTicketTransferToCache(ticket);

                if(ticket.mPosting != null)
                    addTicketPostingToCache(ticket);
            }
        }

        // cache the voided orders and subtract them in cached tickets
        List<TmxEventTicketsResponseBody.HostVoidedOrder> voided = responseBody.getVoidedOrders();
        if (voided != null && voided.size() > 0) {
            subVoidedTicketsFromCache(voided);
        }

        // fetch failed items
        List<TmxEventTicketsResponseBody.FailedTicket> failed = responseBody.getFailed();
        // Retries run while retryCount is 0 through 4, so at most five retry requests follow the
        // first one. After the fifth, retryCount is 5, the check at MAX_NUMBER_OF_RETRYS fails and
        // the round ends as STATUS_PARTLY if failed tickets remain.
        if (failed != null && GetTicketsUrlBuilder.countRepeatEntry(failed) != 0 && retryCount <= MAX_NUMBER_OF_RETRYS) {
            retryCount++;
            String url = GetTicketsUrlBuilder.buildGetAllTicketsUrlFromFailedThin(failed);
            // If no retry URL or request can be built, the method returns without setting a final
            // status, broadcasting or sending analytics, so status stays PROGRESS.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Log.d(TAG, "RETRY PrefetchTickets Request:" + url);
            TmxNetworkRequest request = createAllTicketsRequest(url);

            if (null == request) {
                return;
            }

            if (null == mRequestQueue) {
                mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
            }
            // The retry response arrives through onResponse again and comes back here, adding to
            // the same cachedTickets.
            mRequestQueue.add(request);
        } else {
            // Failed tickets are left after the last retry. The banner gets no callback, so unlike
            // a network failure it has no retry action.
            if (failed != null && GetTicketsUrlBuilder.countRepeatEntry(failed) != 0) {
                Log.e(TAG, "Prefetch number of Retry attempts exceeded!");
                status = STATUS_PARTLY;
                long lastLpdated = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
                if(PresenceSDK.getPresenceSDK(mContext).getMainView()==null){
                    Log.e(TAG, "ERROR_BANNER_PREFETCH_PARTIAL but cannot evoke ErrorBanner, view is null");
                }else {
                    PresenceSDK.getPresenceSDK(mContext).getMainView()
                            .displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_PREFETCH_PARTIAL, lastLpdated, false, null);
                }
            } else {
                // Reached when there are no failed entries, or none that count as repeatable. Only
                // here are the stored events stamped with a new last-update time.
                status = STATUS_SUCCESS;
                Log.d(TAG, "Prefetch completed tickets cached:" + (cachedTickets == null ? "None" : cachedTickets.size()));
                logLastUpdateTickets();
            }
            // Logged for both PARTLY and SUCCESS. displayError and the partial banner read this
            // timestamp as the last good update.
            ErrorBannerHelper.logLastUpdate(mContext, "prefetch_last_updated");

            // The accumulated list is written to a file and only its file name is broadcast, so
            // receivers must load the list from that file.
            Intent intent = new Intent();
            intent.setAction("com.dranotix.presencesdk.alleventsupdate");
            Bundle bundle = new Bundle();
            PresenceSdkFileUtils.storeTicketList(mContext, cachedTickets, "presence_sdk_tickets_for_barcode_view.ser");
            bundle.putString("event_tickets", "presence_sdk_tickets_for_barcode_view.ser");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // Analytics cover the whole round's list, after voided orders were removed.
            sendAnalytics(cachedTickets);
        }
    }

    /**
     * Gives every stored event in TmxEventList.ser the same current time and writes the list back.
     * If that file cannot be read, nothing is written.
     */
    private void logLastUpdateTickets() {
        Log.d("ErrorBanners", "Save last update(Prefetch)");

        long lastUpdate = System.currentTimeMillis();
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStorage = new TmxListDataStorage<>(mContext, TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> storedEventList = dataStorage.getLatestKnownDataFromLocalFile("TmxEventList.ser");

        if (storedEventList == null)
            return;

        for (TmxEventListResponseBody.TmEvent storedEvent : storedEventList) {
            storedEvent.setLastUpdate(lastUpdate);
        }

        if (!dataStorage.storeLatestDataToLocalFile(storedEventList,
                "TmxEventList.ser"))
            Log.e(TAG, "Failed to update ticket count in a local file.");
    }

    /**
     * Updates two caches: the in-memory cachedTickets, deduplicated by ticket id, and a per-event,
     * per-order file. Host tickets use mRefOrderId and find their event by order. Archtics tickets
     * use an empty order id and find their event by mEventId. A ticket whose event is not in the
     * maps is skipped in both caches.
     */
    private void addTicketToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        Log.d(TAG, "addTicketToCache() called with: ticket = ["
                + ticket + "]");
        // Example: a host ticket with ref order O1 belonging to event E gets a file name from E,
        // O1 and the member id, and refEventId becomes E's id. An archtics ticket for event A7
        // gets a name from A7, an empty order id and the member id.
        String orderId = ticket.mIsHostTicket ? ticket.mRefOrderId : "";

        if (orderId == null) {
            Log.e(TAG, "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        String cachedFileName;
        if (ticket.mIsHostTicket) {
            ShortEvent event = findEventByOrder(orderId);
            if (event == null) {
                Log.e(TAG, "storing ticket cache. ref event ID is null, this ticket won't be cached");
                return;
            }
            cachedFileName = PresenceSdkFileUtils.buildTicketsFilename(event, orderId, mStoredMemberId);
            ticket.refEventId = event.getEventId();
            // Host tickets carry no member filter, while archtics tickets copy the filter from
            // their event.
            ticket.memberIdFilter = null;
        } else {
            String eventId = ticket.mEventId;
            final ShortEvent event = findEventByEventId(eventId);
            if (event == null) {
                Log.e(TAG, "storing ticket cache. ref event ID is null, this ticket won't be cached");
                return;
            }
            cachedFileName = PresenceSdkFileUtils.buildTicketsFilename(eventId, orderId, mStoredMemberId);
            ticket.refEventId = eventId;
            ticket.memberIdFilter = event.getMemberIdFilter();
        }

        // add an event ticket in cached list for EventList UI update, if not exists yet
        boolean ticketIsInTheList = false;
        // Matching is by ticket id only. Tickets with a null id never match, so each of them is
        // added.
        for (TmxEventTicketsResponseBody.EventTicket cachedTicket: cachedTickets) {
            if (cachedTicket.mTicketId != null
                    && ticket.mTicketId != null
                    && cachedTicket.mTicketId.equals(ticket.mTicketId)) {
                ticketIsInTheList = true;
                break;
            }
        }

        if (!ticketIsInTheList) {
            cachedTickets.add(ticket);
        }

        // store the ticket to the cache for EventDetails UI to read
        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> ticketsDataStore =
                new TmxListDataStorage<>(
                        mContext, TmxEventTicketsResponseBody.EventTicket.class);

        // Merges into the file's list: an equal ticket is replaced by the new copy, otherwise the
        // ticket is appended. The whole list is then written back, and a missing file starts a new
        // list.
        boolean found = false;
        List<TmxEventTicketsResponseBody.EventTicket> currentOrderCachedTickets =
                ticketsDataStore.getLatestKnownDataFromLocalFile(cachedFileName);
        if (currentOrderCachedTickets != null) {
            for (TmxEventTicketsResponseBody.EventTicket cachedTicket: currentOrderCachedTickets) {
                if (cachedTicket.equals(ticket)) {
                    int i = currentOrderCachedTickets.indexOf(cachedTicket);
                    if (i > -1) {
                        currentOrderCachedTickets.set(i, ticket);
                    }
                    found = true;
                    break;
                }
            }
        } else {
            currentOrderCachedTickets = new CopyOnWriteArrayList<>();
        }

        if (!found) {
            currentOrderCachedTickets.add(ticket);
        }

        if (!ticketsDataStore.storeLatestDataToLocalFile(currentOrderCachedTickets, cachedFileName)) {
            Log.d(TAG, "failed to update the cached tickets in order serialized file");
        }
    }

    /**
     * Overwrites VOIDED_ORDERS.ser with this response's list. For each voided order with a known
     * event, it deletes that order's ticket file and removes the host tickets with that ref order
     * from cachedTickets. Orders with an empty id or an unknown event are skipped, but they stay
     * in the voided file.
     */
    private void subVoidedTicketsFromCache(List<TmxEventTicketsResponseBody.HostVoidedOrder> voided) {
        Log.d(TAG, "subVoidedTicketsFromCache() called with: voided = ["
                + voided + "]");
        TmxListDataStorage<TmxEventTicketsResponseBody.HostVoidedOrder> voidedOrderDataStore =
                new TmxListDataStorage<>(mContext,
                        TmxEventTicketsResponseBody.HostVoidedOrder.class);
        if (!voidedOrderDataStore.storeLatestDataToLocalFile(voided,
                "VOIDED_ORDERS.ser")) {
            Log.d(TAG, "failed to store voided orders in serialized file");
        }

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> ticketsDataStore =
                new TmxListDataStorage<>(mContext,
                        TmxEventTicketsResponseBody.EventTicket.class);

        for (TmxEventTicketsResponseBody.HostVoidedOrder voidedOrder : voided) {
            String orderId = voidedOrder.refOrderId;

            if (TextUtils.isEmpty(orderId)) {
                continue;
            }

            ShortEvent event = findEventByOrder(orderId);
            if (event == null) {
                continue;
            }
            String cachedFileName = PresenceSdkFileUtils.buildTicketsFilename(event, orderId, mStoredMemberId);

            ticketsDataStore.deleteFile(cachedFileName);

            // Matches are collected first and removed in one call after the loop.
            List<TmxEventTicketsResponseBody.EventTicket> foundTicketsToRemove = new ArrayList<>();
            for (TmxEventTicketsResponseBody.EventTicket currentTicket: cachedTickets) {
                if (currentTicket.mIsHostTicket
                        && currentTicket.mRefOrderId != null
                        && currentTicket.mRefOrderId.equals(orderId)) {
                    foundTicketsToRemove.add(currentTicket);
                }
            }
            cachedTickets.removeAll(foundTicketsToRemove);
        }
    }

    /**
     * Transfer details are kept in one file per event and backend; for example, host event E1
     * gives "E1_host_transferdetails.ser". An entry matching the transfer id gets this seat added,
     * or its status updated if the seat is already listed. Otherwise the ticket's own transfer
     * item is added with the seat appended.
     */
    private void addTicketTransferToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        Log.d(TAG, "addTicketTransferToCache() called with: ticket = ["
                + ticket + "]");
        String orderId = ticket.mIsHostTicket ? ticket.mRefOrderId : "";

        if (orderId == null) {
            Log.e(TAG, "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        // Host tickets find their event through the order map, while archtics tickets use their
        // own event id. If no event is found, nothing is written.
        String eventId = ticket.mIsHostTicket
                ? (findEventByOrder(orderId) != null) ? findEventByOrder(orderId).getEventId() : null
                : ticket.mEventId;

        if(eventId == null)
            return;

        String transferDetailsCachedFileName =
                String.format("%s_%s%s",
                        eventId,
                        ticket.mIsHostTicket
                                ? "host_transferdetails"
                                : "archtics_transferdetails",
                        ".ser");

        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStore =
                new TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem>(
                        mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);

        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> cachedTransferDetails =
                transferDetailsDataStore.getLatestKnownDataFromLocalFile(transferDetailsCachedFileName);

        if(null == cachedTransferDetails) {
            cachedTransferDetails = new CopyOnWriteArrayList<>();
        }

        TmxTransferDetailsResponseBody.TmxTransferDetailItem transferItem =
                ticket.mTransfer;

        if(null == transferItem) {
            Log.e(TAG, "transfer item from ticket in GET_ALL_TICKETS response is null.");
            return;
        }

        boolean found = false;
        for (TmxTransferDetailsResponseBody.TmxTransferDetailItem oneTransferDetail: cachedTransferDetails) {
            if(transferItem.getTransferId() != null
                    && transferItem.getTransferId().equals(oneTransferDetail.getTransferId())) {
                found = true;
                if(oneTransferDetail.getTickets() != null) {

                    boolean ticketAlreadyExists = false;
                    for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket currentTicket
                            : oneTransferDetail.getTickets()) {

                        // A seat matches only when section, row and seat labels are all non-empty
                        // and equal, ignoring case, to the ticket's labels.
                        if (!TextUtils.isEmpty(currentTicket.getSectionLabel())
                                && currentTicket.getSectionLabel().equalsIgnoreCase(ticket.mSectionLabel)
                                && !TextUtils.isEmpty(currentTicket.getRowLabel())
                                && currentTicket.getRowLabel().equalsIgnoreCase(ticket.mRowLabel)
                                && !TextUtils.isEmpty(currentTicket.getSeatLabel())
                                && currentTicket.getSeatLabel().equalsIgnoreCase(ticket.mSeatLabel)) {

                            ticketAlreadyExists = true;
                            // Only these two transfer statuses change the stored status; any other
                            // value leaves it as it was.
                            if ("TRANSFER COMPLETE".equalsIgnoreCase(ticket.mTransferStatus)) {
                                oneTransferDetail.setStatus("complete");
                            } else if("TRANSFER PENDING".equalsIgnoreCase(ticket.mTransferStatus)) {
                                oneTransferDetail.setStatus("pending");
                            }
                            break;
                        }
                    }

                    if (!ticketAlreadyExists) {
                        TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket hackTransferTicket =
                                new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();

                        hackTransferTicket.setSectionLabel(ticket.mSectionLabel);
                        hackTransferTicket.setRowLabel(ticket.mRowLabel);
                        hackTransferTicket.setSeatLabel(ticket.mSeatLabel);
                        hackTransferTicket.setIsHostTicket(ticket.mIsHostTicket);
                        hackTransferTicket.setSeatType(ticket.mSeatType);
                        oneTransferDetail.getTickets().add(hackTransferTicket);
                    }
                }
                break;
            }
        }

        // The new transfer item is stored even when its ticket list is null; in that case no seat
        // entry is added to it.
        if(!found) {
            if(transferItem.getTickets() != null) {
                TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket hackTransferTicket =
                        new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();

                hackTransferTicket.setSectionLabel(ticket.mSectionLabel);
                hackTransferTicket.setRowLabel(ticket.mRowLabel);
                hackTransferTicket.setSeatLabel(ticket.mSeatLabel);
                hackTransferTicket.setIsHostTicket(ticket.mIsHostTicket);
                hackTransferTicket.setSeatType(ticket.mSeatType);

                transferItem.getTickets().add(hackTransferTicket);
            }
            cachedTransferDetails.add(transferItem);
        }

        if(!transferDetailsDataStore.storeLatestDataToLocalFile(
                cachedTransferDetails, transferDetailsCachedFileName)) {
            Log.d(TAG, "Failed to write locally updated transfer details data.");
        }
    }

    /**
     * Same scheme as the transfer cache, with files such as "E1_host_postingdetails.ser" and
     * matching by posting id, ignoring case. Seats added here are always marked POSTED. The caller
     * invokes this only when mPosting is set.
     */
    private void addTicketPostingToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        Log.d(TAG, "addTicketPostingToCache() called with: ticket = ["
                + ticket + "]");
        String orderId = ticket.mIsHostTicket ? ticket.mRefOrderId : "";

        if (orderId == null) {
            Log.e(TAG, "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        String eventId = ticket.mIsHostTicket
                ? (findEventByOrder(orderId) != null) ? findEventByOrder(orderId).getEventId() : null
                : ticket.mEventId;

        if(eventId == null)
            return;

        String postingDetailsCachedFileName =
                String.format("%s_%s%s",
                        eventId,
                        ticket.mIsHostTicket
                                ? "host_postingdetails"
                                : "archtics_postingdetails",
                        ".ser");

        TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStore =
                new TmxListDataStorage<>(
                        mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);

        List<TmxPostingDetailsResponseBody.TmxPostingItem> cachedPostingDetails =
                postingDetailsDataStore.getLatestKnownDataFromLocalFile(postingDetailsCachedFileName);

        if(null == cachedPostingDetails) {
            cachedPostingDetails = new CopyOnWriteArrayList<>();
        }

        TmxPostingDetailsResponseBody.TmxPostingItem postingDetail =
                ticket.mPosting;

        boolean found = false;
        // locate the posting event to modify or create new posting event to add to cached posting event list.
        for (TmxPostingDetailsResponseBody.TmxPostingItem onePostingItem: cachedPostingDetails) {
            if (postingDetail != null && postingDetail.getPostingId() != null
                    && postingDetail.getPostingId().equalsIgnoreCase(onePostingItem.getPostingId())) {
                found = true;
                if(onePostingItem.getTickets() != null) {
                    boolean alreadyExistsInCachedPosting = false;
                    List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> postedTickets = onePostingItem.getTickets();
                    if (postedTickets != null) {
                        for (TmxPostingDetailsResponseBody.TmxPostingItem.Ticket postedTicket : postedTickets) {
                            if (postedTicket != null) {
                                // A seat matches only when section, row and seat labels are all
                                // non-empty and equal, ignoring case, to the ticket's labels.
                                if (!TextUtils.isEmpty(postedTicket.sectionLabel)
                                        && postedTicket.sectionLabel.equalsIgnoreCase(ticket.mSectionLabel)
                                        && !TextUtils.isEmpty(postedTicket.rowLabel)
                                        && postedTicket.rowLabel.equalsIgnoreCase(ticket.mRowLabel)
                                        && !TextUtils.isEmpty(postedTicket.seatLabel)
                                        && postedTicket.seatLabel.equalsIgnoreCase(ticket.mSeatLabel)) {
                                    alreadyExistsInCachedPosting = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!alreadyExistsInCachedPosting) {
                        TmxPostingDetailsResponseBody.TmxPostingItem.Ticket hackPostingTicket =
                                new TmxPostingDetailsResponseBody.TmxPostingItem.Ticket();

                        hackPostingTicket.sectionLabel = ticket.mSectionLabel;
                        hackPostingTicket.rowLabel = ticket.mRowLabel;
                        hackPostingTicket.seatLabel = ticket.mSeatLabel;
                        hackPostingTicket.postingStatus = "POSTED";
                        onePostingItem.getTickets().add(hackPostingTicket);
                    }
                }
                break;
            }
        }

        if(!found) {
            if(postingDetail != null && postingDetail.getTickets() != null) {
                TmxPostingDetailsResponseBody.TmxPostingItem.Ticket hackPostingTicket =
                        new TmxPostingDetailsResponseBody.TmxPostingItem.Ticket();

                hackPostingTicket.sectionLabel = ticket.mSectionLabel;
                hackPostingTicket.rowLabel = ticket.mRowLabel;
                hackPostingTicket.seatLabel = ticket.mSeatLabel;
                hackPostingTicket.postingStatus = "POSTED";
                postingDetail.getTickets().add(hackPostingTicket);
            }
            cachedPostingDetails.add(postingDetail);
        }

        if(!postingDetailsDataStore.storeLatestDataToLocalFile(cachedPostingDetails,
                postingDetailsCachedFileName)) {
            Log.d(TAG, "Failed to write the mPosting details cached file during update.");
        }
    }

    /**
     * Clears all lookup maps and rebuilds them from the given events. For each order of a host
     * event, both the order id and the legacy id map to the event, and each id maps to the other.
     * Archtics events are keyed by mArchticsEventId. A key seen again overwrites the earlier
     * value, so if two events share order id O1, eventForOrderId keeps the later one.
     */
    private void makeOrdersHash(List<TmxEventListResponseBody.TmEvent> events) {
        Log.d(TAG, "makeOrdersHash() called with: events = ["
                + events + "]");
        if (!eventForOrderId.isEmpty()) {
            eventForOrderId.clear();
        }
        if (!eventForTapId.isEmpty()) {
            eventForTapId.clear();
        }
        if (!eventForEventId.isEmpty()) {
            eventForEventId.clear();
        }
        if (!orderIdForTapOrderId.isEmpty()) {
            orderIdForTapOrderId.clear();
        }
        if (!tapOrderIdForOrderId.isEmpty()) {
            tapOrderIdForOrderId.clear();
        }
        if (!allEvents.isEmpty()) {
            allEvents.clear();
        }


        // A null events list throws here. An empty list leaves every map empty.
        for(TmxEventListResponseBody.TmEvent event : events) {
            final ShortEvent shortEvent = new ShortEvent(event);
            allEvents.add(shortEvent);

            if(event.isHostEvent()) {
                List<TmxEventListResponseBody.HostOrder> orders = event.getHostOrders();
                if (orders != null) {
                    for (TmxEventListResponseBody.HostOrder order : orders) {
                        eventForOrderId.put(order.mOrderId, shortEvent);
                        eventForTapId.put(order.mLegacyOrderId, shortEvent);

                        orderIdForTapOrderId.put(order.mLegacyOrderId, order.mOrderId);
                        tapOrderIdForOrderId.put(order.mOrderId, order.mLegacyOrderId);
                    }
                }
            } else {
                eventForEventId.put(event.mArchticsEventId, shortEvent);
            }
        }
    }

    /**
     * Find event by order
     * @param orderId order id
     * @return ShortEvent the event that belongs to this order, null if not found
     */
    public static ShortEvent findEventByOrder(String orderId) {
        // Reads the map built by makeOrdersHash, so before the first prefetch every lookup returns
        // null.
        if(orderId == null)
            return null;

        ShortEvent res = eventForOrderId.get(orderId);
        if (res == null)
            Log.e(TAG, "findEventByOrder(" + orderId + ") - not found");
        return res;
    }

    /**
     * Find event by order
     * @param orderId order id
     * @return List<ShortEvent> the events that belongs to this order, null if the order id is null
     */
    public static List<ShortEvent> findEventsByOrder(String orderId) {
        // Unlike findEventByOrder, this returns every event that lists the order and an empty list
        // when none does. An event whose orders contain the id twice is added twice, because the
        // inner loop does not stop at the first match.
        if (orderId == null) {
            return null;
        }

        List<ShortEvent> res = new ArrayList<>();
        for (ShortEvent e : allEvents) {
            if (e.getHostOrders() == null) {
                continue;
            }
            for(TmxEventListResponseBody.HostOrder ord : e.getHostOrders()) {
                if (orderId.equals(ord.mOrderId)) {
                    res.add(e);
                }
            }

        }
        return res;
    }

    /**
     * Find order ID by legacy order id
     * @param legacyId legacy order id
     * @return order ID, or an empty string if not found
     */
    public static String findOrderIdByOrderTapId(String legacyId) {
        // An empty or unknown legacy id gives an empty string, never null.
        if (TextUtils.isEmpty(legacyId)) {
            return "";
        }

        String res = orderIdForTapOrderId.get(legacyId);
        if (res == null) {
            Log.e(TAG, "findOrderIdByOrderTapId(" + legacyId + ") - not found");
            return "";
        }
        return res;
    }

    /**
     * Find event by event ID
     * @return archtics event object
     */
    public static @Nullable ShortEvent findEventByEventId(String eventId) {
        // Only archtics events are in this map, so a host event's id returns null.
        if (eventId == null)
            return null;

        ShortEvent res = eventForEventId.get(eventId);
        if (res == null)
            Log.e(TAG, "findEventByEventId(" + eventId + ") - not found");
        return res;
    }

    /**
     * Find Tap order id by Re-OrderId
     * @return Tap legacyOrderId
     */
    public static String findTapOrderIdByOrderId(String refNewId) {
        // An empty or unknown id gives an empty string, never null.
        if (TextUtils.isEmpty(refNewId)) {
            Log.e(TAG, "refNewId is null or empty.");
            return "";
        }
        String res = tapOrderIdForOrderId.get(refNewId);
        if (res == null) {
            Log.e(TAG, "findTapOrderIdByOrderId(" + refNewId + ") - not found");
            return "";
        }
        return res;
    }

    /**
     * Reads the static round status, which describes the whole current round and not a single
     * request.
     */
    public int getStatus() {
        return status;
    }

    /**
     * JobIntentService whose onHandleWork runs on a background thread. It moves the disk-heavy
     * processing of a response off the network callback and hands it to the singleton through the
     * shared file.
     */
    public static class TicketsCacheService extends JobIntentService {
        private static final String TAG = TicketsCacheService.class.getSimpleName();
        private boolean isServiceProcessing = false;
        /**
         * JobIntentService needs the same job id for all work enqueued for this class.
         */
        static final int JOB_ID = 428482;

        static void enqueueWork(Context context, Intent work) {
            Log.d(TAG, "enqueueWork() called with: context = ["
                    + context + "], work = [" + work + "]");
            enqueueWork(context, TicketsCacheService.class, JOB_ID, work);
        }

        /**
         * Returns an empty string when the file cannot be read; processTicketsFromServer then
         * returns at once.
         */
        private String retrieveResponseDataWith(String fileName) {
            Log.d(TAG, "retrieveResponseDataWith() called with: fileName = ["
                    + fileName + "]");
            TmxObjectDataStorage<String> fileStorage = new TmxObjectDataStorage<String>(mContext);
            String data = fileStorage.getLatestKnownDataFromLocalFile(fileName);

            if (data == null) {
                Log.e(TAG, "Failed to retreive prefetched cached data from file storage.");
                return "";
            } else {
                return data;
            }
        }

        @Override
        public void onStart(@Nullable Intent intent, int startId) {
            super.onStart(intent, startId);
            Log.d(TAG, "onStart() called with: intent = ["
                    + intent + "], startId = [" + startId + "]");
        }

        @Override
        public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
            Log.d(TAG, "onStartCommand() called with: intent = ["
                    + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleWork(@Nullable Intent intent) {
            Log.d(TAG, "onHandleWork() called with: intent = ["
                    + intent + "]");
            synchronized (this) {
                // Drops intents without the file-name extra and any work that arrives while this
                // instance is still handling an earlier item.
                if (intent == null || !intent.hasExtra(BODY_EXTRA) || isServiceProcessing) {
                    return;
                }
                isServiceProcessing = true;
            }

            if (mContext != null) {
                String fileName = intent.getStringExtra(BODY_EXTRA);
                String data = retrieveResponseDataWith(fileName);
                // Calls the singleton so that processing uses the same static maps, tickets list
                // and retry counter that prefetchTickets set up.
                TmxTicketsPrefetcher.getInstance(mContext).processTicketsFromServer(data);
            }

            isServiceProcessing = false;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "onDestroy() called");
            // Clearing the flag here is what lets onResponse start processing again for later
            // responses.
            isServiceStarted = false;
        }
    }

    /**
     * Builds account totals from the round's tickets. Third-party resale is checked first, so a
     * host ticket that is also third-party counts only as third-party. For archtics tickets the
     * event id goes into orderIds. Example: two archtics tickets for E1, a host ticket for E2 with
     * order O1 and a third-party ticket for E3 with order O2 give eventCount 3, ticketCount 4 and
     * orderCount 3 (E1, O1, O2).
     */
    private static void sendAnalytics(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        Log.d(TAG, "sendAnalytics() called with: tickets = [" + tickets + "]");
        if (null == tickets) {
            return;
        }

        AnalyticsConstants.AccountDetails accountDetails = new AnalyticsConstants.AccountDetails();
        Set<String> archticsEventIds = new HashSet<>();
        Set<String> hostEventIds = new HashSet<>();
        Set<String> thirdPartEventIds = new HashSet<>();
        Set<String> orderIds = new HashSet<>();

        for(TmxEventTicketsResponseBody.EventTicket eventTicket:tickets){
            if (eventTicket.mThirdPartyResale){
                thirdPartEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mOrderId);
            }
            else if (eventTicket.mIsHostTicket){
                hostEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mOrderId);
            } else {
                archticsEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mEventId);
            }
            if ("VIP".equalsIgnoreCase(eventTicket.mTicketType)){
                accountDetails.vipTicketCount++;
            }

            // SOLD counts toward both sold and posted. POSTED and PENDING POSTED count only as
            // posted.
            if (eventTicket.mPostingStatus != null) {
                if (eventTicket.mPostingStatus.equalsIgnoreCase("SOLD")) {
                    accountDetails.soldTicketCount++;
                    accountDetails.postedTicketCount++;
                } else if (eventTicket.mPostingStatus.equalsIgnoreCase("POSTED") ||
                        eventTicket.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
                    accountDetails.postedTicketCount++;
                }
            }

            if (eventTicket.mTransferStatus != null) {
                if (eventTicket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
                    accountDetails.claimedTicketCount++;
                } else if (eventTicket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
                    accountDetails.transferredTicketCount++;
                }
            }
        }

        // The three set sizes are added together, so an event id that appears in two categories is
        // counted twice.
        accountDetails.eventCount = archticsEventIds.size()+ hostEventIds.size()+ thirdPartEventIds.size();

        accountDetails.thirdPartyEventCount = thirdPartEventIds.size();
        accountDetails.archticsEventCount = archticsEventIds.size();
        accountDetails.hostEventCount = hostEventIds.size();
        accountDetails.ticketCount = tickets.size();

        accountDetails.orderCount = orderIds.size();

        TmxProxyAnalyticsApi.getInstance(mContext).trackAccountDetails(accountDetails);
    }
}
