/*
 * Prefetches every ticket for a list of events with one GET request, then stores and indexes the
 * results in local files. When barcode v2 is enabled, the GET response is first posted to an OTP
 * endpoint. The response is written to "prefetch_tickets.ser", and a JobIntentService reads that
 * file back and calls processTicketsFromServer on the prefetcher it gets from PresenceSDK.
 * Processing merges each ticket into its order or event file and into transfer and posting detail
 * files, and removes tickets of voided orders. It retries failed lookups up to a limit, then
 * broadcasts the collected tickets and sends analytics. Most state is static and shared: tokens,
 * lookup maps, the ticket buffer, status, the retry counter and the service guard. prefetchTickets
 * must run first, because it builds the maps that every lookup depends on.
 */
package com.dranotix.presencesdk.eventlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsModel;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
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
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PsdkFlavorHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Prefetch all tickets for the given list of events, using the host and/or archtics
 * access tokens and the current member id.
 * <p>
 * Appends tickets found by events/orders to each event/order-specific cache (in file storage)
 * <p>
 * Records the last update time under "prefetch_last_updated".
 */
public class TmxTicketsPrefetcher implements TmxNetworkRequestListener {

    public static final String TAG = TmxTicketsPrefetcher.class.getName();

    /**
     * Values for the shared status. It starts as NONE and becomes PROGRESS whenever a full request
     * is prepared. It becomes FAILED through displayError, PARTLY when retries run out, and
     * SUCCESS when a response leaves nothing to retry. getStatus reports it.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_PARTLY = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_SUCCESS = 4;

    /**
     * Single instance created lazily by getInstance; the static helpers below work without it.
     */
    @SuppressLint("StaticFieldLeak")
    private static TmxTicketsPrefetcher prefetcher;

    /**
     * Set only by the getInstance call that creates the instance, so later calls with another
     * context do not replace it. The nested service also uses it for file storage.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * Filled each time createAllTicketsRequest runs. The header overrides read these fields when
     * Volley sends, so every pending request uses the tokens from the most recently built request.
     */
    private static String mHostAccessToken = "";
    private static String mArchticsAccessToken = "";
    /**
     * Created lazily before the first add. onResponse adds to it directly, because a response only
     * exists for a request that was queued here.
     */
    private RequestQueue mRequestQueue;
    /**
     * Lookup maps rebuilt by makeOrdersHash. They are keyed by host order id, legacy order id and
     * archtics event id, and two of them translate between the order id and the legacy order id in
     * both directions.
     */
    private static HashMap<String, ShortEvent> eventForOrderId = new HashMap<>();
    private static HashMap<String, ShortEvent> eventForTapId = new HashMap<>();
    private static HashMap<String, ShortEvent> eventForEventId = new HashMap<>();
    private static HashMap<String, String> orderIdForTapOrderId = new HashMap<>();
    private static HashMap<String, String> tapOrderIdForOrderId = new HashMap<>();
    /**
     * Every event from the last prefetchTickets call; findEventsByOrder scans it.
     */
    private static ArrayList<ShortEvent> allEvents = new ArrayList<>();

    /**
     * URL of the last full request, kept so relaunchPrefetch can resend it from the error banner
     * action; retries use their own narrower URLs.
     */
    private String requestUrl = null;
    /**
     * Becomes true once the user has retried from the banner, and is passed to later failure
     * banners.
     */
    private boolean retryRepeated = false;
    private static int status = STATUS_NONE;

    /**
     * Tickets gathered across the first response and all retries, de-duplicated by ticket id. It
     * is emptied at each prefetch or relaunch and broadcast at the end. CopyOnWriteArrayList is
     * Serializable, which the Bundle needs.
     */
    private static List<TmxEventTicketsResponseBody.EventTicket> cachedTickets;

    /**
     * Set when a response starts being handled; cleared by the service's onDestroy or when the OTP
     * step fails. While it is set, onResponse drops new responses.
     */
    private static boolean isServiceStarted = false;

    /**
     * Compared with ">" in processTicketsFromServer, so retryCount values 0 to 4 each allow a
     * retry: five retries after the first request before the partial result.
     */
    private static final int MAX_NUMBER_OF_RETRYS = 4;
    private static int retryCount = 0;

    /**
     * Intent extra key; its value is the name of the file holding the response, not the response
     * itself.
     */
    private static final String BODY_EXTRA = "body_extra";

    /**
     * Synchronized, so concurrent first calls cannot create two instances or overwrite mContext.
     */
    public static synchronized TmxTicketsPrefetcher getInstance(Context context) {
        if (prefetcher == null) {
            prefetcher = new TmxTicketsPrefetcher();
            mContext = context;
        }

        return prefetcher;
    }

