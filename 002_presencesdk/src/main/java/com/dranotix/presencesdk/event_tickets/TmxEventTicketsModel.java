/*
 * Loads the tickets of one event and shapes them into the lists that TmxEventTicketsPresenter
 * displays. getData queues one tickets request per host order, or a single one for other events.
 * Each successful reply is cached, sorted into lists by populateEventTicketList, and then passed
 * to makeTransferRequests, which starts the posting and transfer-detail calls. Results build up in
 * mLoadingTempData, while three flags record that tickets, postings and transfers have arrived.
 * When the shared request queue reports that its ticket-info requests are finished,
 * onTicketInfoRequestsFinished moves that buffer into mData and shows it, or picks an error state.
 * Failures and showOfflineData fall back to .ser files, which the updateLocalTickets* methods also
 * patch after a transfer or posting changes.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventlist.GetTicketsUrlBuilder;
import com.dranotix.presencesdk.eventlist.ShortEvent;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.NetworkCodes;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsListener;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsPresenter;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PsdkFlavorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data model for the event tickets screen.  Fetches data to be consumed by
 * TmxEventTicketsPresenter.
 */

public class TmxEventTicketsModel implements TmxNetworkRequestQueue.TicketInfoRequestsListener {

    private static final String TAG = TmxEventTicketsModel.class.getSimpleName();
    private Context mContext;
    /**
     * Host and Archtics tokens are read at construction and read again in every getData. The
     * header overrides of each request read these fields when the request is sent, so they carry
     * the tokens from the latest getData.
     */
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    /**
     * The event passed in under "selected_event". recomputeCount overwrites its count fields,
     * logLastUpdateTickets stamps its lastUpdate, and updateEventGlobally broadcasts the whole
     * object.
     */
    private TmxEventListModel.EventInfo mEventInfo;
    /**
     * The shared queue instance. This model registers with it as the ticket-info listener, and
     * onDestroy detaches it again.
     */
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxEventTicketsPresenter mPresenter;
    /**
     * The lists currently on screen. A finished load replaces this object with mLoadingTempData,
     * and the updateLocalTickets* methods change it in place between loads.
     */
    private TmxEventTicketsData mData = new TmxEventTicketsData();
    /**
     * The buffer for the load in progress. Every network and cache path appends into it. It is
     * replaced by a new instance at the end of showOfflineData and of
     * onTicketInfoRequestsFinished, so replies handled after that fill a fresh buffer.
     */
    private TmxEventTicketsData mLoadingTempData = new TmxEventTicketsData();
    /**
     * Counts replies that carried voided orders in the current load. getData resets it to zero.
     */
    private int mNumOfVoidedOrders = 0;
    /**
     * Counts the ticket replies in the current load that carried tickets or voided orders. For
     * host events, makeTransferRequests waits until this equals the number of host order ids. For
     * example, with three orders the transfer call starts only on the third such reply.
     */
    private int mNumOfResponse = 0;
    private Handler mHandler;
    /**
     * Built in getData for non-host events. It is queued by makeTransferRequests and again by the
     * retry action of the postings error banner.
     */
    private TmxNetworkRequest mPostingArchticsRequest;
    /**
     * Ids sent to the host transfer-details call. Each host order contributes its legacy id, or
     * its order id when the legacy id is empty. The ids of voided orders are removed as their
     * replies arrive.
     */
    private List<String> mLegacyOrderids;
    /**
     * Limits each failure cycle to one banner from getData, processError or the postings error
     * path. Each banner's retry action clears it again.
     */
    private boolean bannerAlreadyShown = false;
    /**
     * Becomes true after the first retry and is passed to every banner shown after that.
     */
    private boolean retryRepeated = false;
    private TmxFakeTicketHelper mTmxFakeTicketHelper;
    /**
     * Set only by onTicketInfoRequestsFinished, when a full load is shown and was not cancelled.
     * It is cleared at the start of each transfer and posting phase. onExit broadcasts the event
     * only while it is true.
     */
    private AtomicBoolean mCompletedAllEndpointCalls = new AtomicBoolean(false);

    /**
     * These three completion flags are set on success and on failure alike, and getData resets
     * them. onTicketInfoRequestsFinished shows the buffer only when all three are true.
     */
    private boolean mTransfersLoaded = false;
    private boolean mPostingsLoaded = false;
    private boolean mTicketsLoaded = false;

    /**
     * 0 after a successful tickets reply. After a failure it holds 1, or the HTTP status when one
     * was received. onTicketInfoRequestsFinished uses 0 to choose the voided-order message over
     * the generic error when there is nothing to show.
     */
    private int ticketListStatus = 0;

    /**
     * Reads the tokens, the selected event and the shared queue, and registers as the queue's
     * ticket-info listener. With a null presenter or view it returns early. mEventInfo,
     * mRequestQueue and mHandler then stay null, and getData relies on all three.
     */
    TmxEventTicketsModel(Context context, Bundle data, TmxEventTicketsPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
        mCompletedAllEndpointCalls.set(false);

        if (null == mPresenter || null == mPresenter.mView) {
            Log.e(TAG, "Presenter or view object is null.");
            return;
        }

        // The host token is fetched through the view's application context and the Archtics token
        // through the given context. Both come from the TokenManager singleton.
        mHostAccessToken = TokenManager.getInstance(mPresenter.mView.getApplicationContext())
                .getAccessToken(TMLoginApi.BackendName.HOST);

        mArchticsAccessToken = TokenManager.getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // The same key that updateEventGlobally uses for its extra, so the broadcast carries this
        // object back out.
        mEventInfo = data.getParcelable("selected_event");

        mTmxFakeTicketHelper = new TmxFakeTicketHelper(mContext, mEventInfo);
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        // From here on the shared queue reports the completion of ticket-info requests to
        // onTicketInfoRequestsFinished on this model.
        mRequestQueue.setTicketInfoListener(this);
        // A no-argument Handler is bound to the looper of the constructing thread, so the delayed
        // polling requests in processTicketsFromServer run on that thread.
        mHandler = new Handler();
    }

    /**
     * Detaches this model from the shared queue, then cancels pending ticket-info requests.
     * Runnables already posted to mHandler for polling are not removed here.
     */
    public void onDestroy() {
        if (mRequestQueue != null) {
            mRequestQueue.removeTicketsInfoListener();
            mRequestQueue.cancelTicketInfoRequests();
        }
    }


    /**
     * Broadcasts the event with its recomputed counts, but only after a full, uncancelled load has
     * been shown.
     */
    void onExit() {
        if (mCompletedAllEndpointCalls.get()) {
            updateEventGlobally();
        }
    }

    /**
     * Reads TokenManager on every call instead of returning the fields captured by getData.
     */
    String getHostAccessToken() {
        return TokenManager.getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.HOST);
    }

    String getArchticsAccessToken() {
        return TokenManager.getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Rebuilds the screen from cached files only. Host events read one tickets file per host order
     * id and fall back to a synthetic card for voided orders; other events read one file keyed by
     * an empty order id. Cached postings (non-host only) and cached transfer details are then
     * folded in. getData calls this before it queues any request, and the buffer is reset at the
     * end so network replies start from an empty one.
     */
    private void showOfflineData(boolean isConnected) {
        // Set only for orders with no cached tickets, to whether that order was absent from the
        // voided list, so the last such order decides. For example, A uncached and not voided,
        // then B uncached but voided, leaves false.
        boolean displayError = false;
        if (mEventInfo.mIsHostEvent && mEventInfo.mHostOrderIds != null) {
            for(String orderid : mEventInfo.mHostOrderIds) {

                /**
                 * Get Tickets
                 */
                TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStorage
                        = new TmxListDataStorage<>(mContext,  TmxEventTicketsResponseBody.EventTicket.class);
                List<TmxEventTicketsResponseBody.EventTicket> ticketsResult
                        = dataStorage.getLatestKnownDataFromLocalFile(buildTicketsFilename(mEventInfo,
                        orderid, UserInfoManager.getInstance(mContext).getMemberId()));

                if (ticketsResult == null) {
                    // no cached tickets for this order, create a fake ticket if the order was voided
                    boolean voidedOrder = false;
                    TmxListDataStorage<TmxEventTicketsResponseBody.HostVoidedOrder> voidedDataStorage
                            = new TmxListDataStorage<>(mContext,  TmxEventTicketsResponseBody.HostVoidedOrder.class);
                    List<TmxEventTicketsResponseBody.HostVoidedOrder> voidedInfoResult
                            = voidedDataStorage.getLatestKnownDataFromLocalFile("VOIDED_ORDERS.ser");
                    if (voidedInfoResult != null) {
                        for (TmxEventTicketsResponseBody.HostVoidedOrder voidedInfo : voidedInfoResult) {
                            if(!TextUtils.isEmpty(voidedInfo.mOrderId) && voidedInfo.mOrderId.equalsIgnoreCase(orderid) ) {
                                voidedOrder = true;
                                List<TmxEventTicketsResponseBody.HostVoidedOrder> voidedOrders = new ArrayList<>();
                                voidedOrders.add(voidedInfo);
                                // A one-element list gives each voided order its own card. The
                                // loop below merges these cards into one.
                                TmxEventTicketsResponseBody.EventTicket fakeVoidedTicket = mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(voidedOrders);
                                mLoadingTempData.mShowableTicketsList.add(fakeVoidedTicket);
                                break;
                            }
                        }

                    }
                    displayError = !voidedOrder;
                } else {
                    // Cached host tickets also go into the master list, because
                    // processTransferDetails and processTransferDetailsError read mAllTicketsList.
                    mLoadingTempData.mAllTicketsList.addAll(ticketsResult);
                    populateEventTicketList(ticketsResult);
                }
            }

            // merge all voided order tickets into the first one
            TmxEventTicketsResponseBody.EventTicket voidOrderTicket = null;
            // Keeps the first voided card and moves the order ids of every later voided card into
            // it. The later cards are removed through the iterator, which avoids a
            // ConcurrentModificationException. For example, cards for [B] and [A] become one card
            // holding [A, B] after the sort below.
            for (Iterator<TmxEventTicketsResponseBody.EventTicket> itr = mLoadingTempData.mShowableTicketsList.iterator(); itr.hasNext(); ) {
                TmxEventTicketsResponseBody.EventTicket item = itr.next();
                if (item.isVoidedOrder && voidOrderTicket == null) {
                    voidOrderTicket = item;
                } else if (item.isVoidedOrder){
                    voidOrderTicket.voidedOrderIds.addAll(item.voidedOrderIds);
                    itr.remove();
                }
            }

            if(voidOrderTicket != null )
                Collections.sort(voidOrderTicket.voidedOrderIds);
        } else {
            /**
             * Get Tickets
             */
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStorage
                    = new TmxListDataStorage<>(mContext,  TmxEventTicketsResponseBody.EventTicket.class);
            // The empty order id matches the single request that getData sends for non-host
            // events, so both read and write the same file.
            List<TmxEventTicketsResponseBody.EventTicket> ticketsResult
                    = dataStorage.getLatestKnownDataFromLocalFile(buildTicketsFilename(mEventInfo,
                    "", UserInfoManager.getInstance(mContext).getMemberId()));

            if (ticketsResult == null) {
                displayError = true;
            } else {
                populateEventTicketList(ticketsResult);
            }
        }

        if(!mEventInfo.mIsHostEvent) {
            // Tries one posting file per BackendName value, using the host prefix for HOST and the
            // Archtics prefix for every other value. For example, event E1 reads
            // E1_archtics_postingdetails.ser.
            for (TMLoginApi.BackendName backendName : TMLoginApi.BackendName.values()) {
                String postingDetailsFileNamePrepend;
                String postingDetailsSerializedFileName;
                if (backendName == TMLoginApi.BackendName.HOST) {
                    postingDetailsFileNamePrepend = "host_postingdetails";
                } else {
                    postingDetailsFileNamePrepend = "archtics_postingdetails";
                }
                postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");

                /**
                 * Restore stored posting details
                 */
                TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStorage =
                        new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);

                List<TmxPostingDetailsResponseBody.TmxPostingItem> storedPostingDetails
                        = postingDetailsDataStorage.getLatestKnownDataFromLocalFile(postingDetailsSerializedFileName);

                if(null != storedPostingDetails)  {
                    // Each file found replaces mPostingDetails instead of appending to it.
                    // processPostingDetails therefore adds synthetic cards only for that file's
                    // items.
                    mLoadingTempData.mPostingDetails = storedPostingDetails;
                    processPostingDetails();
                }
            }
        }

        /**
         * Get Transfer details
         */
        String transferDetailsSerializedFileName;
        // Uses the same naming as TransferDetailsReceiver and the updateLocalTickets* methods, so
        // all of them share one transfer file per event and backend.
        if (mEventInfo.mIsHostEvent) {
            transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, "host_transferdetails", ".ser");
        } else {
            transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, "archtics_transferdetails", ".ser");
        }

        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStorage =
                new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);

        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> storedTransferDetails
                 = transferDetailsDataStorage.getLatestKnownDataFromLocalFile(transferDetailsSerializedFileName);

        // Without a transfer file, the transferred tickets are taken from the ticket statuses in
        // mAllTicketsList instead.
        if(null != storedTransferDetails) {
            processTransferDetails(storedTransferDetails);
        } else {
            /**
             * If no transfer detail file exist then process TransferDetailError.
             */
            processTransferDetailsError();
        }

        // The offline error replaces the view only when data is missing and the device is offline.
        // When data is missing but the device is online, nothing is shown, and the requests that
        // getData queues next fill the screen.
        if (displayError && !isConnected) {
            mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR);
        } else if (!displayError) {
            // The buffer object itself becomes mData. The reset at the end of this method then
            // gives the loader a fresh buffer, so later appends do not touch what is displayed.
            mData = mLoadingTempData;
            Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());

            mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, null, isConnected);
        }

        mLoadingTempData = new TmxEventTicketsData();
    }

    /**
     * Starts a load. It cancels pending ticket requests, resets the counters and flags and both
     * buffers, may show a no-connection banner, and can draw cached data first before queuing the
     * tickets requests. When offline with showCachedData, it stops after the cache. When offline
     * without it, it still queues requests. Postings and transfers start later, in
     * makeTransferRequests, once tickets replies arrive.
     */
    public void getData(final boolean showCachedData) {
        mRequestQueue.cancelTicketInfoRequests();

        mNumOfVoidedOrders = 0;

        mTicketsLoaded = false;
        mPostingsLoaded = false;
        mTransfersLoaded = false;

        // mData is cleared in place, but showOfflineData below may replace it with its own buffer.
        mData.clear();
        mLoadingTempData = new TmxEventTicketsData();

        mNumOfResponse = 0;

        final boolean isConnected = TmxNetworkUtil.isDeviceConnected(mContext);
        // The banner appears once until its retry action clears bannerAlreadyShown. The retry
        // reruns getData with the same showCachedData value.
        if(!isConnected && !bannerAlreadyShown) {
            if(mPresenter.mView != null) {
                bannerAlreadyShown = true;
                // A lastUpdate of 0 means logLastUpdateTickets has not stamped this event yet, so
                // the time stored under prefetch_last_updated is shown instead.
                long lastUpdate = mEventInfo.lastUpdate == 0 ? ErrorBannerHelper.getLastUpdate("prefetch_last_updated") : mEventInfo.lastUpdate;
                mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION,
                        lastUpdate,
                        retryRepeated,
                        new TmxSnackbar.TmxSnackbarCallback() {
                        @Override
                        public void onAction() {
                            bannerAlreadyShown = false;
                            retryRepeated = true;
                            getData(showCachedData);
                        }
                    });
            }
        }

        // Cached data is drawn first so the screen fills before any network reply. When the device
        // is offline, that is all this call does.
        if (mEventInfo != null && showCachedData) {
            showOfflineData(isConnected);
            if(!isConnected)
                return;
        }

        // Tokens are read again so that the header overrides of the requests queued below send the
        // current values.
        mHostAccessToken = TokenManager.getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.HOST);

        mArchticsAccessToken = TokenManager.getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // Leaves mData with a non-null, empty posting list before the new load starts.
        if(mData.mPostingDetails == null) {
            mData.mPostingDetails = new ArrayList<>();
        }

        mData.mPostingDetails.clear();

        // A host event gets one request per host order, and a host event with no orders gets none.
        // The single non-host request uses an empty order id, the same key that showOfflineData
        // reads.
        if(mEventInfo.mIsHostEvent) {
            if (mEventInfo.mHostOrders != null && !mEventInfo.mHostOrders.isEmpty()) {
                for (TmxEventListResponseBody.HostOrder order : mEventInfo.mHostOrders) {
                    mRequestQueue.addNewRequest(createEventTicketInfoRequests(order.mOrderId, null));
                }
            }
        } else {
            // Note: we do not pass the order id input for Archtics event.
            mRequestQueue.addNewRequest(createEventTicketInfoRequests("", null));
        }
        // Built here but read only after all host replies, by makeTransferRequests, and voided
        // replies remove entries from it. For example, orders {id 1, legacy L1} and {id 2, empty
        // legacy} give [L1, 2].
        if (mEventInfo.mIsHostEvent) {
            mLegacyOrderids = new ArrayList<>();
            if (mEventInfo.mHostOrders != null && !mEventInfo.mHostOrders.isEmpty()) {
                for (TmxEventListResponseBody.HostOrder order : mEventInfo.mHostOrders) {
                    if(!TextUtils.isEmpty(order.mLegacyOrderId)) {
                        mLegacyOrderids.add(order.mLegacyOrderId);
                    } else {
                        mLegacyOrderids.add(order.mOrderId);
                    }
                }
            }
        } else {
            // For non-host events the postings request is only built here. makeTransferRequests
            // queues it once tickets arrive and the stored member is allowed to resell.
            mPostingArchticsRequest = createPostingInfoRequest(GetTicketsUrlBuilder.buildGetPostingsUrlArchtics(mEventInfo.mEventId),
                    TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * Stamps event data onto each ticket and sorts it into the buffer's lists: transfer-state and
     * posting-state tickets, plain showable tickets, and transferrable and resellable ones.
     * Tickets that share a posting id and are POSTED, PENDING POSTED or SOLD are folded into one
     * bundled card per posting, and these cards are appended last with a seat range label. A
     * ticket with an empty transfer or posting status is only logged.
     */
    private void populateEventTicketList(List<TmxEventTicketsResponseBody.EventTicket> ticketsList) {
        // Keyed by posting id. The first ticket seen for a posting becomes that posting's card and
        // collects the later tickets' counts and seats.
        Map<String, TmxEventTicketsResponseBody.EventTicket> bundledMapTicketCards = new HashMap<>();

        for (final TmxEventTicketsResponseBody.EventTicket item : ticketsList) {
            // For every ticket set it's eventInfo from mEventInfo.
            item.mEventDescription = mTmxFakeTicketHelper.prepareEventDateTimeDescription();
            item.mEventName = mEventInfo.mEventName;
            item.mEventImageLink = mEventInfo.mEventImageLink;
            item.mIsPastEvent = mEventInfo.mIsPastEvent;
            item.mArtistId = mEventInfo.mArtistId;
            item.mArtistName = mEventInfo.mArtistName;
            item.mEventDate = mEventInfo.mEventDate;
            item.mVenue = mEventInfo.mEventVenue;
            item.mVenueDetails = mEventInfo.mEventVenueDetails;
            // Voided tickets go straight to the showable list, but they still pass through the
            // status checks below.
            if (item.isVoidedOrder) {
                mLoadingTempData.mShowableTicketsList.add(item);
            }

            // Based on ticket's transfer/posting statuses, create a list to be displayed as
            // EventTicketCards, a list of resellable tickets, and a list of transferrable tickets.
            // If either status is not set, this is malformed data and the ticket is skipped.
            if (!TextUtils.isEmpty(item.mTransferStatus)
                    && !TextUtils.isEmpty(item.mPostingStatus)) {
                // add this ticket to the transfer tickets list to be displayed
                if ("TRANSFER COMPLETE"
                        .equalsIgnoreCase(item.mTransferStatus)) {
                    // Each transferred ticket counts as one. recomputeCount adds
                    // mTransferClaimedCount and mTransferSentCount into the event's transfer
                    // count.
                    item.mTransferClaimedCount = 1;
                    mLoadingTempData.mShowableTransferStateTickets.add(item);
                } else if ("TRANSFER PENDING"
                        .equalsIgnoreCase(item.mTransferStatus)) {
                    item.mTransferSentCount = 1;
                    mLoadingTempData.mShowableTransferStateTickets.add(item);
                }

                // add this ticket to the posted tickets list to be displayed
                if("POSTED"
                    .equalsIgnoreCase(item.mPostingStatus)
                    || "SOLD".
                    equalsIgnoreCase(item.mPostingStatus)) {
                    // These cards are used only when no posting details arrive. In that case the
                    // postings handlers append this list to the showable list.
                    mLoadingTempData.mShowablePostingStateTickets.add(item);
                }

                // Bundling needs a posting id as well as a posting status. Host tickets that are
                // POSTED but have an empty posting id fall through to the else branch below.
                if (!TextUtils.isEmpty(item.mPostingId) && ("POSTED"
                        .equalsIgnoreCase(item.mPostingStatus)
                        || "PENDING POSTED".equalsIgnoreCase(item.mPostingStatus)
                        || "SOLD".equalsIgnoreCase(item.mPostingStatus))) {
                    // Later tickets of the same posting add to the first ticket's counts and seat
                    // list and are not shown on their own. For example, seats 12, 13 and 14 POSTED
                    // under one posting id, with counts starting at 0, give one card with
                    // mResaleListedCount 3 and seats [12, 13, 14].
                    if (bundledMapTicketCards.containsKey(item.mPostingId)) {
                        TmxEventTicketsResponseBody.EventTicket tempBundledTicketCard = bundledMapTicketCards.get(item.mPostingId);
                        if (tempBundledTicketCard != null) {
                          if ("POSTED"
                              .equalsIgnoreCase(item.mPostingStatus)) {
                              tempBundledTicketCard.mResaleListedCount++;
                          } else if ("PENDING POSTED".
                              equalsIgnoreCase(item.mPostingStatus)) {
                              tempBundledTicketCard.mResaleListedCount++;
                          } else if("SOLD".
                              equalsIgnoreCase(item.mPostingStatus)) {
                              tempBundledTicketCard.mResaleSoldCount++;
                          }

                            // The collected seat labels become the card's range label in the loop
                            // at the end of this method.
                            tempBundledTicketCard.mBundledSeatLabelList.add(item.mSeatLabel);
                        }
                    } else {
                        if ("POSTED"
                            .equalsIgnoreCase(item.mPostingStatus)) {
                            item.mResaleListedCount++;
                        } else if ("PENDING POSTED"
                            .equalsIgnoreCase(item.mPostingStatus)) {
                            item.mResaleListedCount++;
                        } else if("SOLD".
                            equalsIgnoreCase(item.mPostingStatus)) {
                            item.mResaleSoldCount++;
                        }
                        item.mBundledSeatLabelList.add(item.mSeatLabel);
                        bundledMapTicketCards.put(item.mPostingId, item);
                    }
                }
                else {
                    // add this ticket to the tickets list to be displayed
                    if (mEventInfo.mIsHostEvent
                            && (item.mTransferStatus.equalsIgnoreCase("AVAILABLE")
                                || item.mTransferStatus.equalsIgnoreCase("NOT AVAILABLE"))) {
                        if (!TextUtils.isEmpty(item.mPostingStatus)) {
                            if (item.mPostingStatus.equalsIgnoreCase("POSTED")) {
                                item.mResaleListedCount++;
                            } else if (item.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
                                item.mResaleListedCount++;
                            } else if (item.mPostingStatus.equalsIgnoreCase("SOLD")) {
                                item.mResaleSoldCount++;
                            }
                        }

                        mLoadingTempData.mShowableTicketsList.add(item);
                    } else if (!mEventInfo.mIsHostEvent
                            && (item.mTransferStatus.equalsIgnoreCase("AVAILABLE")
                                || item.mTransferStatus.equalsIgnoreCase("NOT AVAILABLE"))) {
                        // Archtics event tickets are added to mShowableTicketsList only if
                        // they are not posted, sold or pending a posting change
                        if(!item.mPostingStatus.equalsIgnoreCase("POSTED")
                                && !item.mPostingStatus.equalsIgnoreCase("SOLD")
                                && !item.mPostingStatus.equalsIgnoreCase("PENDING POSTED")
                                && !item.mPostingStatus.equalsIgnoreCase("PENDING CANCELED")){
                            mLoadingTempData.mShowableTicketsList.add(item);}
                    } else if ((item.mPostingStatus.equalsIgnoreCase("AVAILABLE") ||
                            item.mPostingStatus.equalsIgnoreCase("NOT AVAILABLE"))
                            && !item.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")
                            && !item.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")){
                        mLoadingTempData.mShowableTicketsList.add(item);
                    }

                    // add this ticket to the transferrable tickets list
                    if (!TextUtils.isEmpty(item.mTransferStatus)
                            && item.mTransferStatus.equals("AVAILABLE")
                            && !TextUtils.isEmpty(item.mPostingStatus)
                            && !item.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
                        mLoadingTempData.mTransferrableTickets.add(item);

                    }

                    // add this ticket to the resellable tickets list
                    if (!TextUtils.isEmpty(item.mPostingStatus)
                            && item.mPostingStatus.equals("AVAILABLE")
                            && !TextUtils.isEmpty(item.mTransferStatus)) {
                        if(!item.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
                            mLoadingTempData.mResellableTickets.add(item);
                        }
                    }
                }
            }
            else {
                // Logs whether each status is empty, not the status values themselves.
                Log.d(TAG, String.format("Transfer Status: %s Posting Status: %s", TextUtils.isEmpty(item.mTransferStatus), TextUtils.isEmpty(item.mPostingStatus)));
            }
        }


        // HashMap iteration order is unspecified, so bundled cards arrive in no fixed order. Every
        // caller sorts the showable list with EventTicketComparator before display.
        for(String key : bundledMapTicketCards.keySet()) {
             TmxEventTicketsResponseBody.EventTicket ticket =   bundledMapTicketCards.get(key);
            // The sort is lexicographic, and the card gets a label from the first to the last
            // seat. For example, ["14", "12", "13"] sorts to ["12", "13", "14"] and the card is
            // labelled "12-14". A single seat keeps its own label.
            if(ticket.mBundledSeatLabelList.size() > 1 ) {
                Collections.sort (ticket.mBundledSeatLabelList);
                ticket.mSeatLabel = ticket.mBundledSeatLabelList.get(0) + "-"
                        + ticket.mBundledSeatLabelList.get(ticket.mBundledSeatLabelList.size() - 1);
            }
            mLoadingTempData.mShowableTicketsList.add(ticket) ;
        }
    }

    /**
     * Returns false when otherTicket equals, by EventTicket.equals, a ticket already in the
     * buffer's transfer-state list, and true otherwise.
     */
    private boolean isTicketNotPresent(List<TmxEventTicketsResponseBody.EventTicket> transferList,
                                       TmxEventTicketsResponseBody.EventTicket otherTicket) {
        for(TmxEventTicketsResponseBody.EventTicket transferTicket: mLoadingTempData.mShowableTransferStateTickets) {
            if(transferTicket.equals(otherTicket)) {
                return false ;
            }
        }
        return true ;
    }

    /**
     * Adds one synthetic card per transfer-detail item. It then shows each transfer-state ticket
     * from the tickets call only when it matches no ticket of any item by section, row and seat,
     * compared case-insensitively, and copies the transfer recipient onto those tickets. A
     * transfer present in both sources is therefore shown once, as the synthetic card. Counts are
     * recomputed at the end.
     */
    private void processTransferDetails(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> mTmxTransferDetailItems) {
        mLoadingTempData.mTransferDetails.addAll(mTmxTransferDetailItems);

        /**
         * Create Fake Claimed Transfer Ticket
         */
        for(TmxTransferDetailsResponseBody.TmxTransferDetailItem item: mTmxTransferDetailItems) {
            // The helper receives mAllTicketsList, so the card it builds can draw on the tickets
            // already loaded into the buffer.
            mLoadingTempData.mShowableTicketsList.add(mTmxFakeTicketHelper.createFakeTicket(item, mLoadingTempData.mAllTicketsList));
        }

        /**
         * dedupe tickets if already created from the transferDetails call.
         */
        for (TmxEventTicketsResponseBody.EventTicket ticketFromGetTickets: mLoadingTempData.mShowableTransferStateTickets) {

            // Tickets that lack a section, row or seat label can never match, so they are always
            // shown as their own card.
            boolean isFakeTransferTicket = false;

            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem ticketFromTransferDetails: mTmxTransferDetailItems){
                // Need to verify that sectionLabel, rowLabel and seatLabel are non-null before calling
                // equalsIgnoreCase because all 3 fields are compared below when attempting
                // to match ticket objects.
                if(!TextUtils.isEmpty(ticketFromGetTickets.mSectionLabel) && !TextUtils.isEmpty(ticketFromGetTickets.mRowLabel)
                        && !TextUtils.isEmpty(ticketFromGetTickets.mSeatLabel)) {
                    List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> transferTickets = ticketFromTransferDetails.getTickets();
                    if(null != transferTickets && !transferTickets.isEmpty()) {
                        for(TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket transferTicket: transferTickets) {
                            if (ticketFromGetTickets.mSectionLabel.equalsIgnoreCase(transferTicket.getSectionLabel())
                                    && ticketFromGetTickets.mRowLabel.equalsIgnoreCase(transferTicket.getRowLabel())
                                    && ticketFromGetTickets.mSeatLabel.equalsIgnoreCase(transferTicket.getSeatLabel())) {
                                isFakeTransferTicket = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Only tickets that no transfer-detail item covers reach the screen from this list.
            if(!isFakeTransferTicket) {
                if (ticketFromGetTickets.mTransfer != null && ticketFromGetTickets.mTransfer.getRecipient() != null) {
                    ticketFromGetTickets.setRecipient(ticketFromGetTickets.mTransfer.getRecipient());
                }
                mLoadingTempData.mShowableTicketsList.add(ticketFromGetTickets);
            }
        }
        recomputeCount();
    }

    /**
     * The fallback when no transfer details are available. Each ticket in mAllTicketsList whose
     * transfer status is TRANSFER COMPLETE or TRANSFER PENDING, and whose posting status is
     * AVAILABLE or NOT AVAILABLE, gets the event data and is shown as its own card with its
     * claimed or sent count incremented.
     */
    private void processTransferDetailsError() {
        /**
         * Show transferred tickets from the tickets call instead
         */
        for(TmxEventTicketsResponseBody.EventTicket ticket: mLoadingTempData.mAllTicketsList) {

            // If either status is not set, this is malformed data and the ticket is skipped.
            if (!TextUtils.isEmpty(ticket.mTransferStatus) && !TextUtils.isEmpty(ticket.mPostingStatus)) {
                if ((ticket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE") ||
                        ticket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) &&
                        (ticket.mPostingStatus.equalsIgnoreCase("AVAILABLE")
                                || ticket.mPostingStatus.equalsIgnoreCase("NOT AVAILABLE"))){
                    ticket.mEventDescription = mTmxFakeTicketHelper.prepareEventDateTimeDescription();
                    ticket.mEventName = mEventInfo.mEventName;
                    ticket.mEventImageLink = mEventInfo.mEventImageLink;
                    ticket.mIsPastEvent = mEventInfo.mIsPastEvent;
                    ticket.mArtistId = mEventInfo.mArtistId;
                    ticket.mArtistName = mEventInfo.mArtistName;
                    if(ticket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
                        ticket.mTransferClaimedCount++;
                    } else if(ticket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
                        ticket.mTransferSentCount++;
                    }
                    mLoadingTempData.mShowableTicketsList.add(ticket);
                }
            } else {
                Log.d(TAG, String.format("Transfer Status: %s Posting Status: %s", TextUtils.isEmpty(ticket.mTransferStatus), TextUtils.isEmpty(ticket.mPostingStatus)));
            }
        }
        recomputeCount();
    }

    /**
     * Applies a transfer that was just started. The first selected ticket becomes a TRANSFER
     * PENDING card covering all selected seats, the matching seats leave the shown, transferrable
     * and resellable lists, and the presenter is refreshed with that card selected. Then the
     * cached tickets file and the transfer-details file are rewritten, so that a later offline
     * load reflects the transfer.
     */
    void updateLocalTicketsInitiateTransfer(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {

        if(null == selectedTickets || selectedTickets.isEmpty()) {
            return;
        }

        // The combined list also includes mAllTicketsList. Removing one of those tickets from a
        // list that does not hold it changes nothing.
        List<TmxEventTicketsResponseBody.EventTicket> tickets = new ArrayList<>();
        tickets.addAll(mData.mAllTicketsList);
        tickets.addAll(mData.mShowableTicketsList);

        TmxEventTicketsResponseBody.EventTicket toSelectTicket = null;

        TmxEventTicketsResponseBody.EventTicket updatePositionTicket = selectedTickets.get(0);
        updatePositionTicket.mTransferStatus = "TRANSFER PENDING";
        // For example, three selected seats give a sent count of 3. recomputeCount uses this
        // count, and so does updateLocalTicketsCancelTransfer when it shrinks the label back.
        updatePositionTicket.mTransferSentCount = selectedTickets.size();

        // Uses the first and last seats in selection order, not sorted order. For example, "5" and
        // "7" give "5-7".
        if (selectedTickets.size() > 1) {
            updatePositionTicket.mSeatLabel = updatePositionTicket.mSeatLabel + "-"
                    + selectedTickets.get(selectedTickets.size() - 1).mSeatLabel;
        }

        // remove the transferred seats from the displayed lists
        for(TmxEventTicketsResponseBody.EventTicket mainTicket : tickets) {
            for(TmxEventTicketsResponseBody.EventTicket toBeUpdatedTicket : selectedTickets) {
                // The fallback key joins seat, section and row, for example "5-A-10", and is used
                // when seat ids do not match.
                String mainSeatId = String.format("%s-%s-%s", mainTicket.mSeatLabel, mainTicket.mSectionLabel, mainTicket.mRowLabel);
                String toBeUpdatedTicketSeatId = String.format("%s-%s-%s", toBeUpdatedTicket.mSeatLabel, toBeUpdatedTicket.mSectionLabel, toBeUpdatedTicket.mRowLabel);
                // && binds tighter than ||. A ticket matches either by a non-empty seat id equal
                // to getTransferSeatId, or by the composed key.
                if (!TextUtils.isEmpty(mainTicket.mSeatId) && mainTicket.mSeatId.equalsIgnoreCase(toBeUpdatedTicket.getTransferSeatId())
                        || (mainSeatId.equalsIgnoreCase(toBeUpdatedTicketSeatId))) {
                    mData.mShowableTicketsList.remove(mainTicket);
                    mData.mTransferrableTickets.remove(mainTicket);
                    mData.mResellableTickets.remove(mainTicket);
                }
            }
        }

        toSelectTicket = updatePositionTicket;

        // set response to UI
        mData.mShowableTicketsList.add(updatePositionTicket);
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
        mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, toSelectTicket, false);

        if(!selectedTickets.isEmpty()) {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore;
            dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            String orderIdMapped = "";
            // Host events cache tickets per order, so the first ticket's order id is matched
            // against each host order's legacy id to find the file. Without a match, neither file
            // is written. Non-host events use the empty order id.
            if(mEventInfo.mIsHostEvent) {
                // get OrderId to update from tickets array
                if (mEventInfo.mHostOrders != null) {
                    for (TmxEventListResponseBody.HostOrder mHostOrder : mEventInfo.mHostOrders) {
                        if (selectedTickets.get(0).mOrderId != null && selectedTickets.get(0).mOrderId.equalsIgnoreCase(mHostOrder.mLegacyOrderId)) {
                            orderIdMapped = mHostOrder.mOrderId;
                            break;
                        }
                    }
                }

                if(TextUtils.isEmpty(orderIdMapped)) {
                    Log.d(TAG, "No mapped order id found to update order cached file");
                    return;
                }
            }
            String ticketsFileName = buildTicketsFilename(mEventInfo,
                    orderIdMapped, UserInfoManager.getInstance(mContext).getMemberId());
            List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStore.getLatestKnownDataFromLocalFile(ticketsFileName);

            if (ticketsList != null) {
                for (TmxEventTicketsResponseBody.EventTicket transferredTicket: selectedTickets) {
                    // checkTransferSeatId
                    for (TmxEventTicketsResponseBody.EventTicket ucTicket : ticketsList) {
                        // Only the status changes in the cached tickets. The range label and the
                        // sent count stay on the in-memory card.
                        if (ucTicket.getTransferSeatId().equalsIgnoreCase(transferredTicket.getTransferSeatId())) {
                            ucTicket.mTransferStatus = "TRANSFER PENDING";
                            break;
                        }
                    }
                }
            }

            if (ticketsList != null) {
                if (!dataStore.storeLatestDataToLocalFile(ticketsList, ticketsFileName)) {
                    // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                    Log.d(TAG, "failed to update the cached tickets in order serialized file");
                }
            }

            // update storage cached file for transfer details
            String transferDetailsFileNamePrepend;
            if (mEventInfo.mIsHostEvent) {
                transferDetailsFileNamePrepend = "host_transferdetails";
            } else {
                transferDetailsFileNamePrepend = "archtics_transferdetails";
            }
            String transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
            TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStorage =
                    new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
            List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tempTransferDetailItems =
                    transferDetailsDataStorage.getLatestKnownDataFromLocalFile(transferDetailsSerializedFileName);
            if(null == tempTransferDetailItems) {
                Log.i(TAG, "Failed to read transfer details cached file.");
                tempTransferDetailItems = new ArrayList<>();
            }
            // Appends a pending transfer item, so that a later load that reads this file shows the
            // card through processTransferDetails. It carries the first ticket's transfer id,
            // which the cancel path looks up.
            TmxTransferDetailsResponseBody.TmxTransferDetailItem transferDetailItem = new TmxTransferDetailsResponseBody.TmxTransferDetailItem();
            transferDetailItem.setStatus("pending");
            // convert order tickets to transferdetail ticket
            transferDetailItem.setTickets(convertOrderTicketsToTransferDetailsTickets(selectedTickets));
            transferDetailItem.setTransferId(updatePositionTicket.mTransferId);
            transferDetailItem.setTransferDate(updatePositionTicket.mTransferDate);
            tempTransferDetailItems.add(transferDetailItem);

            // append also to in memory data if refresh is called.
            mData.mTransferDetails.add(transferDetailItem);

            if(!transferDetailsDataStorage.storeLatestDataToLocalFile(tempTransferDetailItems, transferDetailsSerializedFileName)) {
                // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                Log.d(TAG, "Failed to write locally updated transfer details data.");
            }
        }
    }

    /**
     * Maps each ticket to a transfer-details ticket. The seat id comes from getTransferSeatId,
     * which updateLocalTicketsCancelTransfer matches later. A ranged seat label keeps only the
     * part before its first '-', so "5-7" becomes "5".
     */
    private List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> convertOrderTicketsToTransferDetailsTickets(List<TmxEventTicketsResponseBody.EventTicket> orderTickets) {

        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> transferDetailsTickets = new ArrayList<>();

        for(TmxEventTicketsResponseBody.EventTicket orderTicket: orderTickets) {
            TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket transferDetailsTicket = new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();
            transferDetailsTicket.setEventId(orderTicket.mEventId);
            transferDetailsTicket.setEventName(orderTicket.mEventName);
            transferDetailsTicket.setIsHostTicket(orderTicket.mIsHostTicket);
            transferDetailsTicket.setSectionLabel(orderTicket.mSectionLabel);
            transferDetailsTicket.setRowLabel(orderTicket.mRowLabel);
            if(!TextUtils.isEmpty(orderTicket.mSeatLabel) && orderTicket.mSeatLabel.contains("-")) {
                transferDetailsTicket.setSeatLabel(orderTicket.mSeatLabel.substring(0, orderTicket.mSeatLabel.indexOf("-")));
            } else {
                transferDetailsTicket.setSeatLabel(orderTicket.mSeatLabel);
            }
            transferDetailsTicket.setOrderId(orderTicket.mOrderId);
            transferDetailsTicket.setSeatId(orderTicket.getTransferSeatId());
            transferDetailsTickets.add(transferDetailsTicket);
        }

        return transferDetailsTickets;
    }

    /**
     * Reverses a transfer locally. Tickets with the given transfer id return to AVAILABLE, a
     * ranged label shrinks to its first seat, and the presenter is refreshed. Then the matching
     * item is dropped from the cached transfer details, and the seats of that item are set back to
     * AVAILABLE in the cached tickets file.
     */
    void updateLocalTicketsCancelTransfer(String transferId) {

        List<TmxEventTicketsResponseBody.EventTicket> tickets = new ArrayList<>();
        tickets.addAll(mData.mAllTicketsList);
        tickets.addAll(mData.mShowableTicketsList);

        for (TmxEventTicketsResponseBody.EventTicket ticket: tickets) {
            if (ticket.mTransferId != null && ticket.mTransferId.equalsIgnoreCase(transferId)) {
                ticket.mTransferStatus = "AVAILABLE";
                ticket.mTransferId = null;

                String seatLabel = ticket.mSeatLabel;
                List<String> seats = new ArrayList<>();

                if(!TextUtils.isEmpty(seatLabel) && seatLabel.contains("-")) {
                    // For example, "5-7" splits into ["5", "7"]. A label without '-' leaves the
                    // list empty, so the label is kept.
                    seats = Arrays.asList(seatLabel.split("-"));
                }

                // A card for several seats, e.g. "5-7", goes back to its own first seat, once.
                if(ticket.mTransferSentCount > 1 && !seats.isEmpty()) {
                    ticket.mSeatLabel = seats.get(0);
                }
                ticket.mTransferSentCount = 0;
            }
        }

        // set response to UI
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
        mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, null, false);

        // update storage cached file for transfer details
        String transferDetailsFileNamePrepend;
        if (mEventInfo.mIsHostEvent) {
            transferDetailsFileNamePrepend = "host_transferdetails";
        } else {
            transferDetailsFileNamePrepend = "archtics_transferdetails";
        }
        String transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStorage =
                new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tempTransferDetailItems =
                transferDetailsDataStorage.getLatestKnownDataFromLocalFile(transferDetailsSerializedFileName);
        if(null == tempTransferDetailItems) {
            Log.d(TAG, "Failed to read transfer details cached file.");
            return;
        }

        // The loop stops at the first cached item that has no transfer id, and the method then
        // returns without writing either file.
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> cancelledTransferTickets = null;
        for (TmxTransferDetailsResponseBody.TmxTransferDetailItem transferDetailItem: tempTransferDetailItems) {
            if(null == transferDetailItem || TextUtils.isEmpty(transferDetailItem.getTransferId())) {
                Log.d(TAG, "transfer item from cached file is not available");
                return;
            }

            if(transferDetailItem.getTransferId().equalsIgnoreCase(transferId)) {
                cancelledTransferTickets = transferDetailItem.getTickets();
                // The item is removed during the for-each loop, but the break right after it keeps
                // the iterator from being advanced again, which avoids a
                // ConcurrentModificationException.
                tempTransferDetailItems.remove(transferDetailItem);
                break;
            }
        }

        // The file is rewritten even when no item matched, in which case it keeps the same
        // content.
        if(!transferDetailsDataStorage.storeLatestDataToLocalFile(tempTransferDetailItems, transferDetailsSerializedFileName)) {
            // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
            Log.d(TAG, "Failed to write the transfer details cached file during update.");
        }

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore;
        dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
        String orderIdMapped = "";

        // The host order file is found through the first cancelled ticket's order id, matched
        // against legacy ids. If the transfer id was not in the cached details,
        // cancelledTransferTickets is null, no order matches, and host events return here.
        if(mEventInfo.mIsHostEvent) {

            // get OrderId to update from tickets array
            for(TmxEventListResponseBody.HostOrder mHostOrder: mEventInfo.mHostOrders) {
                if(cancelledTransferTickets != null && !cancelledTransferTickets.isEmpty()
                    && cancelledTransferTickets.get(0).getOrderId() != null
                    && mHostOrder != null && mHostOrder.mLegacyOrderId != null
                    && cancelledTransferTickets.get(0).getOrderId().equalsIgnoreCase(mHostOrder.mLegacyOrderId)) {
                        orderIdMapped = mHostOrder.mOrderId;
                        break;
                }
            }

            if(TextUtils.isEmpty(orderIdMapped)) {
                Log.d(TAG, "No mapped order id found to update order cached file");
                return;
            }
        }

        String ticketsFileName = buildTicketsFilename(mEventInfo,
                orderIdMapped, UserInfoManager.getInstance(mContext).getMemberId());

        List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStore.getLatestKnownDataFromLocalFile(ticketsFileName);
        if (ticketsList != null && cancelledTransferTickets != null) {
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket transferredTicket: cancelledTransferTickets) {
                // checkTransferSeatId
                for (TmxEventTicketsResponseBody.EventTicket ucTicket : ticketsList) {
                    // The cached seat ids were written by
                    // convertOrderTicketsToTransferDetailsTickets from getTransferSeatId, so the
                    // same key is compared here.
                    if (ucTicket.getTransferSeatId().equalsIgnoreCase(transferredTicket.getSeatId())) {
                        ucTicket.mTransferStatus = "AVAILABLE";
                        break;
                    }
                }
            }
        }

        if (ticketsList != null) {

            if (!dataStore.storeLatestDataToLocalFile(ticketsList, ticketsFileName)) {
                // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                Log.d(TAG, "failed to update the cached tickets in order serialized file");
            }
        }
    }

    /**
     * Marks the tickets of the cancelled posting PENDING CANCELED in memory, collapses a bundled
     * card to its first seat, and refreshes the presenter. For non-host events the posting item is
     * then dropped from the Archtics posting file and its tickets are reset by ticket id. For host
     * events, every ticket in the cached file of the matching order is reset.
     */
    void updateLocalTicketsCancelPosting(String postingId) {

        if(null == postingId || TextUtils.isEmpty(postingId)) {
            Log.d(TAG, "postingId is null or empty.");
            return;
        }

        List<TmxEventTicketsResponseBody.EventTicket> tickets = new ArrayList<>();
        tickets.addAll(mData.mAllTicketsList);

        tickets.addAll(mData.mShowableTicketsList);
        String actualOrderId = "";
        for(TmxEventTicketsResponseBody.EventTicket ticket: tickets) {
            if(postingId.equalsIgnoreCase(ticket.mPostingId)) {
                ticket.mPostingStatus = "PENDING CANCELED";

                // The first matching ticket's order id is kept to find the host order file further
                // down.
                if(TextUtils.isEmpty(actualOrderId)) {
                    actualOrderId = ticket.mOrderId;
                }

                // The bundled card goes back to its own first seat, e.g. "12-14" to "12"; the
                // posting's other seats, which share its posting id, are shown again, each once.
                if(ticket.mResaleListedCount > 1) {
                    ticket.mResaleListedCount = 1;
                    if(ticket.mSeatLabel != null && ticket.mSeatLabel.contains("-")) {
                        ticket.mSeatLabel = ticket.mSeatLabel.substring(0, ticket.mSeatLabel.indexOf("-"));
                    }
                }
                if(!mData.mShowableTicketsList.contains(ticket)) {
                    mData.mShowableTicketsList.add(ticket);
                }
            }
        }

        // set response to UI
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
        mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, null, false);

        // update local cached file.
        if(!mEventInfo.mIsHostEvent) {
            String postingDetailsFileNamePrepend;
            if (mEventInfo.mIsHostEvent) {
                postingDetailsFileNamePrepend = "host_postingdetails";
            } else {
                postingDetailsFileNamePrepend = "archtics_postingdetails";
            }
            String postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
            TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStorage =
                    new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
            List<TmxPostingDetailsResponseBody.TmxPostingItem> tempPostingItems =
                    postingDetailsDataStorage.getLatestKnownDataFromLocalFile(postingDetailsSerializedFileName);
            if (null == tempPostingItems && !mEventInfo.mIsHostEvent) {
                Log.d(TAG, "Failed to read mPosting details cached file.");
                return;
            }

            List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> cancelledPostingTickets = null;
            // The scan stops and returns without writing either file as soon as it meets a null
            // item or an item without a posting id.
            for (TmxPostingDetailsResponseBody.TmxPostingItem postingItem : tempPostingItems) {
                if (null == postingItem || TextUtils.isEmpty(postingItem.getPostingId())) {
                    Log.d(TAG, "mPosting item from cached file is not available");
                    return;
                }

                if (postingItem.getPostingId().equalsIgnoreCase(postingId)) {
                    cancelledPostingTickets = postingItem.getTickets();
                    // Removal is immediately followed by break, so the for-each iterator is not
                    // advanced after the change.
                    tempPostingItems.remove(postingItem);
                    break;
                }
            }

            // The file is rewritten even when no item matched the posting id.
            if (!postingDetailsDataStorage.storeLatestDataToLocalFile(tempPostingItems, postingDetailsSerializedFileName)) {
                // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                Log.d(TAG, "Failed to write the mPosting details cached file during update.");
            }

            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore;
            dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            String orderIdMapped = "";
            if (mEventInfo.mIsHostEvent) {

                // get OrderId to update from tickets array
                for (TmxEventListResponseBody.HostOrder mHostOrder : mEventInfo.mHostOrders) {
                    if (cancelledPostingTickets != null && !cancelledPostingTickets.isEmpty()
                            && cancelledPostingTickets.get(0).orderId != null
                            && cancelledPostingTickets.get(0).orderId.equalsIgnoreCase(mHostOrder.mLegacyOrderId)) {
                        orderIdMapped = mHostOrder.mOrderId;
                    }
                }

                if (TextUtils.isEmpty(orderIdMapped)) {
                    Log.d(TAG, "No mapped order id found to update order cached file");
                    return;
                }
            }

            String ticketsFileName = buildTicketsFilename(mEventInfo,
                    orderIdMapped, UserInfoManager.getInstance(mContext).getMemberId());
            List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStore.getLatestKnownDataFromLocalFile(ticketsFileName);
            if (ticketsList != null && cancelledPostingTickets != null) {
                for (TmxPostingDetailsResponseBody.TmxPostingItem.Ticket tempTicket : cancelledPostingTickets) {
                    for (TmxEventTicketsResponseBody.EventTicket ticket : ticketsList) {
                        if (mEventInfo.mIsHostEvent) { // for host events
                            if (ticket.mSeatPostingId != null
                                    && ticket.mSeatPostingId.equalsIgnoreCase(tempTicket.seatPostingId)) {
                                ticket.mPostingId = "";
                                ticket.mPostingStatus = "AVAILABLE";
                                break;
                            }
                        } else {
                            if (ticket.mTicketId != null
                                    && ticket.mTicketId.equalsIgnoreCase(tempTicket.ticketId)) {
                                ticket.mPostingId = "";
                                ticket.mPostingStatus = "AVAILABLE";
                                break;
                            }
                        }
                    }
                }
            }

            // Writing only happens when the tickets file could be read.
            if (ticketsList != null && !dataStore.storeLatestDataToLocalFile(ticketsList, ticketsFileName)) {
                // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                Log.d(TAG, "failed to update the cached tickets in order serialized file");
            }
        } else {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore;
            dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            String orderIdMapped = "";

            // get OrderId to update from tickets array
            if (mEventInfo.mHostOrders != null) {
                for (TmxEventListResponseBody.HostOrder mHostOrder : mEventInfo.mHostOrders) {
                    // Host postings are found through the first in-memory ticket's order id,
                    // matched against each host order's legacy id.
                    if (actualOrderId.equalsIgnoreCase(mHostOrder.mLegacyOrderId)) {
                        orderIdMapped = mHostOrder.mOrderId;
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(orderIdMapped)) {
                Log.d(TAG, "No mapped order id found to update order cached file");
                return;
            }

            String ticketsFileName = buildTicketsFilename(mEventInfo,
                    orderIdMapped, UserInfoManager.getInstance(mContext).getMemberId());
            List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStore.getLatestKnownDataFromLocalFile(ticketsFileName);
            if (null != ticketsList) {
                // Every ticket in that order's cached file is reset to AVAILABLE with an empty
                // posting id, not only the seats of this posting.
                for (TmxEventTicketsResponseBody.EventTicket ticket : ticketsList) {
                    ticket.mPostingId = "";
                    ticket.mPostingStatus = "AVAILABLE";
                }
            }

            if (ticketsList != null && !dataStore.storeLatestDataToLocalFile(ticketsList, ticketsFileName)) {
                // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                Log.d(TAG, "failed to update the cached tickets in order serialized file");
            }
        }

    }

    /**
     * Applies a posting that was just created. The first resold ticket becomes a PENDING POSTED
     * card with a range label, the resold seats leave the shown, resellable and transferrable
     * lists, and the presenter is refreshed with the card selected. Then the cached tickets file
     * is updated, and for non-host tickets a pending item is appended to the Archtics posting
     * file.
     */
    void updateLocalTicketsCreatePosting(List<TmxEventTicketsResponseBody.EventTicket> reselledTickets, String postingPrice) {

        if(null == reselledTickets || reselledTickets.isEmpty()) {
            return;
        }

        // update main tickets update position of ticket, update posting details
        TmxEventTicketsResponseBody.EventTicket updatePositionTicket = reselledTickets.get(0);
        updatePositionTicket.mPostingStatus = "PENDING POSTED";
        // A fresh, empty posting item is attached to the card, replacing any earlier one.
        updatePositionTicket.mPosting = new TmxPostingDetailsResponseBody.TmxPostingItem();

        if (reselledTickets.size() > 1) {
            // For example, seats "3" and "4" give "3-4", taken from the first and last tickets in
            // the given order.
            updatePositionTicket.mSeatLabel = reselledTickets.get(0).mSeatLabel + "-"
                    + reselledTickets.get(reselledTickets.size() - 1).mSeatLabel;
        }

        // remove the posted seats from the displayed lists
        for(TmxEventTicketsResponseBody.EventTicket mainTicket : reselledTickets) {
            // Also removes the first ticket, which is added back with its new label right below.
            mData.mShowableTicketsList.remove(mainTicket);
            mData.mResellableTickets.remove(mainTicket);
            mData.mTransferrableTickets.remove(mainTicket);
        }

        mData.mShowableTicketsList.add(updatePositionTicket);
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());

        // set response to UI
        TmxEventTicketsResponseBody.EventTicket toSelectTicket = reselledTickets.isEmpty() ? null : reselledTickets.get(0);
        mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, toSelectTicket, false);

        if(!reselledTickets.isEmpty()) {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore;
            dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            String orderIdMapped = "";
            // Whether the ticket is a host ticket, not the event kind, decides which cache file is
            // used.
            if(reselledTickets.get(0).mIsHostTicket) {
                // get OrderId to update from tickets array
                if (mEventInfo.mHostOrders != null) {
                    for (TmxEventListResponseBody.HostOrder mHostOrder : mEventInfo.mHostOrders) {
                        // Matches the first ticket's order id against each host order's legacy id
                        // or its order id. The first match gives the file key.
                        if (reselledTickets.get(0).mOrderId != null
                                && (mHostOrder.mLegacyOrderId != null
                                && reselledTickets.get(0).mOrderId.equalsIgnoreCase(mHostOrder.mLegacyOrderId)
                                || (mHostOrder.mOrderId != null && reselledTickets.get(0).mOrderId.equalsIgnoreCase(mHostOrder.mOrderId)))) {
                            orderIdMapped = mHostOrder.mOrderId;
                            break;
                        }
                    }
                }

                if(TextUtils.isEmpty(orderIdMapped)) {
                    Log.d(TAG, "No mapped order id found to update order cached file");
                    return;
                }
            }
            String ticketsFileName = buildTicketsFilename(mEventInfo,
                    orderIdMapped, UserInfoManager.getInstance(mContext).getMemberId());
            List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStore.getLatestKnownDataFromLocalFile(ticketsFileName);

            if (ticketsList != null) {
                List<TmxEventTicketsResponseBody.EventTicket> ticketsToRemove = new ArrayList<>();
                for (TmxEventTicketsResponseBody.EventTicket tenantTicket: reselledTickets) {
                    for (TmxEventTicketsResponseBody.EventTicket ucTicket : ticketsList) {
                        // host tickets are replaced in the cache by the bundled ticket,
                        // other tickets are marked as pending posted
                        if (!TextUtils.isEmpty(ucTicket.getSeatId()) && ucTicket.getSeatId().equalsIgnoreCase(tenantTicket.getSeatId())) {
                          if (ucTicket.mIsHostTicket) {
                            ticketsToRemove.add(ucTicket);
                            break;
                          } else {
                            ucTicket.mPostingStatus = "PENDING POSTED";
                            break;
                          }
                        }
                    }
                }

                // Host tickets of the posting are replaced in the cache by the single bundled
                // card. For example, posting seats 3 and 4 removes both and adds one ticket
                // labelled "3-4".
                if (!ticketsToRemove.isEmpty()) {
                  ticketsList.removeAll(ticketsToRemove);
                  ticketsList.add(updatePositionTicket);
                }
            }

            if(ticketsList != null) {

                if (!dataStore.storeLatestDataToLocalFile(ticketsList, ticketsFileName)) {
                    // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                    Log.d(TAG, "failed to update the cached tickets in order serialized file");
                }
            }

            // When the first ticket's listed count is zero, the card gets the number of resold
            // tickets, for example 2 for seats 3 and 4. Otherwise it keeps the first ticket's own
            // count.
            if(0 ==  reselledTickets.get(0).mResaleListedCount) {
                updatePositionTicket.mResaleListedCount = reselledTickets.size();
            } else {
                updatePositionTicket.mResaleListedCount = reselledTickets.get(0).mResaleListedCount;
            }

            // Posting details file is applicable only to Archtics Events
            if(!reselledTickets.get(0).mIsHostTicket) {
                String postingDetailsFileNamePrepend = "archtics_postingdetails";
                String postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
                TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStorage =
                        new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
                List<TmxPostingDetailsResponseBody.TmxPostingItem> tempPostingItems =
                        postingDetailsDataStorage.getLatestKnownDataFromLocalFile(postingDetailsSerializedFileName);
                // When the posting file cannot be read, nothing is appended and no file is
                // created.
                if (null == tempPostingItems) {
                    Log.d(TAG, "Failed to read mPosting details cached file.");
                    return;
                }

                // The appended item carries tickets but no posting id. processPostingDetails still
                // shows it as a card, because its first ticket is PENDING POSTED.
                TmxPostingDetailsResponseBody.TmxPostingItem postingItem = new TmxPostingDetailsResponseBody.TmxPostingItem();
                // convert order tickets to mPosting details tickets
                postingItem.setTickets(convertOrderTicketsToPostingDetailsTickets(reselledTickets));
                tempPostingItems.add(postingItem);

                if (!postingDetailsDataStorage.storeLatestDataToLocalFile(tempPostingItems, postingDetailsSerializedFileName)) {
                    // In this case, we will lose the locally updated for the user, but we can use the data from the server for UI correctness.
                    Log.d(TAG, "Failed to write locally updated mPosting details data.");
                }
            }
        }

    }

    /**
     * Maps each ticket to a posting-details ticket with its status fixed to PENDING POSTED. A
     * ranged seat label keeps only the part before its first '-', so "3-4" becomes "3".
     */
    private List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> convertOrderTicketsToPostingDetailsTickets(List<TmxEventTicketsResponseBody.EventTicket> orderTickets) {

        List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> postingDetailsTickets = new ArrayList<>();

        for(TmxEventTicketsResponseBody.EventTicket orderTicket: orderTickets) {
            TmxPostingDetailsResponseBody.TmxPostingItem.Ticket postingDetailsTicket = new TmxPostingDetailsResponseBody.TmxPostingItem.Ticket();
            postingDetailsTicket.eventId = orderTicket.mEventId;
            postingDetailsTicket.eventName = orderTicket.mEventName;
            postingDetailsTicket.isHostTicket = orderTicket.mIsHostTicket;
            postingDetailsTicket.postingStatus = "PENDING POSTED";
            postingDetailsTicket.renderStatus = orderTicket.mRenderStatus;
            postingDetailsTicket.transferStatus = orderTicket.mTransferStatus;
            postingDetailsTicket.sectionLabel = orderTicket.mSectionLabel;
            postingDetailsTicket.rowLabel = orderTicket.mRowLabel;
            if(!TextUtils.isEmpty(orderTicket.mSeatLabel) && orderTicket.mSeatLabel.contains("-")) {
                postingDetailsTicket.seatLabel = orderTicket.mSeatLabel.substring(0, orderTicket.mSeatLabel.indexOf("-"));
            } else {
                postingDetailsTicket.seatLabel = orderTicket.mSeatLabel;
            }
            postingDetailsTicket.orderId = orderTicket.mOrderId;
            postingDetailsTickets.add(postingDetailsTicket);
        }

        return postingDetailsTickets;
    }


    /**
     * Each call creates its own TmxTransferDetailsPresenter. Its listener is a
     * TransferDetailsReceiver tagged with the backend, which later picks the cache file. The host
     * call receives the order id list.
     */
    private void getTransferDetailsHost(List<String> orderIds, TMLoginApi.BackendName backendName) {
        Bundle data = new Bundle();
        data.putString("host_access_token", mHostAccessToken);

        TmxTransferDetailsPresenter presenter = new TmxTransferDetailsPresenter(mContext, data);
        presenter.setListener(new TransferDetailsReceiver(backendName));
        presenter.getTransferDetailsHost(orderIds);
    }

    /**
     * Works like the host variant, but passes the Archtics token and asks by event id instead of
     * by order ids.
     */
    private void getTransferDetailsArchtics(String eventId, TMLoginApi.BackendName backendName) {
        Bundle data = new Bundle();
        data.putString("archtics_access_token", mArchticsAccessToken);

        TmxTransferDetailsPresenter presenter = new TmxTransferDetailsPresenter(mContext, data);
        presenter.setListener(new TransferDetailsReceiver(backendName));
        presenter.getTransferDetailsArchtics(eventId);
    }


    /**
     * The second step of the barcode-v2 flow: it sends the first tickets reply as the body of a
     * request to the OTP tickets URL. Success and failure are handled as in the plain tickets
     * request, except that failures are logged with their status and body first.
     */
    private TmxNetworkRequest createEventTicketInfoOtpRequest(final String onSuccessResult, final String orderId, final String pollingUrl) {
        // For an empty first reply this returns null and the caller queues nothing, so no success
        // or error callback fires for that order.
        if (onSuccessResult == null || onSuccessResult.length() == 0) {
            return null;
        }
        TmxNetworkRequest getRequest = new TmxNetworkRequest(mContext, 1,
                GetTicketsUrlBuilder.getTicketsOtpUrl(PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled(), PresenceEntry.shared.isNFCEnabled(mContext)),
                onSuccessResult,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reset to 0 marks the latest tickets reply as successful for
                        // onTicketInfoRequestsFinished.
                        ticketListStatus = 0;
                        processTicketsFromServer(response, orderId);
                        // makeTransferRequests checks its own threshold, so calling it after every
                        // reply is what starts the posting and transfer phase on the last one.
                        makeTransferRequests();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error != null && error.networkResponse != null) {
                            // The body is decoded with the platform default charset just for
                            // logging.
                            Log.d(TAG, "onErrorResponse: " + error.networkResponse.statusCode
                                    + "\nerror message: " + new String(error.networkResponse.data));
                        }

                        processError(error, orderId, pollingUrl);
                    }
                }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The parent's headers may be null, in which case a new map is used.
                    Map<String, String> params = super.getHeaders();
                    if(null == params) {
                        params = new HashMap<>();
                    }

                    // The host token header and the Bearer Authorization header are added only
                    // when a host token is present. The Authorization value is read fresh from
                    // TokenManager and is left out in the mock flavor.
                    if (!TextUtils.isEmpty(mHostAccessToken)) {
                        params.put("Access-Token-Host", mHostAccessToken);

                        if(!PsdkFlavorHelper.isMockFlavor()) {
                            String basicAuth = String.format("Bearer %s",
                                    TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));

                            params.put("Authorization", basicAuth);
                        }
                    }

                    if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                        params.put("Access-Token-Archtics", mArchticsAccessToken);
                    }

                    return params;
                }
            };
        // The request is flagged for each backend whose token is non-empty.
        getRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        getRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        getRequest.setTag(RequestTag.POST_DELIVERY_TICKETS);
        return getRequest;
    }

    /**
     * Builds the tickets request for one order, an empty id for non-host events, or for a polling
     * URL. On success it either forwards the reply to the OTP endpoint when barcode v2 is on, or
     * processes it and tries to start the posting and transfer calls. On failure, processError
     * falls back to the cached tickets of that order.
     */
    private TmxNetworkRequest createEventTicketInfoRequests(final String orderId, final String pollingUrl) {
        TmxNetworkRequest getRequest = new TmxNetworkRequest(mContext, 0,
                GetTicketsUrlBuilder.buildCompleteEventTicketsUrl(mEventInfo, orderId, pollingUrl,
                        PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled(),
                        PresenceEntry.shared.isNFCEnabled(mContext)),
                "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // with barcode v2 the response is sent on to the OTP endpoint
                        if(mContext != null && PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled()) {
                            TmxNetworkRequest otpRequest = createEventTicketInfoOtpRequest(response, orderId, pollingUrl);
                            if (otpRequest != null) {
                                mRequestQueue.addNewRequest(otpRequest);
                            }
                        } else {
                            // A reset to 0 marks the latest tickets reply as successful for
                            // onTicketInfoRequestsFinished.
                            ticketListStatus = 0;
                            processTicketsFromServer(response, orderId);
                            makeTransferRequests();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processError(error, orderId, pollingUrl);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if(null == params) {
                    params = new HashMap<>();
                }
                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    params.put("Access-Token-Host", mHostAccessToken);

                    if(!PsdkFlavorHelper.isMockFlavor()) {
                        String basicAuth = String.format("Bearer %s",
                                TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));

                        params.put("Authorization", basicAuth);
                    }
                }
                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }

                return params;
            }
        };
        getRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        getRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        getRequest.setTag(RequestTag.GET_EVENT_ORDER);
        return getRequest;
    }

    /**
     * Handles a failed tickets request. It records the failure status, shows one retry banner that
     * re-queues this order's request, and loads the order's cached tickets into the buffer. It
     * marks tickets as loaded either way, but does not count toward mNumOfResponse and does not
     * start the transfer calls.
     */
    private void processError(VolleyError error, final String orderId, final String pollingUrl){
        // A timeout, or a status that GameDayHelper accepts, may open the game-day dialog further
        // down when no cache exists.
        boolean shouldLaunchGameDay =  (error instanceof TimeoutError) ||
                (error != null && error.networkResponse != null && GameDayHelper.shouldLaunchGameDay(error.networkResponse.statusCode));

        // 1 stands for a failure without a response. For example, a reply with status 404 stores
        // 404 instead.
        ticketListStatus = 1;
        if(error != null && error.networkResponse != null) {
            ticketListStatus = error.networkResponse.statusCode;
        }

        if(!bannerAlreadyShown) {
            if (mPresenter.mView != null) {
                bannerAlreadyShown = true;
                long lastUpdate = mEventInfo.lastUpdate == 0 ? ErrorBannerHelper.getLastUpdate("prefetch_last_updated") : mEventInfo.lastUpdate;
                mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_TICKETS_FAILED,
                        lastUpdate,
                        retryRepeated,
                        new TmxSnackbar.TmxSnackbarCallback() {
                        @Override
                        public void onAction() {
                            bannerAlreadyShown = false;
                            retryRepeated = true;
                            // The retry re-queues only this order's request, not a full getData.
                            mRequestQueue.addNewRequest(createEventTicketInfoRequests(orderId, pollingUrl));
                        }
                    });
            }
        }

        Log.e(TAG, String.format("Retrieving ticket info from cached file. Server response error for order : %s", orderId));
        /**
         * Read the data from the local cache.
         */
        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStorage;
        dataStorage = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
        List<TmxEventTicketsResponseBody.EventTicket> ticketsList = dataStorage.getLatestKnownDataFromLocalFile(buildTicketsFilename(mEventInfo,
                orderId, UserInfoManager.getInstance(mContext).getMemberId()));

        // The game-day dialog opens only for non-host events, only on the event's game day, and
        // only when no cached tickets exist.
        if (null == ticketsList || ticketsList.size() == 0) {
            // Handle data error.
            Log.e(TAG, "Failed to retrieve latest event tickets info in local storage. Maybe cached file does not exist:" + buildTicketsFilename(mEventInfo,
                    orderId, UserInfoManager.getInstance(mContext).getMemberId()));

            if (shouldLaunchGameDay && !mEventInfo.mIsHostEvent && DateUtil.isGameDay(mEventInfo.mEventDate, true)) {
                mPresenter.launchGameDayDialog();
            }
        } else {
            // Cached tickets were found, show them on the UI.
            Log.i(TAG, "Retrieving local cached tickets works, and they will be shown on the UI.");

            if(mLoadingTempData != null) {
                // update to master data
                mLoadingTempData.mAllTicketsList.addAll(ticketsList);

                // compute all tickets here that will be displayed on the UI.
                populateEventTicketList(ticketsList);
                recomputeCount();
            }
        }

        mTicketsLoaded = true;
    }

    /**
     * Starts the posting and transfer phase after tickets arrive. Host events wait until
     * mNumOfResponse equals the number of host order ids, then either request transfer details for
     * mLegacyOrderids or clear the host transfer cache. Non-host events proceed at once and queue
     * the postings and transfer calls according to the stored Archtics member's resell and
     * transfer permissions. The transfer-error banner's retry calls this again.
     */
    private void makeTransferRequests() {
        if (mEventInfo.mIsHostEvent) {
            if (mEventInfo.mHostOrderIds != null && mNumOfResponse == mEventInfo.mHostOrderIds.size()) {

                // A new phase is starting, so the previous completed state no longer holds.
                mCompletedAllEndpointCalls.set(false);

                mPostingsLoaded = true; // no postings for host events
                boolean mTransfersIncomplete = false;

                // The transfer call needs both host order ids and at least one order id left after
                // voided orders were removed.
                if(mEventInfo != null && mEventInfo.mHostOrderIds != null && mEventInfo.mHostOrderIds.size() > 0
                        && mLegacyOrderids != null && !mLegacyOrderids.isEmpty()) {
                    // if some orders can be transferred, call getTransferDetails
                    mTransfersIncomplete = true;
                    getTransferDetailsHost(mLegacyOrderids, TMLoginApi.BackendName.HOST);
                }
                if(!mTransfersIncomplete) {
                    // An empty id list, for example when every order was voided, writes an empty
                    // host transfer file. Later reads of that file then find no transfers.
                    clearHostTransferCache();
                    mTransfersLoaded = true;
                }
            }
        } else {

            mCompletedAllEndpointCalls.set(false);
            UserInfoManager.MemberInfo archticsMemberInfo = UserInfoManager
                    .getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
            // With no stored member info, neither request is made and neither flag is set.
            if(archticsMemberInfo != null) {
                if(archticsMemberInfo.getCanResell()){
                    mRequestQueue.addNewRequest(mPostingArchticsRequest);
                } else {
                    // Archtics user cannot resell
                    mPostingsLoaded = true;
                }
                if(archticsMemberInfo.getCanTransfer()) {
                    getTransferDetailsArchtics(mEventInfo.mEventId, TMLoginApi.BackendName.ARCHTICS);
                } else {
                    // Archtics user cannot transfer
                    mTransfersLoaded = true;
                }
            }
        }
    }

    /**
     * Parses one tickets reply. A non-empty ticket list is cached under the order's file, added to
     * the master list, sorted into lists and counted. Otherwise, a reply with voided orders adds
     * to the single voided card and caches a synthetic ticket. A reply with polling orders
     * schedules a new request for each one after its wait.
     */
    private void processTicketsFromServer(String onSuccessResult, String orderId) {
        if (TextUtils.isEmpty(onSuccessResult)) {
            return;
        }

        // Set for any non-empty reply body, even one that fails to parse or holds nothing.
        mTicketsLoaded = true;

        final TmxEventTicketsResponseBody ticketsResponse
                = TmxEventTicketsResponseBody.fromJson(onSuccessResult);
        if (ticketsResponse != null) {
            List<TmxEventTicketsResponseBody.EventTicket> ticketList = ticketsResponse.getTickets();

            // check if tickets were returned
            if (null != ticketList && !ticketList.isEmpty()) {

                // Counts toward the host threshold in makeTransferRequests.
                mNumOfResponse++;

                /**
                 * Store the latest data to the local storage.
                 */
                TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStorage;
                dataStorage = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
                if (!dataStorage.storeLatestDataToLocalFile(ticketList,
                        buildTicketsFilename(mEventInfo, orderId,
                        UserInfoManager.getInstance(mContext).getMemberId()))) {

                    // Failed to store latest event info in local storage.
                    // In this case, we can show the mEventInfo based on the data from the server.
                    // Just log the error message.
                    Log.e(TAG, "Failed to store latest event tickets info in local storage.");
                }

                // The master list feeds createFakeTicket, createFakeTicketPosting and
                // processTransferDetailsError later in the same load.
                mLoadingTempData.mAllTicketsList.addAll(ticketList);

                // compute all tickets here that will be displayed on the UI.
                populateEventTicketList(ticketList);
                recomputeCount();
            } else {
                if(ticketsResponse.getVoidedOrders() != null && ticketsResponse.getVoidedOrders().size() > 0) { // handle voided orders.
                    // A voided reply counts like a tickets reply, so the host threshold can still
                    // be reached.
                    mNumOfResponse++;
                    mNumOfVoidedOrders++;

                    TmxEventTicketsResponseBody.EventTicket voidedTicket = null;

                    // Only one voided card exists per load: the first one found is extended, or a
                    // new one is created.
                    for(TmxEventTicketsResponseBody.EventTicket ticket: mLoadingTempData.mShowableTicketsList){
                        if(ticket.isVoidedOrder){
                            voidedTicket = ticket;
                            break;
                        }
                    }

                    if(voidedTicket == null){
                        voidedTicket = mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(ticketsResponse.getVoidedOrders());
                        mLoadingTempData.mShowableTicketsList.add(voidedTicket);
                    }
                    else {
                        mTmxFakeTicketHelper.bundleVoidedOrders(voidedTicket, ticketsResponse.getVoidedOrders());
                        Collections.sort(voidedTicket.voidedOrderIds);
                    }

                    /**
                     * Store the latest data to the local storage.
                     */
                    TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStorage;
                    dataStorage = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
                    // Caches a new synthetic ticket for this reply's voided orders under the
                    // order's file, so a later cached load finds tickets for this order id.
                    if (!dataStorage.storeLatestDataToLocalFile(Arrays.asList(mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(ticketsResponse.getVoidedOrders())),
                            buildTicketsFilename(mEventInfo, orderId, UserInfoManager.getInstance(mContext).getMemberId()))) {

                        // Failed to store latest event info in local storage.
                        // In this case, we can show the mEventInfo based on the data from the server.
                        // Just log the error message.
                        Log.e(TAG, "Failed to store latest voided orders in local storage.");
                    }

                    for(TmxEventTicketsResponseBody.HostVoidedOrder order: ticketsResponse.getVoidedOrders()) {
                        // Voided orders are dropped from the transfer id list by their order id.
                        mLegacyOrderids.remove(order.mOrderId);
                    }
                    // Returns to the caller, which still calls makeTransferRequests.
                    return;
                }
                List<TmxEventTicketsResponseBody.HostPollingOrder> pollingOrders = ticketsResponse.getPollingOrders();
                if(pollingOrders == null || pollingOrders.isEmpty()){
                    return;
                }

                // mWait is in seconds, so a wait of 5 delays the request by 5000 ms. Polling
                // replies add to mNumOfResponse only once a polled request returns tickets or
                // voided orders.
                for(final TmxEventTicketsResponseBody.HostPollingOrder pollingOrder: pollingOrders) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRequestQueue.addNewRequest(createEventTicketInfoRequests(pollingOrder.mOrderId, pollingOrder.mPollingUrl));
                        }
                    }, pollingOrder.mWait * 1000);
                }
            }
        }
    }

    /**
     * Builds the postings request for one backend. On success it caches the list, turns
     * non-AVAILABLE items into synthetic cards, or falls back to the posting-state tickets when
     * the list is empty. On failure, error code 5001 in the error body calls the presenter's
     * linkAccount and stops. Any other failure shows a banner, except for client errors, and then
     * uses the cached posting details.
     */
    private TmxNetworkRequest createPostingInfoRequest(String url, final TMLoginApi.BackendName backendName) {
        TmxNetworkRequest getRequest = new TmxNetworkRequest(mContext, 0, url, "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Set before parsing, so a reply that cannot be parsed still counts as
                        // loaded.
                        mPostingsLoaded = true;

                        final List<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsResponseBodyList
                                = TmxPostingDetailsResponseBody.fromJson(response);
                        // A reply that parses to null adds nothing, not even the posting-state
                        // fallback cards.
                        if(null != postingDetailsResponseBodyList) {
                            mLoadingTempData.mPostingDetails = postingDetailsResponseBodyList;

                            String postingDetailsFileNamePrepend = "";
                            String postingDetailsSerializedFileName = "";
                            if (TMLoginApi.BackendName.HOST == backendName) {
                                postingDetailsFileNamePrepend = "host_postingdetails";
                                postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
                            } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                                postingDetailsFileNamePrepend = "archtics_postingdetails";
                                postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
                            }

                            /**
                             * Store the latest data to the local storage.
                             */
                            TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> dataStorage =
                                    new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
                            if (!dataStorage.storeLatestDataToLocalFile(mLoadingTempData.mPostingDetails, postingDetailsSerializedFileName)) {

                                // Failed to store latest mPosting details info in local storage.
                                // In this case, we can show the mEventInfo based on the data from the server.
                                // Just log the error message.
                                Log.e(TAG, "Failed to store latest mPosting details info in local storage.");
                            }

                            if (!mLoadingTempData.mPostingDetails.isEmpty()) {
                                processPostingDetails();
                            } else {
                              // No posting details, build the posted ticket cards from the tickets call.
                              mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("get Postings Error", "error: " + error);

                        Boolean isVerificationError = false;
                        // The error body is read as JSON from the message of the error's cause.
                        if (null != error && error.getCause() != null &&
                                !TextUtils.isEmpty(error.getCause().getMessage())) {
                            ErrorResponse errorResponse = ErrorResponse.errorFromJson(error.getCause().getMessage());
                            if (errorResponse != null && errorResponse.errors != null) {
                                for (ErrorResponse.Error err : errorResponse.errors) {
                                    // errorCode is compared as a floating-point value.
                                    if (err.errorCode == 5001.0
                                            && mPresenter != null) {
                                        isVerificationError = true;
                                        mPostingsLoaded = true;
                                        mPresenter.linkAccount();
                                        return;
                                    }
                                }
                            }
                        }

                        //Client errors are ignored
                        boolean ignoreClientError = error != null && error.networkResponse != null
                                && NetworkCodes.isClientError(error.networkResponse.statusCode);

                        // The banner also stays hidden while another one is shown, after the
                        // linkAccount path, and for client errors.
                        if (!bannerAlreadyShown && mPresenter != null && mPresenter.mView != null && !isVerificationError && !ignoreClientError) {
                            bannerAlreadyShown = true;
                            long lastUpdate = mEventInfo.lastUpdate == 0 ? ErrorBannerHelper.getLastUpdate("prefetch_last_updated") : mEventInfo.lastUpdate;
                            mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_POSTING_TRANSFER_FAILED,
                                    lastUpdate,
                                    retryRepeated,
                                    new TmxSnackbar.TmxSnackbarCallback() {
                                        @Override
                                        public void onAction() {
                                            bannerAlreadyShown = false;
                                            retryRepeated = true;
                                            Log.d("ErrorBanners", "Postings requested RETRY");
                                            // The retry re-queues the same request object that
                                            // makeTransferRequests uses.
                                            mRequestQueue.addNewRequest(mPostingArchticsRequest);
                                        }
                                    });
                        }

                        //  Retrieving from local cache.
                        String postingDetailsFileNamePrepend = "";
                        String postingDetailsSerializedFileName = "";
                        if (TMLoginApi.BackendName.HOST == backendName) {
                            postingDetailsFileNamePrepend = "host_postingdetails";
                            postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
                        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                            postingDetailsFileNamePrepend = "archtics_postingdetails";
                            postingDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, postingDetailsFileNamePrepend, ".ser");
                        }

                        /**
                         * Restore stored posting details
                         */
                        TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> dataStorage =
                                new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
                        List<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailList
                                = dataStorage.getLatestKnownDataFromLocalFile(postingDetailsSerializedFileName);

                        // A missing cache and an empty cache both lead to the posting-state cards
                        // from the tickets call.
                        if (null == postingDetailList) {
                            Log.e(TAG, "Failed to retrieve posting detail info from local storage. We will use data from GetTickets call");
                            // Build the posted ticket cards from the tickets call.
                            mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                        } else {
                            Log.i(TAG, "Successfully retrieved locally cached posting details data");
                            if(!postingDetailList.isEmpty()) {
                                mLoadingTempData.mPostingDetails = postingDetailList;
                                processPostingDetails();
                            } else {
                              mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                            }
                        }

                        // Set again at the end of the error path, which already started with a
                        // banner or cache step.
                        mPostingsLoaded = true;
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if(null == params) {
                    params = new HashMap<>();
                }
                // Unlike the tickets requests, no Authorization header is added here.
                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    params.put("Access-Token-Host", mHostAccessToken);
                }

                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }
                return params;
            }
        };
        getRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        getRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        getRequest.setTag(RequestTag.GET_RESELL_INFO);
        return getRequest;
    }

    /**
     * Sends the event, carrying the counts from recomputeCount, to local receivers of
     * com.dranotix.presencesdk.eventupdate.
     */
    private void updateEventGlobally() {
        Intent intent = new Intent();
        intent.setAction("com.dranotix.presencesdk.eventupdate");
        // The event is sent as a Parcelable under the same key the constructor reads.
        intent.putExtra("selected_event", mEventInfo);
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(intent);
    }

    /*
     * Method to fetch and process posting details that have been acquired.
     */
    void processPostingDetails() {
        // Adds one card per posting item whose first ticket has a non-empty status other than
        // AVAILABLE. The first ticket's status stands for the whole item.
        for (TmxPostingDetailsResponseBody.TmxPostingItem ti : mLoadingTempData.mPostingDetails) {
            if (ti != null && ti.getTickets() != null && !ti.getTickets().isEmpty()) {
                if (!TextUtils.isEmpty(ti.getTickets().get(0).postingStatus) &&
                        !ti.getTickets().get(0).postingStatus.equalsIgnoreCase("AVAILABLE")) {
                    mLoadingTempData.mShowableTicketsList.add(mTmxFakeTicketHelper.createFakeTicketPosting(ti, mLoadingTempData.mAllTicketsList));
                }
            }
        }

        recomputeCount();
    }

    /**
     * Recounts the event's totals from the buffer's showable list. The resale total sums each
     * card's listed and sold counts, and the transfer total sums its claimed and sent counts.
     * mTicketCount adds to both a count of plain cards. For example, one AVAILABLE/AVAILABLE card,
     * one POSTED card listing 3, and one TRANSFER COMPLETE card claiming 1 give counter 1, resale
     * 3, transfer 1 and ticket count 5.
     */
    private void recomputeCount() {

        // Everything is reset because this runs after every partial step, so each run reflects the
        // whole buffer.
        mEventInfo.mTransferCount = 0;
        mEventInfo.mResaleCount = 0;
        mEventInfo.mTicketCount = 0;
        mEventInfo.mResaleSoldCount = 0;
        mEventInfo.mTransferCompleteCount = 0;

        int counter = 0;

        for (TmxEventTicketsResponseBody.EventTicket ticket : mLoadingTempData.mShowableTicketsList) {
            // Claimed and sold totals are tracked separately for the analytics in getEventDetails.
            if ("TRANSFER COMPLETE".
                equalsIgnoreCase(ticket.mTransferStatus)) {
              mEventInfo.mTransferCompleteCount += ticket.mTransferClaimedCount;
            } else if ("SOLD".
                equalsIgnoreCase(ticket.mPostingStatus)) {
              mEventInfo.mResaleSoldCount += ticket.mResaleSoldCount;
            } else if (!"AVAILABLE".
                  equalsIgnoreCase(ticket.mTransferStatus)
                  && !"NOT AVAILABLE".
                    equalsIgnoreCase(ticket.mTransferStatus)) {
                // A card whose transfer status is neither AVAILABLE nor NOT AVAILABLE counts as
                // plain only when its posting status is AVAILABLE or NOT AVAILABLE and it is not
                // mid-transfer.
                if (!"AVAILABLE".
                  equalsIgnoreCase(ticket.mPostingStatus)
                  && !"NOT AVAILABLE".
                    equalsIgnoreCase(ticket.mPostingStatus)) {
                    Log.d("Skipped", "ticket was skipped " + ticket.getBarcode());
                }else if ("TRANSFER COMPLETE".
                        equalsIgnoreCase(ticket.mTransferStatus) ||
                  "TRANSFER PENDING".
                      equalsIgnoreCase(ticket.mTransferStatus)) {
                 // skip incrementing.
                } else {
                  counter++;
                }
            } else if(!"POSTED".
                      equalsIgnoreCase(ticket.mPostingStatus)
                  && !"SOLD".
                      equalsIgnoreCase(ticket.mPostingStatus)
                  && !"PENDING POSTED".
                      equalsIgnoreCase(ticket.mPostingStatus)
                  && !"PENDING CANCELED".
                      equalsIgnoreCase(ticket.mPostingStatus)) {
              counter++;
          }

            // These sums run for every card, whatever branch it took above.
            mEventInfo.mTransferCount += ticket.mTransferClaimedCount + ticket.mTransferSentCount;
            mEventInfo.mResaleCount += ticket.mResaleSoldCount + ticket.mResaleListedCount;
        }

        mEventInfo.mTicketCount = counter
                + mEventInfo.mTransferCount
                + mEventInfo.mResaleCount;
    }

    /**
     * Builds analytics for the event from the counts on mEventInfo and from one pass over the
     * cards currently shown.
     */
    AnalyticsConstants.EventDetails getEventDetails() {
        AnalyticsConstants.EventDetails eventDetails = new AnalyticsConstants.EventDetails(
                mEventInfo.mEventId);

        if (mEventInfo.mThirdPartyResale) {
            eventDetails.type = AnalyticsConstants.Type.THIRDPARTY;
        } else if (mEventInfo.mIsHostEvent) {
            eventDetails.type = AnalyticsConstants.Type.HOST;
        } else {
            eventDetails.type = AnalyticsConstants.Type.ARCHTICS;
        }

        // Integer division by 86,400,000 ms truncates toward zero. For example, 36 hours before
        // the start gives 1 day.
        eventDetails.daysToEvent = (int) (DateUtil
                .getMillisToEventStart(mEventInfo.mEventDate) / (60 * 60 * 24 * 1000));
        eventDetails.ticketCount = mEventInfo.mTicketCount;

        eventDetails.postedTicketCount = mEventInfo.mResaleCount;
        eventDetails.soldTicketCount = mEventInfo.mResaleSoldCount;

        eventDetails.claimedTicketCount = mEventInfo.mTransferCompleteCount;
        // Sent transfers are all transfers minus the claimed ones. For example, a transfer count
        // of 4 with 1 claimed gives 3.
        eventDetails.transferredTicketCount = mEventInfo.mTransferCount
                - mEventInfo.mTransferCompleteCount;

        for (TmxEventTicketsResponseBody.EventTicket ticket : mData.mShowableTicketsList) {
            if (ticket.isVoidedOrder) {
                eventDetails.voidedOrderCount += ticket.voidedOrderIds.size();
            }

            if ("VIP".equalsIgnoreCase(ticket.mTicketType)) {
                eventDetails.vipTicketCount++;
            }

            boolean hasDelayedEntry = false;
            long deliveryDuration = 0l;
            if (null != ticket.mDelivery && !TextUtils.isEmpty(ticket.mDelivery.mDeliveryDate)) {
                 deliveryDuration  = ticket.getDurationToDeliveryDate();
                hasDelayedEntry = deliveryDuration > 0;
            }

            // Each card counts under at most one entry type, checked in this order: available
            // barcode, then delayed entry, then delivery service type.
            if ("AVAILABLE".equalsIgnoreCase(ticket.mRenderStatus)
                    && ticket.mDelivery != null && ticket.mDelivery.segmentType != null
                    && ticket.mDelivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.BARCODE.name())) {
                eventDetails.barcodeEntryTicketCount++;
            } else if (hasDelayedEntry
                    && ("AVAILABLE".equalsIgnoreCase(ticket.mTransferStatus)
                        ||"NOT AVAILABLE".equalsIgnoreCase(ticket.mTransferStatus))
                    && ("AVAILABLE".equalsIgnoreCase(ticket.mPostingStatus)
                        || "NOT AVAILABLE".equalsIgnoreCase(ticket.mPostingStatus) )){
                eventDetails.delayedEntryTicketCount++;
            } else if (!TextUtils.isEmpty(ticket.mDeliveryServiceType)) {
                if ("CREDITCARD".
                    equalsIgnoreCase(ticket.mDeliveryServiceType)) {
                    eventDetails.creditCardEntryCount++;
                } else if ("PRINTER".
                    equalsIgnoreCase(ticket.mDeliveryServiceType)) {
                    eventDetails.printAtHomeCount++;
                } else if ("BOXOFFICE"
                    .equalsIgnoreCase(ticket.mDeliveryServiceType)) {
                    eventDetails.willCallCount++;
                } else if ("MAIL"
                    .equalsIgnoreCase(ticket.mDeliveryServiceType)) {
                    eventDetails.sentByMailCount++;
                }
            }
        }

        return eventDetails;
    }

    /**
     * Called by the shared queue when its ticket-info requests finish. With all three sources
     * loaded and something to show, the buffer becomes mData and is sorted and shown. If data was
     * already shown or tickets were received, a generic error appears only while the presenter has
     * not loaded. With nothing at all, host events with orders get a synthetic card, and other
     * events get an error. The buffer is then replaced.
     */
    @Override
    public void onTicketInfoRequestsFinished(boolean isCancelled) {

        if(mLoadingTempData == null) {
            return;
        }

        // The last-update time is stamped whenever all three sources have loaded, even when there
        // is nothing to show.
        if(mTicketsLoaded && mPostingsLoaded && mTransfersLoaded) {
            // Save the last update time for the tickets
            logLastUpdateTickets();
        }

        if (mTicketsLoaded && mPostingsLoaded && mTransfersLoaded &&
                (mLoadingTempData.mShowableTicketsList.size() > 0
                || mLoadingTempData.mTransferrableTickets.size() > 0
                || mLoadingTempData.mResellableTickets.size() > 0)) {
            // Only an uncancelled complete load lets onExit broadcast the updated counts.
            mCompletedAllEndpointCalls.set(!isCancelled);
            mData = mLoadingTempData;
            Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
            mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                mData.mTransferrableTickets, null, false);
        } else if ((mData != null && mData.mShowableTicketsList != null && !mData.mShowableTicketsList.isEmpty() ) || (mLoadingTempData.mAllTicketsList.size() != 0) ) {
            if (!mPresenter.hasLoaded()) {
                mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
                if(bannerAlreadyShown && mPresenter.mView != null) {
                    mPresenter.mView.hideErrorBanner();
                }
            }
        } else {
            // The synthetic card for orders without tickets is appended to mData directly, not to
            // the buffer.
            if(mEventInfo.mHostOrders != null && mEventInfo.mHostOrders.size() > 0) {
                TmxEventTicketsResponseBody.EventTicket fticket =  mTmxFakeTicketHelper.createFakeTicketForNonEmptyOrder(mEventInfo.mHostOrders);
                mData.mShowableTicketsList.add(fticket);
                mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets,
                        mData.mTransferrableTickets, null, false);
            } else {
                if(bannerAlreadyShown && mPresenter.mView != null) {
                    mPresenter.mView.hideErrorBanner();
                }

                // 0 means the last tickets reply succeeded, so an empty result points to voided
                // orders.
                if(ticketListStatus == 0) {
                    mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.VOIDED_ORDER_ERROR);
                }
                else
                    mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
            }
        }
        // Replies handled after this point fill a new buffer, which only a later finish callback
        // shows.
        mLoadingTempData = new TmxEventTicketsData();
    }

    /**
     * Stamps the current time as the event's lastUpdate, which the error banners display. It also
     * copies the time onto the matching entry of TmxEventList.ser, matched by Archtics event id.
     */
    private void logLastUpdateTickets() {
        Log.d("ErrorBanners", "Save last update(one tickets)");
        mEventInfo.lastUpdate = System.currentTimeMillis();
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStorage;
        dataStorage = new TmxListDataStorage<>(mContext, TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> eventList
                = dataStorage.getLatestKnownDataFromLocalFile("TmxEventList.ser");

        if (eventList == null) {
            return;
        }

        for(TmxEventListResponseBody.TmEvent event: eventList) {
            if(event.getArchticsEventId().equals(mEventInfo.mEventId)) {
                event.setLastUpdate(mEventInfo.lastUpdate);
            }
        }

        if (!dataStorage.storeLatestDataToLocalFile(eventList,
                "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    /**
     * Receives the transfer-details result for one backend, and that backend picks the cache file
     * name. Both callbacks set mTransfersLoaded before any other step.
     */
    private class TransferDetailsReceiver implements TmxTransferDetailsListener {

        TMLoginApi.BackendName mBackendName;

        TransferDetailsReceiver(TMLoginApi.BackendName backendName) {
            mBackendName = backendName;
        }

        @Override
        public void onDetailsError(int errorCode, String error) {
            Log.e("DETAILS", "Transfer details error ->  statusCode" + errorCode + " erorr " + error);
            mTransfersLoaded = true;

            String transferDetailsFileNamePrepend = "";
            String transferDetailsSerializedFileName = "";
            if (TMLoginApi.BackendName.HOST == mBackendName) {
                transferDetailsFileNamePrepend = "host_transferdetails";
                transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
            } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                transferDetailsFileNamePrepend = "archtics_transferdetails";
                transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
            }

            /**
             * Restore stored transfer details
             */
            TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStorage =
                    new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
            List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> cachedTransferDetailItem =
                    dataStorage.getLatestKnownDataFromLocalFile(transferDetailsSerializedFileName);
            if (null == cachedTransferDetailItem) {
                Log.e(TAG, "Failed to retrieve latest transfer details info from local storage. But we will rely on GetEventTickets result to show the transfer ticket cards on UI.");
                processTransferDetailsError();
            } else {
                if(!cachedTransferDetailItem.isEmpty()) {
                    processTransferDetails(cachedTransferDetailItem);
                } else {
                    // An empty cached list shows the transfer-state tickets from the tickets call
                    // instead.
                    mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowableTransferStateTickets);
                }
            }

            //Client Errors are ignored to bubble up
            boolean ignoreClientError = NetworkCodes.isClientError(errorCode);
            if(ignoreClientError) {
                return;
            }

            if(mPresenter.mView != null) {
                long lastUpdate = mEventInfo.lastUpdate == 0 ? ErrorBannerHelper.getLastUpdate("prefetch_last_updated") : mEventInfo.lastUpdate;
                mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_POSTING_TRANSFER_FAILED,
                        lastUpdate,
                        retryRepeated,
                        new TmxSnackbar.TmxSnackbarCallback() {
                        @Override
                        public void onAction() {
                            bannerAlreadyShown = false;
                            retryRepeated = true;
                            makeTransferRequests();
                        }
                    });
            }
        }

        @Override
        public void onDetailsResponse(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailItems) {
            mTransfersLoaded = true;
            if (transferDetailItems != null) {
                String transferDetailsFileNamePrepend = "";
                String transferDetailsSerializedFileName = "";
                if (TMLoginApi.BackendName.HOST == mBackendName) {
                    transferDetailsFileNamePrepend = "host_transferdetails";
                    transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
                } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                    transferDetailsFileNamePrepend = "archtics_transferdetails";
                    transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");
                }

                /**
                 * Store the latest data to the local storage.
                 */
                TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStorage =
                        new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
                if (!dataStorage.storeLatestDataToLocalFile(transferDetailItems, transferDetailsSerializedFileName)) {

                    // Failed to store latest transfer details info in local storage.
                    // In this case, we can show the mEventInfo based on the data from the server.
                    // Just log the error message.
                    Log.e(TAG, "Failed to store latest mPosting details info in local storage.");
                }

                if (!transferDetailItems.isEmpty()) {
                    processTransferDetails(transferDetailItems);
                } else {
                  mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowableTransferStateTickets);
                }
            }
        }
    }

    /**
     * Overwrites the host transfer file of this event, which showOfflineData and the update
     * methods read, with an empty list.
     */
    private void clearHostTransferCache() {
        String transferDetailsFileNamePrepend = "host_transferdetails";
        String transferDetailsSerializedFileName = String.format("%s_%s%s", mEventInfo.mEventId, transferDetailsFileNamePrepend, ".ser");

        /**
         * Overwrite the cached transfer details with an empty list.
         */
        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStorage =
                new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        if (!dataStorage.storeLatestDataToLocalFile(new ArrayList<>(), transferDetailsSerializedFileName)) {
            Log.e(TAG, "Failed to clear transfer details.");
        }
    }

    /**
     * The name has the form owner_event_order_suffix.ser. The owner is "host" for host events, or
     * else the member id with dots replaced by dashes; slashes in the order id become dashes; a
     * series child with a tap event id gets "-" plus that id as suffix. For example, member a.b,
     * event E1 and an empty order give "a-b_E1__.ser".
     */
    public static String buildTicketsFilename(TmxEventListModel.EventInfo eventInfo, String orderId, String memberId) {

        return  String.format("%s_%s_%s_%s%s",
                eventInfo.mIsHostEvent ? "host" : memberId.replace(".", "-"), eventInfo.mEventId, orderId.replace("/", "-"),
                eventInfo.isSeriesChild() && !TextUtils.isEmpty(eventInfo.tapEventId) ? "-" + eventInfo.tapEventId : "", ".ser");
    }

    /**
     * The same naming for a ShortEvent, so that code working with short events reaches the same
     * files. For example, a host child event E2, order "12/34" and tap id T give
     * "host_E2_12-34_-T.ser".
     */
    public static String buildTicketsFilename(ShortEvent eventInfo, String orderId, String memberId) {

        return  String.format("%s_%s_%s_%s%s",
                eventInfo.isHost() ? "host" : memberId.replace(".", "-"), eventInfo.getEventId(), orderId.replace("/", "-"),
                eventInfo.isChild() && !TextUtils.isEmpty(eventInfo.getTapEventId()) ? "-" + eventInfo.getTapEventId() : "", ".ser");
    }

    /**
     * Always uses the member id as owner and an empty suffix. This matches the other variants only
     * for non-host events that are not series children with a tap event id.
     */
    public static String buildTicketsFilename(String eventId, String orderId, String memberId) {

        return  String.format("%s_%s_%s_%s%s",
                memberId.replace(".", "-"), eventId, orderId.replace("/", "-"),
                "", ".ser");
    }
}