    /**
     * Requests the prefetch of all tickets for the given events: order id-s for host
     * events and event id-s for archtics events.
     *
     * @param events latest event list
     */
    void prefetchTickets(List<TmxEventListResponseBody.TmEvent> events) {
        // Member id captured once per prefetch. It is used for the Member-Id header and inside
        // every ticket cache file name; relaunch and retries reuse it.
        mStoredMemberId = UserInfoManager.getInstance(mContext).getMemberId();
        // Fresh buffer, so tickets from an earlier prefetch are not broadcast again.
        cachedTickets = new CopyOnWriteArrayList<>();

        // lookup maps between orders, legacy order ids and events
        makeOrdersHash(events);

        // The URL covers host order ids and archtics event ids for all given events, shaped by the
        // barcode v2 and NFC flags.
        this.requestUrl = GetTicketsUrlBuilder.buildGetAllTicketsUrl(events,
                PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled(), PresenceEntry.shared.isNFCEnabled(mContext));
        Log.d(TAG, "PrefetchTickets Request:" + this.requestUrl);

        // Reset before the request is built. If building fails because no login API exists,
        // nothing is queued and status stays PROGRESS.
        retryCount = 0;
        status = STATUS_PROGRESS;
        TmxNetworkRequest request = createAllTicketsRequest(this.requestUrl);
        if (null == request) {
            return;
        }
        if (null == mRequestQueue) {
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * Resends the stored full URL with a fresh buffer and retry count. The lookup maps and member
     * id from the last prefetchTickets call are kept as they are.
     */
    private void relaunchPrefetch() {
        // Null when prefetchTickets has never run.
        if (this.requestUrl == null) {
            Log.e(TAG, "Relaunch Prefetch requested but no cached request");
            return;
        }

        cachedTickets = new CopyOnWriteArrayList<>();
        Log.d(TAG, "PrefetchTickets Relaunch Request:" + this.requestUrl);

        retryCount = 0;
        status = STATUS_PROGRESS;
        TmxNetworkRequest request = createAllTicketsRequest(this.requestUrl);
        if (null == request) {
            return;
        }
        if (null == mRequestQueue) {
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * Builds the GET used for both the full request and the retries. Its two listeners route
     * success to onResponse and failure to onError of this instance.
     */
    private TmxNetworkRequest createAllTicketsRequest(String fullUrl) {
        TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
        if (null == loginApi) {
            Log.e(TAG, "Failed to get oAuth tokens.");
            return null;
        }

        // Tokens are read again for every request, so a retry picks up tokens refreshed since the
        // first request.
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        TmxNetworkRequest request =
                new TmxNetworkRequest(mContext,
                        Request.Method.GET,
                        fullUrl,
                        "",
                        new TmxNetworkResponseListener(this),
                        new TmxNetworkResponseErrorListener(this)) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The parent may return no map; a new one is used so the token headers can
                        // still be added.
                        Map<String, String> params = super.getHeaders();
                        if (null == params) {
                            params = new HashMap<>();
                        }
                        if (null == mContext) {
                            Log.e(TAG, "context is null.");
                            return null;
                        }

                        // A host token produces Access-Token-Host and, outside the mock flavor, a
                        // Bearer Authorization header. For example, token "abc" gives "Bearer
                        // abc".
                        if (!TextUtils.isEmpty(mHostAccessToken)) {
                            if (!PsdkFlavorHelper.isMockFlavor()) {
                                String authorizationValue = String.format("Bearer %s", mHostAccessToken);
                                params.put("Authorization", authorizationValue);
                            }

                            params.put("Access-Token-Host", mHostAccessToken);
                        }
                        // The branding color header is sent only when an archtics token is
                        // present.
                        if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                            params.put("Access-Token-Archtics", mArchticsAccessToken);
                            // branding color
                            params.put("x-tmx-branding-color", PresenceSdkBrandingColor.getHexBrandingColor(mContext));
                        }

                        // set the member id header when a member id is stored
                        if (mStoredMemberId != null) {
                            // Replaces any Member-Id the parent headers already carry with the
                            // stored one.
                            if (params.containsKey("Member-Id")) {
                                params.remove("Member-Id");
                            }
                            params.put("Member-Id", mStoredMemberId);
                        }

                        return params;
                    }
                };

        // Each backend flag follows whether that backend's token is non-empty.
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.GET_ALL_TICKETS);
        return request;
    }

    /**
     * Posts the whole GET response body to the OTP URL. On success its reply replaces the response
     * in the handoff file and the service is started. On failure the guard is cleared and the
     * error banner is shown, so a later response is not dropped.
     */
    private TmxNetworkRequest createEventTicketInfoOtpRequest(final String response) {
        // An empty body yields no request; onResponse then clears the guard and shows the error
        // itself.
        if (response == null || response.length() == 0) {
            return null;
        }

        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.POST, GetTicketsUrlBuilder.getTicketsOtpUrl(PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled(), PresenceEntry.shared.isNFCEnabled(mContext)),
                response, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                serializeAndWriteToFileWithResponseObject(response);

                Intent intent = new Intent(mContext, TicketsCacheService.class);
                intent.putExtra(BODY_EXTRA, "prefetch_tickets.ser");
                TicketsCacheService.enqueueWork(mContext, intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isServiceStarted = false;
                displayError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }
                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    params.put("Access-Token-Host", mHostAccessToken);
                    if (!PsdkFlavorHelper.isMockFlavor()) {
                        // Authorization reads the host token from TokenManager at send time, while
                        // Access-Token-Host uses the field captured when the GET was built.
                        String authorizationValue = String.format("Bearer %s",
                                TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                        params.put("Authorization", authorizationValue);
                    }
                }
                // Unlike the GET, no branding color or Member-Id header is added here.
                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }

                return params;
            }
        };

        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        request.setTag(RequestTag.POST_DELIVERY_TICKETS);
        return request;
    }

    /**
     * Status is set to FAILED before the view check, so getStatus reports the failure even when no
     * banner can be shown.
     */
    private void displayError() {
        status = STATUS_FAILED;
        // Timestamp written under the same key when processing finishes, shown in the banner as
        // the time of the last good data.
        long lastUpdated = ErrorBannerHelper.getLastUpdate("prefetch_last_updated");
        if (PresenceSDK.getPresenceSDK(mContext).getMainView() == null) {
            Log.e(TAG, "ERROR_BANNER_PREFETCH_ALL but cannot evoke ErrorBanner, view is null");
            return;
        }
        // The banner action marks the retry as repeated and resends the stored full request.
        PresenceSDK.getPresenceSDK(mContext).getMainView().displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_PREFETCH_ALL, lastUpdated, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
            @Override
            public void onAction() {
                TmxTicketsPrefetcher.this.retryRepeated = true;
                relaunchPrefetch();
            }
        });
    }

    /**
     * Writes the response string to the handoff file that the service reads back by the name
     * passed in BODY_EXTRA.
     */
    private void serializeAndWriteToFileWithResponseObject(String response) {
        TmxObjectDataStorage<String> fileStorage = new TmxObjectDataStorage<>(mContext);
        if (fileStorage == null) {
            Log.e(TAG, "Failed to create file storage object for caching prefetched tickets.");
        } else if (!fileStorage.storeLatestDataToLocalFile(response, "prefetch_tickets.ser")) {
            Log.e(TAG, "Failed to cache prefetch response data to file storage.");
        }
    }

    /**
     * A response that arrives while isServiceStarted is set is logged and dropped. The flag is
     * cleared in TicketsCacheService.onDestroy, or when the OTP step fails before the service is
     * started, so one response is processed per service run.
     */
    @Override
    public void onResponse(@Nullable String response) {
        Log.d(TAG, "tickets prefetch COMES:" + response);

        // Synchronizing makes the guard check and set one step, so two responses arriving together
        // cannot both start the service.
        synchronized (this) {
            if (isServiceStarted) {
                Log.d(TAG, "TicketsCacheService is already running");
                return;
            }

            isServiceStarted = true;
            // With barcode v2 the service starts only after the OTP POST succeeds; otherwise the
            // GET response is handed off directly.
            if (mContext != null && PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled()) {
                TmxNetworkRequest deliveryRequest = createEventTicketInfoOtpRequest(response);
                if (deliveryRequest != null) {
                    mRequestQueue.add(deliveryRequest);
                } else {
                    isServiceStarted = false;
                    displayError();
                }
            } else {
                serializeAndWriteToFileWithResponseObject(response);

                Intent intent = new Intent(mContext, TicketsCacheService.class);
                intent.putExtra(BODY_EXTRA, "prefetch_tickets.ser");
                TicketsCacheService.enqueueWork(mContext, intent);
            }
        }
    }

    /**
     * Any GET failure, including one for a retry request, ends the prefetch as FAILED. Tickets
     * gathered so far are neither broadcast nor sent to analytics.
     */
    @Override
    public void onError(int statusCode, @Nullable String error) {
        Log.e(TAG, "prefetch tickets ERROR comes:" + error);
        displayError();
    }

    /**
     * Runs on the service worker thread with the handoff file contents. An empty string, such as
     * the one returned for a missing file, ends processing with no broadcast.
     */
    private void processTicketsFromServer(String response) {
        if (TextUtils.isEmpty(response))
            return;

        // An unparseable body also returns silently, leaving status as PROGRESS.
        TmxEventTicketsResponseBody responseBody = TmxEventTicketsResponseBody.fromJson(response);
        if (responseBody == null)
            return;

        /**
         * Add tickets to the cache of tickets by the same order
         */
        List<TmxEventTicketsResponseBody.EventTicket> tickets = responseBody.getTickets();
        // Each ticket goes into its order or event file first, then into the transfer and posting
        // detail files when it carries those sections.
        if (tickets != null && !tickets.isEmpty()) {
            for (TmxEventTicketsResponseBody.EventTicket ticket : tickets) {
                addTicketToCache(ticket);

                if (ticket.mTransfer != null) {
                    addTicketTransferToCache(ticket);
                }

                if (ticket.mPosting != null) {
                    addTicketPostingToCache(ticket);
                }
            }
        }

        /**
         * Process voided orders if they exist.
         */
        List<TmxEventTicketsResponseBody.HostVoidedOrder> voided = responseBody.getVoidedOrders();
        // Runs after the tickets are added, so tickets of an order voided in the same response are
        // removed from the buffer again and their order file is deleted.
        if (voided != null && voided.size() > 0) {
            subVoidedTicketsFromCache(voided);
        }

        /**
         * Process failed lookups: retry those lookups
         */
        List<TmxEventTicketsResponseBody.FailedTicket> failed = responseBody.getFailed();
        // Processing finishes when nothing is left to repeat or the retry budget is spent. For
        // example, with repeatable failures on every response, retryCount goes 0 to 5 over five
        // retries, and the sixth response takes the partial branch.
        if (failed == null || GetTicketsUrlBuilder.countRepeatEntry(failed) == 0 || retryCount > MAX_NUMBER_OF_RETRYS) {
            // Retries exhausted: status PARTLY, and a banner with no retry action. The collected
            // tickets are still broadcast below, but event timestamps are not refreshed.
            if (retryCount > MAX_NUMBER_OF_RETRYS) {
                Log.e(TAG, "Prefetch number of Retry attempts exceeded!");
                status = STATUS_PARTLY;
                long lastUpdated = ErrorBannerHelper.getLastUpdate("prefetch_last_updated");
                if (PresenceSDK.getPresenceSDK(mContext).getMainView() == null) {
                    Log.e(TAG, "ERROR_BANNER_PREFETCH_PARTIAL but cannot evoke ErrorBanner, view is null");
                } else {
                    PresenceSDK.getPresenceSDK(mContext).getMainView().displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_PREFETCH_PARTIAL, lastUpdated, false, null);
                }
            } else {
                // Only a complete result refreshes the last-update time stored on each event.
                status = STATUS_SUCCESS;
                Log.d(TAG, "Prefetch completed tickets cached:" + ((null == cachedTickets) ? "None" : cachedTickets.size()));
                logLastUpdateTickets();
            }

            // The prefetch timestamp is recorded for both complete and partial results.
            ErrorBannerHelper.logLastUpdate("prefetch_last_updated");

            // Broadcast the fetched tickets so the UI can display them.

            Intent intent = new Intent();
            intent.setAction("com.dranotix.presencesdk.alleventsupdate");
            Bundle bundle = new Bundle();
            // The whole accumulated buffer is sent, not just the tickets of this response.
            bundle.putSerializable("event_tickets", (Serializable) cachedTickets);
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            sendAnalytics(cachedTickets);
            return;
        }


        // Counted before the retry is queued, so the next response sees the new count.
        retryCount++;

        // The retry URL covers only the failed lookups. If it is empty, processing stops with no
        // broadcast and status stays PROGRESS.
        String url = GetTicketsUrlBuilder.buildGetAllTicketsUrlFromFailedThin(failed);
        if (TextUtils.isEmpty(url))
            return;
        Log.d(TAG, "RETRY PrefetchTickets Request:" + url);
        TmxNetworkRequest request = createAllTicketsRequest(url);
        if (null == request) {
            return;
        }
        if (null == mRequestQueue) {
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * Stamps every event stored in "TmxEventList.ser" with the same current time and writes the
     * list back. A missing file means nothing is updated.
     */
    private void logLastUpdateTickets() {
        Log.d("ErrorBanners", "Save last update(Prefetch)");
        long lastUpdate = System.currentTimeMillis();

        TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStorage = new TmxListDataStorage<>(mContext,
                TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> storedEventList = dataStorage
                .getLatestKnownDataFromLocalFile("TmxEventList.ser");
        if (storedEventList == null)
            return;

        for (TmxEventListResponseBody.TmEvent storedEvent : storedEventList) {
            storedEvent.setLastUpdate(lastUpdate);
        }
        if (!dataStorage.storeLatestDataToLocalFile(storedEventList, "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    private void addTicketToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        // Archtics tickets use "" as the order id, so their file name carries an empty order part.
        // A host ticket without a reference order id is skipped entirely.
        String orderId = (ticket.mIsHostTicket ? ticket.mRefOrderId : "");
        if (orderId == null) {
            Log.e(TAG,
                    "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        String eventId;
        String fileName;
        // Host tickets find their event by order id and have memberIdFilter cleared. Archtics
        // tickets find it by event id and take the event's filter. Either lookup missing means the
        // ticket is neither buffered nor stored.
        if (ticket.mIsHostTicket) {
            ShortEvent event = findEventByOrder(orderId);
            if (event == null) {
                Log.e(TAG,
                        "storing ticket cache. ref event ID is null, this ticket won't be cached");
                return;
            }
            eventId = event.getEventId();
            fileName = TmxEventTicketsModel.buildTicketsFilename(event, orderId, mStoredMemberId);
            ticket.refEventId = eventId;
            ticket.memberIdFilter = null;
        } else {
            eventId = ticket.mEventId;
            ShortEvent event = findEventByEventId(eventId);
            if (event == null) {
                Log.e(TAG,
                        "storing ticket cache. ref event ID is null, this ticket won't be cached");
                return;
            }
            fileName = TmxEventTicketsModel.buildTicketsFilename(eventId, orderId, mStoredMemberId);
            ticket.refEventId = eventId;
            ticket.memberIdFilter = event.memberIdFilter;
        }

        // Buffer de-duplication is by ticket id only; tickets with a null id are always appended.
        boolean ticketIsInTheList = false;
        for (TmxEventTicketsResponseBody.EventTicket cachedTicket : cachedTickets) {
            if (cachedTicket.mTicketId != null && ticket.mTicketId != null && cachedTicket.mTicketId.equals(ticket.mTicketId)) {

                ticketIsInTheList = true;
                break;
            }
        }

        if (ticketIsInTheList == false) {
            cachedTickets.add(ticket);
        }

        // Per-file merge uses EventTicket.equals. A matching stored ticket is replaced in place so
        // newer data wins; otherwise the ticket is appended.
        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> ticketsDataStore = new TmxListDataStorage<>(
                mContext, TmxEventTicketsResponseBody.EventTicket.class);
        boolean found = false;
        List<TmxEventTicketsResponseBody.EventTicket> currentOrderCachedTickets = ticketsDataStore
                .getLatestKnownDataFromLocalFile(fileName);
        if (currentOrderCachedTickets == null) {
            currentOrderCachedTickets = new CopyOnWriteArrayList<>();
        } else {
            for (TmxEventTicketsResponseBody.EventTicket cachedTicket : currentOrderCachedTickets) {
                if (cachedTicket.equals(ticket)) {
                    // indexOf also returns the first equal element, so it points to the entry the
                    // loop just matched.
                    int i = currentOrderCachedTickets.indexOf(cachedTicket);
                    if (i > -1) {
                        currentOrderCachedTickets.set(i, ticket);
                    }
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            currentOrderCachedTickets.add(ticket);
        }

        // A write failure is only logged; the buffer still holds the ticket for the broadcast.
        if (!ticketsDataStore.storeLatestDataToLocalFile(currentOrderCachedTickets, fileName)) {
            Log.d(TAG, "failed to update the cached tickets in order serialized file");
        }
    }

    /**
     * Stores the full voided list under "VOIDED_ORDERS.ser". For each voided order whose event is
     * known, it deletes that order's ticket file and drops its host tickets from the buffer.
     */
    private void subVoidedTicketsFromCache(List<TmxEventTicketsResponseBody.HostVoidedOrder> voided) {
        // Store (overwrite) latest data about voided orders
        TmxListDataStorage<TmxEventTicketsResponseBody.HostVoidedOrder> voidedOrderDataStore = new TmxListDataStorage<>(
                mContext, TmxEventTicketsResponseBody.HostVoidedOrder.class);
        if (!voidedOrderDataStore.storeLatestDataToLocalFile(voided, "VOIDED_ORDERS.ser")) {
            Log.d(TAG, "failed to store voided orders in serialized file");
        }

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> ticketsDataStore = new TmxListDataStorage<>(
                mContext, TmxEventTicketsResponseBody.EventTicket.class);
        for (TmxEventTicketsResponseBody.HostVoidedOrder voidedOrder : voided) {
            String orderId = voidedOrder.refOrderId;
            // Orders with no id or no known event are skipped, since their file name cannot be
            // built.
            if (TextUtils.isEmpty(orderId))
                continue;

            ShortEvent event = TmxTicketsPrefetcher.findEventByOrder(orderId);
            if (event == null)
                continue;

            String fileName = TmxEventTicketsModel.buildTicketsFilename(event, orderId, mStoredMemberId);

            // Remove old tickets data file for voided order
            ticketsDataStore.deleteFile(fileName);

            // remove fetched entries found in the cachedTickets buffer
            List<TmxEventTicketsResponseBody.EventTicket> foundTicketsToRemove = new ArrayList<>();
            // Matches are collected first and removed together after the scan.
            for (TmxEventTicketsResponseBody.EventTicket currentTicket : cachedTickets) {
                if (currentTicket.mIsHostTicket) {
                    if (currentTicket.mRefOrderId != null && currentTicket.mRefOrderId.equals(orderId)) {
                        foundTicketsToRemove.add(currentTicket);
                    }
                }
            }

            cachedTickets.removeAll(foundTicketsToRemove);
        }
    }

    /**
     * Merges the ticket's transfer section into a per-event file, one per backend. For example,
     * host event "E1" uses "E1_host_transferdetails.ser".
     */
    private void addTicketTransferToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        String orderId = (ticket.mIsHostTicket ? ticket.mRefOrderId : "");
        if (orderId == null) {
            Log.e(TAG,
                    "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        // Host tickets take the event id from the order map; archtics tickets carry it directly.
        // No event id means nothing is stored.
        String eventId = (ticket.mIsHostTicket ?
                (findEventByOrder(orderId) != null ? findEventByOrder(orderId).getEventId() : null)
                : ticket.mEventId);
        if (eventId == null)
            return;
        String transferDetailsCachedFileName = String.format("%s_%s%s", eventId,
                ticket.mIsHostTicket ? "host_transferdetails" : "archtics_transferdetails",
                ".ser");

        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStore = new TmxListDataStorage<>(
                mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> cachedTransferDetails = transferDetailsDataStore
                .getLatestKnownDataFromLocalFile(transferDetailsCachedFileName);
        if (null == cachedTransferDetails) {
            cachedTransferDetails = new CopyOnWriteArrayList<>();
        }

        TmxTransferDetailsResponseBody.TmxTransferDetailItem transferItem = ticket.mTransfer;
        if (null == transferItem) {
            Log.e(TAG, "transfer item from ticket in GET_ALL_TICKETS response is null.");
            return;
        }

        // Copy the seat information of the ticket into the cached transfer details,
        // adding it where it is missing.
        boolean found = false;
        // A cached transfer matching by equals gains this ticket's seat unless a seat with the
        // same non-empty section, row and seat labels is already present; labels compare ignoring
        // case.
        for (TmxTransferDetailsResponseBody.TmxTransferDetailItem oneTransferDetail : cachedTransferDetails) {
            if (oneTransferDetail.equals(transferItem)) {
                found = true;
                // When the matched transfer has no ticket list, it counts as found but gains no
                // seat.
                if (oneTransferDetail.getTickets() != null) {
                    boolean ticketAlreadyExists = false;
                    for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket currentTicket : oneTransferDetail.getTickets()) {
                        if (!TextUtils.isEmpty(currentTicket.getSectionLabel())
                                && currentTicket.getSectionLabel().equalsIgnoreCase(ticket.mSectionLabel)
                                && !TextUtils.isEmpty(currentTicket.getRowLabel())
                                && currentTicket.getRowLabel().equalsIgnoreCase(ticket.mRowLabel)
                                && !TextUtils.isEmpty(currentTicket.getSeatLabel())
                                && currentTicket.getSeatLabel().equalsIgnoreCase(ticket.mSeatLabel)) {
                            ticketAlreadyExists = true;
                            break;
                        }
                    }

                    if (!ticketAlreadyExists) {
                        TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket hackTransferTicket = new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();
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
        // A new transfer is stored as is, with this ticket's seat appended when it already has a
        // ticket list.
        if (!found) {
            if (transferItem.getTickets() != null) {
                TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket hackTransferTicket = new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();
                hackTransferTicket.setSectionLabel(ticket.mSectionLabel);
                hackTransferTicket.setRowLabel(ticket.mRowLabel);
                hackTransferTicket.setSeatLabel(ticket.mSeatLabel);
                hackTransferTicket.setIsHostTicket(ticket.mIsHostTicket);
                hackTransferTicket.setSeatType(ticket.mSeatType);
                transferItem.getTickets().add(hackTransferTicket);
            }

            cachedTransferDetails.add(transferItem);
        }

        // The whole list is written back, so earlier transfers in the file are kept.
        if (!transferDetailsDataStore.storeLatestDataToLocalFile(cachedTransferDetails, transferDetailsCachedFileName)) {
            Log.d(TAG, "Failed to write locally updated transfer details data.");
        }
    }

    /**
     * Same merge as for transfers, but for the posting section, in files such as
     * "E1_host_postingdetails.ser". Seats added here are marked "POSTED".
     */
    private void addTicketPostingToCache(TmxEventTicketsResponseBody.EventTicket ticket) {
        String orderId = (ticket.mIsHostTicket ? ticket.mRefOrderId : "");
        if (orderId == null) {
            Log.e(TAG, "storing ticket cache. ref order ID is null, this ticket won't be cached");
            return;
        }

        String eventId = (ticket.mIsHostTicket ?
                (findEventByOrder(orderId) != null ? findEventByOrder(orderId).getEventId() : null)
                : ticket.mEventId);
        if (eventId == null)
            return;
        String postingDetailsCachedFileName = String.format("%s_%s%s", eventId,
                ticket.mIsHostTicket ? "host_postingdetails" : "archtics_postingdetails",
                ".ser");

        TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStore = new TmxListDataStorage<>(
                mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
        List<TmxPostingDetailsResponseBody.TmxPostingItem> cachedPostingDetails = postingDetailsDataStore
                .getLatestKnownDataFromLocalFile(postingDetailsCachedFileName);
        if (null == cachedPostingDetails) {
            cachedPostingDetails = new CopyOnWriteArrayList<>();
        }

        // The caller only calls this when the posting section is non-null.
        TmxPostingDetailsResponseBody.TmxPostingItem postingDetail = ticket.mPosting;

        // Check if cached posting -> postingItem -> list of tickets contains the posting ticket
        // from the GET_ALL_TICKETS response and if it does not exist, create and add it to the list.
        boolean found = false;
        for (TmxPostingDetailsResponseBody.TmxPostingItem onePostingItem : cachedPostingDetails) {
            if (onePostingItem.equals(postingDetail)) {
                found = true;
                if (onePostingItem.getTickets() != null) {
                    List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> postedTickets = onePostingItem.getTickets();
                    boolean alreadyExistsInCachedPosting = false;
                    if (postedTickets != null) {
                        // check if the ticket's seat is already among the posted tickets
                        for (TmxPostingDetailsResponseBody.TmxPostingItem.Ticket postedTicket : postedTickets) {
                            // A seat counts as already posted only when section, row and seat are
                            // all non-empty and equal ignoring case. A posted entry with any empty
                            // label never matches, so the seat is added.
                            if (postedTicket != null &&
                                !TextUtils.isEmpty(postedTicket.sectionLabel) && postedTicket.sectionLabel.equalsIgnoreCase(ticket.mSectionLabel) &&
                                !TextUtils.isEmpty(postedTicket.rowLabel) && postedTicket.rowLabel.equalsIgnoreCase(ticket.mRowLabel) &&
                                !TextUtils.isEmpty(postedTicket.seatLabel) && postedTicket.seatLabel.equalsIgnoreCase(ticket.mSeatLabel)) {
                                alreadyExistsInCachedPosting = true;
                                break;
                            }
                        }
                    }
                    if (!alreadyExistsInCachedPosting) {
                        // add tickets to cached posting details.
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

        // when cachedPostingDetails does not contain this posting yet.
        if (!found) {
            // A new posting gets this ticket's seat only when it already has a ticket list; it is
            // stored either way.
            if (postingDetail != null && postingDetail.getTickets() != null) {
                // add tickets to cached posting details.
                TmxPostingDetailsResponseBody.TmxPostingItem.Ticket hackPostingTicket = new TmxPostingDetailsResponseBody.TmxPostingItem.Ticket();
                hackPostingTicket.sectionLabel = ticket.mSectionLabel;
                hackPostingTicket.rowLabel = ticket.mRowLabel;
                hackPostingTicket.seatLabel = ticket.mSeatLabel;
                hackPostingTicket.postingStatus = "POSTED";
                postingDetail.getTickets().add(hackPostingTicket);
            }
            cachedPostingDetails.add(postingDetail);
        }

        if (!postingDetailsDataStore.storeLatestDataToLocalFile(cachedPostingDetails, postingDetailsCachedFileName)) {
            Log.d(TAG, "Failed to write the mPosting details cached file during update.");
        }
    }

    // Make hash-map: orderid -> event, tapOrderId->event,
    //                tapOrderId->newOrderId, newOrderId->tapOrderid
    private void makeOrdersHash(List<TmxEventListResponseBody.TmEvent> events) {
        // Rebuilds all lookup state from the given events, so entries from a previous event list
        // do not survive.
        if (!eventForOrderId.isEmpty())
            eventForOrderId.clear();
        if (!eventForTapId.isEmpty())
            eventForTapId.clear();
        if (!eventForEventId.isEmpty())
            eventForEventId.clear();

        // Add backward Ids translation map
        if (!orderIdForTapOrderId.isEmpty())
            orderIdForTapOrderId.clear();
        if (!tapOrderIdForOrderId.isEmpty())
            tapOrderIdForOrderId.clear();

        if (!allEvents.isEmpty())
            allEvents.clear();

        // Host events are indexed once per order, by order id and by legacy id; other events by
        // archtics event id. On duplicate keys the later event wins, so findEventByOrder returns
        // the last event listing an order.
        for (TmxEventListResponseBody.TmEvent event : events) {
            ShortEvent shortEvent = new ShortEvent(event);
            allEvents.add(shortEvent);
            if (event.getIsHostEvent()) {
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
     * Map lookup that returns null for a null id or an unknown order; misses are logged.
     */
    public static ShortEvent findEventByOrder(String orderId) {
        if (orderId == null) {
            return null;
        }

        ShortEvent res = eventForOrderId.get(orderId);
        if (res == null)
            Log.e(TAG, "findEventByOrder(" + orderId + ") - not found");
        return res;
    }

    /**
     * Scans every event's host orders, unlike findEventByOrder. It returns all events listing the
     * order, and an event appears once for each matching order it lists.
     */
    public static List<ShortEvent> findEventsByOrder(String orderId) {
        if (orderId == null) {
            return null;
        }

        List<ShortEvent> res = new ArrayList<>();
        for (ShortEvent e : allEvents) {
            if (e.getHostOrders() == null)
                continue;
            for (TmxEventListResponseBody.HostOrder ord : e.getHostOrders()) {
                if (ord.mOrderId.equals(orderId))
                    res.add(e);
            }
        }
        return res;
    }

    /**
     * Translates a legacy order id to the order id. It returns "" rather than null for empty
     * input, an unknown id or a null mapped value.
     */
    public static String findOrderIdByOrderTapId(String legacyId) {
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
     * Lookup for archtics events only; host events are not in this map.
     */
    public static ShortEvent findEventByEventId(String eventId) {
        if (eventId == null) {
            return null;
        }

        ShortEvent res = eventForEventId.get(eventId);
        if (res == null)
            Log.e(TAG, "findEventByEventId(" + eventId + ") - not found");
        return res;
    }

    /**
     * Reverse of findOrderIdByOrderTapId, with the same contract of returning "" instead of null.
     */
    public static String findTapOrderIdByOrderId(String refNewId) {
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
     * Background worker that reads the handoff file and runs ticket processing off the main
     * thread. Its onDestroy releases the prefetcher's guard.
     */
    public static class TicketsCacheService extends JobIntentService {

        /**
         * Per-instance guard: work that arrives while one item is being processed is dropped.
         */
        private boolean isServiceProcessing = false;

        /**
         * Every enqueue for this service uses this one job id, as JobIntentService expects for the
         * same class.
         */
        final static int JOB_ID = 428482;

        static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, TicketsCacheService.class, JOB_ID, work);
        }

        /**
         * Reads through the outer class's static context. It returns "" when the file is missing,
         * which processing treats as no data.
         */
        private String retrieveResponseDataWith(String fileName) {
            TmxObjectDataStorage<String> fileStorage = new TmxObjectDataStorage<>(mContext);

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
            Log.d(TAG, "Prefetch tickets Service started");
        }

        @Override
        public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleWork(@Nullable Intent intent) {
            // The check and the set happen under one lock, so only one item proceeds at a time.
            synchronized (this) {
                if (intent == null || !intent.hasExtra(BODY_EXTRA) || isServiceProcessing) {
                    return;
                }
                isServiceProcessing = true;
            }

            String fileName = intent.getStringExtra(BODY_EXTRA);
            String data = retrieveResponseDataWith(fileName);

            // Consuming data on the same service thread.
            PresenceSDK.getPresenceSDK(getApplicationContext())
                    .getPrefetcher()
                    .processTicketsFromServer(data);

            // Reached only if processing returns normally; an exception leaves the guard set on
            // this instance.
            isServiceProcessing = false;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "Tickets Prefetch Service finished");
            // Clearing the shared guard here lets the next network response start a new run.
            TmxTicketsPrefetcher.isServiceStarted = false;
        }
    }

    /**
     * Read by the header override and by every cache file name; when null, no Member-Id header is
     * sent.
     */
    private static String mStoredMemberId;

    /**
     * Builds account analytics from the buffer. Third-party resale is checked first, so such a
     * ticket counts only as third-party even if it is a host ticket.
     */
    private static void sendAnalytics(List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        if (tickets == null)
            return;

        AnalyticsConstants.AccountDetails accountDetails = new AnalyticsConstants.AccountDetails();

        Set<String> archticsEventIds = new HashSet<>();
        Set<String> hostEventIds = new HashSet<>();
        Set<String> thirdPartEventIds = new HashSet<>();
        Set<String> orderIds = new HashSet<>();

        // For example, two host tickets of event E1 in order O1 plus one archtics ticket of event
        // A1 give ticketCount 3, eventCount 2 and orderCount 2, since archtics tickets add their
        // event id as the order.
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : tickets) {
            if (eventTicket.mThirdPartyResale) {
                thirdPartEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mOrderId);
            } else if (eventTicket.mIsHostTicket) {
                hostEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mOrderId);
            } else {
                archticsEventIds.add(eventTicket.mEventId);
                orderIds.add(eventTicket.mEventId);
            }

            if ("VIP".equalsIgnoreCase(eventTicket.mTicketType)) {
                accountDetails.vipTicketCount++;
            }

            if (eventTicket.mPostingStatus != null) {
                // A SOLD ticket counts as both sold and posted.
                if (eventTicket.mPostingStatus.equalsIgnoreCase("SOLD")) {
                    accountDetails.soldTicketCount++;
                    accountDetails.postedTicketCount++;
                } else if (eventTicket.mPostingStatus.equalsIgnoreCase("POSTED")
                        || eventTicket.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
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
        // The event count is the sum of the three set sizes, so an id present in two categories is
        // counted twice.
        accountDetails.eventCount = archticsEventIds.size() + hostEventIds.size() + thirdPartEventIds.size();
        accountDetails.thirdPartyEventCount = thirdPartEventIds.size();
        accountDetails.archticsEventCount = archticsEventIds.size();
        accountDetails.hostEventCount = hostEventIds.size();
        accountDetails.ticketCount = tickets.size();
        accountDetails.orderCount = orderIds.size();

        PresenceSDK.getPresenceSDK(TmxTicketsPrefetcher.mContext).getAnalyticsApi().trackAccountDetails(accountDetails);
    }

    /**
     * Reads the shared static status, so it reflects the latest prefetch by any caller.
     */
    public int getStatus() {
        return status;
    }
}
