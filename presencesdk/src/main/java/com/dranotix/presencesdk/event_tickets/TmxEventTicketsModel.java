/*
 * Loads and shapes the ticket cards of one selected event for a tickets screen, merging server
 * responses with serialized cache files and handing sorted lists to TmxEventTicketsPresenter.
 * getData resets the load cycle and may first rebuild the screen from cache through
 * showOfflineData. It then queues one event-tickets request per host order, or a single one for a
 * non-host event. Each successful response is cached, sorted by populateEventTicketList into
 * mLoadingTempData, and triggers the posting and transfer-details calls plus an additional-info
 * fetch. Three loaded flags record which of tickets, postings and transfers have settled, and
 * onTicketInfoRequestsFinished, called by the shared request queue, promotes mLoadingTempData to
 * mData only when all three are set. The updateLocalTickets methods mark given tickets as
 * transfer-pending or posting-pending in mData and in the cache files, so the screen changes
 * without a new load.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.details.additional_info.AdditionalInfoRepo;
import com.dranotix.presencesdk.event_tickets.details.additional_info.AdditionalInfoWithOrderId;
import com.dranotix.presencesdk.event_tickets.details.additional_info.OnDemandAdditionalInfoRepo;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventlist.GetTicketsUrlBuilder;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.NetworkCodes;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsListener;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsRepo;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsRepoImpl;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with the shared TmxNetworkRequestQueue in the constructor as its ticket-info
 * listener, so the queue can call onTicketInfoRequestsFinished when its ticket-info requests are
 * done; onDestroy unregisters it again.
 */
public class TmxEventTicketsModel implements TmxNetworkRequestQueue.TicketInfoRequestsListener {

    private static final String TAG = TmxEventTicketsModel.class.getSimpleName();
    private static final String NO_MAPPED_ORDER_ID_CACHED_FILE = "No mapped order id found to update order cached file";
    private static final String FAILED_TO_UPDATE_TICKETS_CACHE = "failed to update the cached tickets in order serialized file";

    /**
     * Cache file names are built with this pattern from the event id, a kind tag and an extension.
     * For example, event id E1 with archtics_postingdetails and .ser gives
     * E1_archtics_postingdetails.ser, and the writers and the offline reader must build the same
     * name.
     */
    private static final String FILE_FORMAT_STRING = "%s_%s%s";
    private Context mContext;
    private TmxEventTicketsPresenter mPresenter;
    private TmxEventListModel.EventInfo mEventInfo;
    /**
     * Holds the lists the screen currently shows, which the local transfer and posting updates
     * edit in place; it is replaced wholesale by mLoadingTempData when a load cycle completes or
     * when cached data is shown.
     */
    private TmxEventTicketsData mData = new TmxEventTicketsData();
    /**
     * Accumulates every list of the load cycle in progress as responses arrive in any order. It is
     * swapped for a fresh instance after each finish callback and at the end of showOfflineData,
     * so partial results are not mixed into the shown lists.
     */
    private TmxEventTicketsData mLoadingTempData = new TmxEventTicketsData();
    private TmxNetworkRequestQueue mRequestQueue;

    /**
     * Token snapshots taken in the constructor and refreshed in getData. Request builders test
     * them only for emptiness, to decide which headers to add and which backends to enable, while
     * the header values themselves are read fresh from TokenManager.
     */
    private String mHostAccessToken, mArchticsAccessToken;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the model. It delays polling-order requests, and onDestroy drops anything still queued on
     * it.
     */
    private Handler mHandler;

    /**
     * Built in getData for non-host events only. makeTransferRequests queues it after a tickets
     * response when the member can resell, and the postings error banner re-queues the same
     * instance on retry.
     */
    private TmxNetworkRequest mPostingArchticsRequest;

    /**
     * Holds one id per host order for the host transfer-details call: the legacy order id when
     * present, else the order id. processTicketsFromServer removes entries for orders the server
     * reports as voided.
     */
    private List<String> mLegacyOrderids;

    /**
     * Keeps at most one error banner up at a time among the banners that check it. A banner's
     * retry action clears it again and sets retryRepeated, which is then passed to later banners.
     */
    private boolean bannerAlreadyShown = false;
    private boolean retryRepeated = false;

    private TmxFakeTicketHelper mTmxFakeTicketHelper;

    /**
     * Set to true only when a finish callback promotes a complete cycle that was not ended by
     * cancellation. It is reset to false whenever transfer or posting calls start, and onExit
     * broadcasts the event only while it is true.
     */
    private AtomicBoolean mCompletedAllEndpointCalls = new AtomicBoolean(false);

    /**
     * Each flag turns true when its endpoint has settled, whether by success, error, cache
     * fallback or a missing permission that skips the call. getData resets all three, and the
     * finish callback promotes data and applies pending additional info only when all are true.
     */
    private boolean mTransfersLoaded = false;
    private boolean mPostingsLoaded = false;
    private boolean mTicketsLoaded = false;
    /** Ticket additional info that came back before the postings and transfers of its cycle. */
    private Runnable mPendingAdditionalInfo;

    //status of the response of Get EventTickets end point
    //0 if success, otherwise the error status code, or 1 if there is none
    private int ticketListStatus = 0;

    /**
     * Collects transfer items derived from tickets responses of streaming events across host
     * orders. It is emptied once all orders have answered and the items were handed to
     * updateTransferDetails.
     */
    private List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsItemList;

    /**
     * The tokens, event info, helper, queue, handler and transfer list are set up only when both
     * the presenter and its view exist; otherwise only the context and presenter are kept, those
     * fields stay null, and an error is logged.
     */
    TmxEventTicketsModel(Context context, Bundle args,
                         TmxEventTicketsPresenter presenter) {
        mContext = context;

        mPresenter = presenter;

        mCompletedAllEndpointCalls.set(false);

        if (null != mPresenter && null != mPresenter.mView) {
            mHostAccessToken = TokenManager.getInstance(mPresenter.mView.getApplicationContext()).getAccessToken(TMLoginApi.BackendName.HOST);
            mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

            // The event is read under the key selected_event, the same key updateEventGlobally
            // uses when it broadcasts the updated event.
            mEventInfo = args.getParcelable("selected_event");

            mTmxFakeTicketHelper = new TmxFakeTicketHelper(mContext, mEventInfo);

            mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

            mRequestQueue.setTicketInfoListener(this);

            mHandler = new Handler();

            transferDetailsItemList = new ArrayList<>();
        } else {
            Log.e(TAG, "Presenter or view object is null.");
        }
    }

    /**
     * Unregisters the listener before cancelling outstanding ticket-info requests, then removes
     * every pending runnable from the handler, so delayed polling requests scheduled by
     * processTicketsFromServer are not queued after teardown.
     */
    public void onDestroy() {
        if (mRequestQueue != null) {
            mRequestQueue.removeTicketsInfoListener();
            mRequestQueue.cancelTicketInfoRequests();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The global broadcast is sent only if the last cycle finished all endpoint calls without
     * cancellation, so counts from a partial or cache-only load are not pushed out.
     */
    void onExit() {
        if (mCompletedAllEndpointCalls.get()) {
            updateEventGlobally();
        }
    }

    /**
     * Both token getters read TokenManager at header-build time rather than the snapshot fields,
     * so a token refreshed after a request was created is still the one sent.
     */
    String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    String getArchticsAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Rebuilds mLoadingTempData from the cached tickets, postings and transfer files. It then
     * shows the result as mData, reports an offline error, or shows nothing and leaves the screen
     * to the network load. In every case mLoadingTempData is replaced at the end, so the network
     * cycle starts empty.
     */
    private void showOfflineData(boolean isNetworkConnected) {
        boolean shouldShowOfflineError = false;
        // Host events keep one tickets file per host order. An order with no tickets file may
        // still be explained by the shared voided-orders file, which yields a voided card instead
        // of an error.
        if (mEventInfo.mIsHostEvent && mEventInfo.mHostOrderIds != null) {
            for (String mOrderId : mEventInfo.mHostOrderIds) {
                TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
                List<TmxEventTicketsResponseBody.EventTicket> eventTickets = dataStore.getLatestKnownDataFromLocalFile(PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, mOrderId, UserInfoManager.getInstance(mContext).getMemberId()));

                if (eventTickets == null) {
                    boolean showedVoid = false;
                    //In this else case , we need to retrieve the cached VoidedOrder file for the given orderId.
                    TmxListDataStorage<TmxEventTicketsResponseBody.HostVoidedOrder> voidedOrderTmxListDataStorage = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.HostVoidedOrder.class);
                    List<TmxEventTicketsResponseBody.HostVoidedOrder> allHostVoidedOrders = voidedOrderTmxListDataStorage.getLatestKnownDataFromLocalFile("VOIDED_ORDERS.ser");
                    if (allHostVoidedOrders != null) {
                        //We could not retrieve an ET file from Tickets cache Folder for the given order Id
                        for (TmxEventTicketsResponseBody.HostVoidedOrder currentOrder : allHostVoidedOrders) {
                            if (!TextUtils.isEmpty(currentOrder.mOrderId) && currentOrder.mOrderId.equalsIgnoreCase(mOrderId)) {
                                //The current order is a VOIDED ORDER
                                //Add it to the list to be displayed
                                showedVoid = true;
                                List<TmxEventTicketsResponseBody.HostVoidedOrder> tempVoidedList = new ArrayList<>();
                                tempVoidedList.add(currentOrder);
                                TmxEventTicketsResponseBody.EventTicket fticket = mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(tempVoidedList);
                                mLoadingTempData.mShowableTicketsList.add(fticket);
                                break;
                            }
                        }
                    }
                    // Overwritten for each order whose tickets file is missing, and left alone for
                    // orders that have one, so the final value reflects the last missing order.
                    // With order A missing and not voided, then B missing but voided, it ends
                    // false.
                    shouldShowOfflineError = !showedVoid;
                } else {
                    // Cached host tickets go into mAllTicketsList before being sorted into lists,
                    // because the fake-card helpers in the transfer and posting steps below search
                    // that list.
                    mLoadingTempData.mAllTicketsList.addAll(eventTickets);
                    populateEventTicketList(eventTickets, true);
                }
            }

            //Check if we've any voided orders, if we have two, merge them into one fake card
            //First find a FAKE VOIDED order card in our list
            TmxEventTicketsResponseBody.EventTicket existingVoidedEventTicket = null;
            // Keeps the first voided card and folds the order ids of every later voided card into
            // it, removing the later card through the iterator so the loop raises no
            // concurrent-modification error. Cards holding [B] and [A] become one card with [B,
            // A], which is sorted to [A, B] below.
            for (Iterator<TmxEventTicketsResponseBody.EventTicket> it = mLoadingTempData.mShowableTicketsList.iterator(); it.hasNext(); ) {
                TmxEventTicketsResponseBody.EventTicket analyzedFakeEventTicket = it.next();
                if (analyzedFakeEventTicket.isVoidedOrder && existingVoidedEventTicket == null) {
                    existingVoidedEventTicket = analyzedFakeEventTicket;
                } else if (analyzedFakeEventTicket.isVoidedOrder) {
                    //Add the voidedOrderIds from current fakeTicket to the Fake Card that we're storing and delete this eventTicket from List
                    existingVoidedEventTicket.voidedOrderIds.addAll(analyzedFakeEventTicket.voidedOrderIds);
                    it.remove();
                }
            }

            if (existingVoidedEventTicket != null) {
                Collections.sort(existingVoidedEventTicket.voidedOrderIds);
            }
        } else {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            // Non-host events use a single tickets file built with an empty order id, the same
            // name processTicketsFromServer writes for the one non-host request.
            List<TmxEventTicketsResponseBody.EventTicket> eventTickets = dataStore.getLatestKnownDataFromLocalFile(PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, "", UserInfoManager.getInstance(mContext).getMemberId()));

            if (eventTickets == null) {
                shouldShowOfflineError = true;
            } else {
                populateEventTicketList(eventTickets, true);
            }
        }

        // Only Archtics postings are read from cache here; host events get their posting state
        // solely from the cached tickets themselves.
        if (!mEventInfo.mIsHostEvent) {
            String postingInfoCetchedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_postingdetails", ".ser");
            TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStore = new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
            List<TmxPostingDetailsResponseBody.TmxPostingItem> postingItemList = postingDetailsDataStore.getLatestKnownDataFromLocalFile(postingInfoCetchedFileName);

            if (postingItemList != null) {
                mLoadingTempData.mPostingDetails = postingItemList;

                processPostingDetails();
            }
        }

        String cachedTransferFileName;
        if (mEventInfo.mIsHostEvent) {
            cachedTransferFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_transferdetails", ".ser");
        } else {
            cachedTransferFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_transferdetails", ".ser");
        }
        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStore = new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailItems = transferDetailsDataStore.getLatestKnownDataFromLocalFile(cachedTransferFileName);

        // Without a cached transfer file, the transfer-state tickets are rebuilt from
        // mAllTicketsList alone. An empty cached list, such as the one clearHostTransferCache
        // writes, goes through processTransferDetails instead and shows every held transfer-state
        // ticket as unmatched.
        if (transferDetailItems != null) {
            processTransferDetails(transferDetailItems);
        } else {
            processTransferDetailsError();
        }
        // There are three outcomes. Missing data while offline shows the offline error. Missing
        // data while online shows nothing here and waits for the network. Otherwise the cached
        // lists become mData and are shown sorted, but only if at least one card exists.
        if (shouldShowOfflineError && !isNetworkConnected) {
            mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR);
        } else if (!shouldShowOfflineError) {
            mData = mLoadingTempData;
            if (!mData.mShowableTicketsList.isEmpty()) {
                Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
                mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets, mData.mTransferrableTickets, null, isNetworkConnected, false);
            }
        }
        mLoadingTempData = new TmxEventTicketsData();
    }

    /**
     * Starts a load cycle. It cancels earlier ticket-info requests, resets counters, flags and
     * pending additional info, clears the shown and temp data, optionally shows the cache, and
     * queues the tickets requests. Postings and transfers are requested later, from the tickets
     * response callback.
     */
    public void getData(final boolean showCachedData) {

        mRequestQueue.cancelTicketInfoRequests();
        //reset counter for voided orders
        mNumOfVoidedOrders = 0;

        mTicketsLoaded = false;
        mPostingsLoaded = false;
        mTransfersLoaded = false;
        mPendingAdditionalInfo = null;

        mData.clear();
        mLoadingTempData = new TmxEventTicketsData();
        mNumOfResponse = 0;

        boolean isNetworkConnected = TmxNetworkUtil.isDeviceConnected(mContext);

        // The no-connection banner is offered once until its retry is used. The retry clears the
        // flag, marks the retry as repeated and restarts getData with the same cache choice. An
        // event lastUpdate of 0 falls back to the stored prefetch timestamp.
        if (!isNetworkConnected && !bannerAlreadyShown && mPresenter.mView != null) {
            bannerAlreadyShown = true;
            long lastUpdate = mEventInfo.lastUpdate;
            if (lastUpdate == 0) {
                lastUpdate = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
            }
            mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_NO_CONNECTION, lastUpdate, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
                @Override
                public void onAction() {
                    bannerAlreadyShown = false;
                    retryRepeated = true;
                    getData(showCachedData);
                }
            });
        }

        // When cache is requested it is shown first. Offline, the method stops there; online, the
        // cached screen stays up until the network cycle finishes.
        if (mEventInfo != null && showCachedData) {
            showOfflineData(isNetworkConnected);
            if (!isNetworkConnected) {
                return;
            }
        }

        // Tokens are re-read before any request is built, so a token gained or lost since
        // construction changes which backends the new requests enable.
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // mData may just have been replaced by showOfflineData, so its posting list is created if
        // missing and emptied for the new cycle.
        if (mData.mPostingDetails == null) {
            mData.mPostingDetails = new ArrayList<>();
        }
        mData.mPostingDetails.clear();

        // One tickets request is queued per host order; a host event whose order list is null or
        // empty queues none.
        if (mEventInfo.mIsHostEvent) {
            if (mEventInfo.mHostOrders != null && !mEventInfo.mHostOrders.isEmpty()) {
                for (TmxEventListResponseBody.HostOrder order :
                        mEventInfo.mHostOrders) {
                    mRequestQueue.addNewRequest(createEventTicketInfoRequests(order.mOrderId, null));
                }
            }
        } else {
            mRequestQueue.addNewRequest(createEventTicketInfoRequests("", null));
        }

        // Legacy ids are preferred for the transfer-details call. Order O1 without a legacy id
        // contributes O1, and order O2 with legacy id L2 contributes L2.
        if (mEventInfo.mIsHostEvent) {
            mLegacyOrderids = new ArrayList<>();
            if (mEventInfo.mHostOrders != null && !mEventInfo.mHostOrders.isEmpty()) {
                for (TmxEventListResponseBody.HostOrder order :
                        mEventInfo.mHostOrders) {
                    if (!TextUtils.isEmpty(order.mLegacyOrderId)) {
                        mLegacyOrderids.add(order.mLegacyOrderId);
                    } else {
                        mLegacyOrderids.add(order.mOrderId);
                    }
                }
            }
        } else {
            // The Archtics posting request is only created here; makeTransferRequests decides
            // after the tickets response whether to queue it.
            mPostingArchticsRequest = createPostingInfoRequest(GetTicketsUrlBuilder.buildGetPostingsUrlArchtics(mEventInfo.mEventId), TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * Sorts one batch of tickets into mLoadingTempData's lists. These are showable cards,
     * transfer-state and posting-state tickets held back until their details arrive, bundled
     * resale cards keyed by posting id, and the transferrable and resellable pick lists. isOffline
     * suppresses resale counting on plain host cards.
     */
    @VisibleForTesting
    void populateEventTicketList(List<TmxEventTicketsResponseBody.EventTicket> currentOrderTickets, boolean isOffline) {
        Map<String, TmxEventTicketsResponseBody.EventTicket> bundledMapTicketCards = new HashMap<>();
        for (TmxEventTicketsResponseBody.EventTicket currentTicket : currentOrderTickets) {

            // Event fields, including mUseTmtt, are copied onto the ticket first, because the
            // transfer branch below tests that copied flag.
            assignEventInfo(currentTicket);

            // Voided cards join the showable list at once and then continue through the checks
            // like any other ticket.
            if (currentTicket.isVoidedOrder) {
                mLoadingTempData.mShowableTicketsList.add(currentTicket);
            }
            // A ticket missing either status is logged and skipped, so it appears in no list at
            // all; this also keeps the equalsIgnoreCase calls below from running on null.
            if (TextUtils.isEmpty(currentTicket.mTransferStatus) || TextUtils.isEmpty(currentTicket.mPostingStatus)) {
                Log.d(TAG, String.format("Transfer Status: %s Posting Status: %s", TextUtils.isEmpty(currentTicket.mTransferStatus), TextUtils.isEmpty(currentTicket.mPostingStatus)));
                continue;
            }

            // For non-streaming events, completed and pending transfers are held in the
            // transfer-state list with a count of 1. They are shown only after
            // processTransferDetails, processTransferDetailsError or the empty-result path decides
            // whether a transfer card already covers them.
            if (!currentTicket.mUseTmtt) {
                if ("TRANSFER COMPLETE".equalsIgnoreCase(currentTicket.mTransferStatus)) {
                    //Increment claimed transfers count for EventDetails
                    currentTicket.mTransferClaimedCount = 1;
                    mLoadingTempData.mShowableTransferStateTickets.add(currentTicket);

                } else if ("TRANSFER PENDING".equalsIgnoreCase(currentTicket.mTransferStatus)) {
                    //Increment sent transfers count for EventDetails
                    currentTicket.mTransferSentCount = 1;
                    mLoadingTempData.mShowableTransferStateTickets.add(currentTicket);
                }
            }

            // POSTED and SOLD tickets are also kept in the posting-state list, so they can be
            // shown individually if postings cannot be loaded or come back empty.
            if ("POSTED".equalsIgnoreCase(currentTicket.mPostingStatus) || "SOLD".equalsIgnoreCase(currentTicket.mPostingStatus)) {
                mLoadingTempData.mShowablePostingStateTickets.add(currentTicket);
            }
            
            // Check if this is a bundled ticket, if POSTED, PENDING POSTED or SOLD
            if (!TextUtils.isEmpty(currentTicket.mPostingId) &&
                    ("POSTED".equalsIgnoreCase(currentTicket.mPostingStatus)
                            || "PENDING POSTED".equalsIgnoreCase(currentTicket.mPostingStatus)
                            || "SOLD".equalsIgnoreCase(currentTicket.mPostingStatus))) {

                // The first ticket seen for a posting id becomes the card for the whole bundle;
                // later tickets with the same id only add their seat label, posting body and
                // counts to it. Three tickets sharing one posting id with statuses POSTED, POSTED
                // and SOLD leave a card with listed count 2 and sold count 1.
                if (bundledMapTicketCards.containsKey(currentTicket.mPostingId)) {
                    // Get out ticket, compute and add ticket to bundled mapped ticket card
                    TmxEventTicketsResponseBody.EventTicket tempBundledTicketCard = bundledMapTicketCards.get(currentTicket.mPostingId);
                    if (tempBundledTicketCard != null) {
                        computeResaleTicketCounts(currentTicket, tempBundledTicketCard);
                        addBundledTicketToList(currentTicket, tempBundledTicketCard);
                    }

                } else {
                    // Get out ticket, compute and add ticket to bundled mapped ticket card
                    // Store it so following tickets with the same posting Id are bundled into it
                    computeResaleTicketCounts(currentTicket, currentTicket);
                    addBundledTicketToList(currentTicket, currentTicket);
                    bundledMapTicketCards.put(currentTicket.mPostingId, currentTicket);
                }
                // Bundled tickets skip the remaining branches, so they never enter the
                // transferrable or resellable lists.
                continue;
            }

            // Host tickets whose transfer status is AVAILABLE or NOT AVAILABLE are shown as plain
            // cards, whatever posting status remains after the bundling step.
            if (mEventInfo.mIsHostEvent && (currentTicket.mTransferStatus.equalsIgnoreCase("AVAILABLE")
                    || currentTicket.mTransferStatus.equalsIgnoreCase("NOT AVAILABLE"))) {
                // Increment resell counts only for data from the api
                if(!isOffline && !TextUtils.isEmpty(currentTicket.mPostingStatus)){
                    computeResaleTicketCounts(currentTicket, currentTicket);
                }

                mLoadingTempData.mShowableTicketsList.add(currentTicket);

            } else if (!mEventInfo.mIsHostEvent && (currentTicket.mTransferStatus.equalsIgnoreCase("AVAILABLE")
                    || currentTicket.mTransferStatus.equalsIgnoreCase("NOT AVAILABLE"))) {
                // Non-host tickets in any of these posting states stay off the plain list; the
                // POSTED and SOLD ones come back through processPostingDetails or the
                // posting-state fallback.
                if (currentTicket.mPostingStatus.equalsIgnoreCase("POSTED") || currentTicket.mPostingStatus.equalsIgnoreCase("SOLD")
                        || currentTicket.mPostingStatus.equalsIgnoreCase("PENDING POSTED") || currentTicket.mPostingStatus.equalsIgnoreCase("PENDING CANCELED")) {
                    // Tickets in a posting state are not shown here
                } else {
                    mLoadingTempData.mShowableTicketsList.add(currentTicket);
                }

            } else if ((currentTicket.mPostingStatus.equalsIgnoreCase("AVAILABLE")
                    || currentTicket.mPostingStatus.equalsIgnoreCase("NOT AVAILABLE"))
                    && (!currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")
                    && !currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING"))) {
                // This branch is reached for transfer statuses other than AVAILABLE and NOT
                // AVAILABLE. The ticket is shown plainly only when its posting status is AVAILABLE
                // or NOT AVAILABLE and its transfer is neither complete nor pending.
                mLoadingTempData.mShowableTicketsList.add(currentTicket);

            }

            // A ticket is transferrable when its transfer status is exactly AVAILABLE and its
            // posting is not PENDING POSTED. It is resellable when its posting status is exactly
            // AVAILABLE and its transfer is not complete, and a ticket can land in both lists.
            if (!TextUtils.isEmpty(currentTicket.mTransferStatus)
                    && currentTicket.mTransferStatus.equals("AVAILABLE")
                    && !TextUtils.isEmpty(currentTicket.mPostingStatus)
                    && !currentTicket.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
                mLoadingTempData.mTransferrableTickets.add(currentTicket);
            }
            if (!TextUtils.isEmpty(currentTicket.mPostingStatus)
                    && currentTicket.mPostingStatus.equals("AVAILABLE")
                    && !TextUtils.isEmpty(currentTicket.mTransferStatus)
                    && !currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
                mLoadingTempData.mResellableTickets.add(currentTicket);
            }
        }

        // Bundle cards are added last, after every ticket of the batch has had its chance to join
        // one.
        modifySeatForBundledTickets(bundledMapTicketCards);
    }

    /**
     * Copies event-level display fields onto the ticket, so each card can be rendered without the
     * event object.
     */
    @VisibleForTesting
    void assignEventInfo(TmxEventTicketsResponseBody.EventTicket currentTicket) {
        currentTicket.mEventName = mEventInfo.mEventName;
        currentTicket.mEventImageLink = mEventInfo.mEventImageLink;
        currentTicket.mIsPastEvent = mEventInfo.mIsPastEvent;
        currentTicket.mArtistId = mEventInfo.mArtistId;
        currentTicket.mArtistName = mEventInfo.mArtistName;
        currentTicket.mEventDate = mEventInfo.mEventDate;
        currentTicket.mVenue = mEventInfo.mEventVenue;
        currentTicket.mVenueDetails = mEventInfo.mEventVenueDetails;
        currentTicket.mIsF2FExchangeEnabled = mEventInfo.mF2FExchangeEnabled;
        currentTicket.mStreamingEvent = mEventInfo.mStreamingEvent;
        currentTicket.mPromoterBranding = mEventInfo.mPromoterBranding;
        currentTicket.mUseTmtt = mEventInfo.mUseTmtt;
        setEventDescription(currentTicket);
    }

    /**
     * mDisplayDateTime is dereferenced without a null check, so it must be non-null. An empty
     * value falls back to the helper's own date description.
     */
    private void setEventDescription(TmxEventTicketsResponseBody.EventTicket currentTicket) {
        if (!mEventInfo.mDisplayDateTime.isEmpty()) {
            // Use the event's own display date time when it is available
            currentTicket.mEventDescription = mTmxFakeTicketHelper.prepareEventDateTimeDescription(mEventInfo.mDisplayDateTime);
        } else {
            currentTicket.mEventDescription = mTmxFakeTicketHelper.prepareEventDateTimeDescription();
        }
    }

    // Increments resale listed and sold ticket count
    @VisibleForTesting
    void computeResaleTicketCounts(TmxEventTicketsResponseBody.EventTicket currentTicket,
                                   TmxEventTicketsResponseBody.EventTicket bundledTicket) {

        // POSTED and PENDING POSTED raise the listed count and SOLD raises the sold count on
        // bundledTicket, which is the ticket itself for the first member of a bundle. Any other
        // status leaves both counts unchanged.
        if ("POSTED".equalsIgnoreCase(currentTicket.mPostingStatus)) {
            //Increment resale listed count for Resell details
            bundledTicket.mResaleListedCount++;

        } else if ("PENDING POSTED".equalsIgnoreCase(currentTicket.mPostingStatus)) {
            //Increment resale listed count for Resell details
            bundledTicket.mResaleListedCount++;

        } else if ("SOLD".equalsIgnoreCase(currentTicket.mPostingStatus)) {
            //Increment resale sold count for Resell details
            bundledTicket.mResaleSoldCount++;
        }
    }

    /**
     * The card collects each member's seat label and posting policy body, including its own,
     * because callers pass the same ticket as both arguments for the first member.
     */
    @VisibleForTesting
    void addBundledTicketToList(TmxEventTicketsResponseBody.EventTicket currentTicket,
                                TmxEventTicketsResponseBody.EventTicket bundledTicket) {
        bundledTicket.mBundledSeatLabelList.add(currentTicket.mSeatLabel);
        bundledTicket.getPostingPolicyTickets().add(currentTicket.toPostingPolicyBody());
    }

    /**
     * Adds one card per posting id to the showable list, after replacing a multi-seat card's label
     * with the range of its sorted labels. Labels 12, 10 and 11 sort to 10, 11, 12 and give 10-12.
     * Labels are sorted as strings, and the HashMap gives no card order, which the later
     * comparator sort settles.
     */
    @VisibleForTesting
    void modifySeatForBundledTickets(Map<String, TmxEventTicketsResponseBody.EventTicket> bundledMapTicketCards) {
        for (String key : bundledMapTicketCards.keySet()) {
            TmxEventTicketsResponseBody.EventTicket tempBundledTicketCard = bundledMapTicketCards.get(key);
            // Bundled seat label should be shown if more than one. Otherwise,
            // use the original seat label of the ticket.
            if (tempBundledTicketCard.mBundledSeatLabelList.size() > 1) {
                Collections.sort(tempBundledTicketCard.mBundledSeatLabelList);
                tempBundledTicketCard.mSeatLabel = tempBundledTicketCard.mBundledSeatLabelList.get(0)
                        + "-"
                        + tempBundledTicketCard
                        .mBundledSeatLabelList
                        .get(tempBundledTicketCard.mBundledSeatLabelList.size() - 1);
            }
            mLoadingTempData.mShowableTicketsList.add(tempBundledTicketCard);
        }
    }

    /**
     * Adds one fake card per transfer item, built from mAllTicketsList. It then shows a held
     * transfer-state ticket only when no transfer item lists a ticket with the same section, row
     * and seat, compared ignoring case. Tickets lacking any of the three labels never match and
     * are always shown. Counts are recomputed at the end.
     */
    private void processTransferDetails(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tmxTransferDetailItems) {
        mLoadingTempData.mTransferDetails.addAll(tmxTransferDetailItems);

        for (TmxTransferDetailsResponseBody.TmxTransferDetailItem transferDetailItem : tmxTransferDetailItems) {
            // Create a fake ticket card for each transfer detail item.
            TmxEventTicketsResponseBody.EventTicket fakeTicket = mTmxFakeTicketHelper.createFakeTicket(transferDetailItem, mLoadingTempData.mAllTicketsList);
            fakeTicket.mStreamingEvent = mEventInfo.mStreamingEvent;
            fakeTicket.mUseTmtt = mEventInfo.mUseTmtt;
            fakeTicket.mRefOrderId = transferDetailItem.getRefOrderId();
            mLoadingTempData.mShowableTicketsList.add(fakeTicket);
        }

        // For all the transfer tickets from GetEventTickets(), search the tickets of
        // GetTransferDetails() for a matching section, row and seat. If no match is found,
        // the ticket is shown on the tickets list.
        for (TmxEventTicketsResponseBody.EventTicket transferTicketFromGetTicketsCall : mLoadingTempData.mShowableTransferStateTickets) {
            boolean isTransferIdFound = false;
            TmxTransferDetailsResponseBody.TmxTransferDetailItem itemFromTransferDetails;
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem transferDataFromTransferDetails : tmxTransferDetailItems) {
                itemFromTransferDetails = transferDataFromTransferDetails;
                if (!TextUtils.isEmpty(transferTicketFromGetTicketsCall.mSectionLabel)
                        && !TextUtils.isEmpty(transferTicketFromGetTicketsCall.mRowLabel)
                        && !TextUtils.isEmpty(transferTicketFromGetTicketsCall.mSeatLabel)
                        && itemFromTransferDetails.getTickets() != null) {
                    List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> tickets
                            = itemFromTransferDetails.getTickets();
                    if (tickets == null || tickets.isEmpty()) {
                        continue;
                    }
                    for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket currentTicket : tickets) {
                        if (transferTicketFromGetTicketsCall.mSectionLabel.equalsIgnoreCase(currentTicket.getSectionLabel())
                                && transferTicketFromGetTicketsCall.mRowLabel.equalsIgnoreCase(currentTicket.getRowLabel())
                                && transferTicketFromGetTicketsCall.mSeatLabel.equalsIgnoreCase(currentTicket.getSeatLabel())) {

                            isTransferIdFound = true;
                            break;
                        }
                    }
                    if (isTransferIdFound) {
                        break;
                    }
                }
            }

            // If the ticket from GetEventTickets() is not found in GetTransferDetails(),
            // add ticket to showable list
            if (!isTransferIdFound) {
                // An unmatched ticket gets the recipient copied from its own transfer object when
                // one is present.
                if (transferTicketFromGetTicketsCall.mTransfer != null && transferTicketFromGetTicketsCall.mTransfer.getRecipient() != null) {
                    transferTicketFromGetTicketsCall.setRecipient(transferTicketFromGetTicketsCall.mTransfer.getRecipient());
                }
                mLoadingTempData.mShowableTicketsList.add(transferTicketFromGetTicketsCall);
            }
        }

        recomputeCount();
    }

    /**
     * Fallback when no transfer details exist. Held transfer tickets from mAllTicketsList whose
     * posting status is AVAILABLE or NOT AVAILABLE become cards themselves, receiving the event
     * fields and a claimed or sent count of 1. Tickets lacking a status, or not in a transfer
     * state, are skipped.
     */
    private void processTransferDetailsError() {
        for (TmxEventTicketsResponseBody.EventTicket currentTicket : mLoadingTempData.mAllTicketsList) {
            if (TextUtils.isEmpty(currentTicket.mTransferStatus) || TextUtils.isEmpty(currentTicket.mPostingStatus)) {
                Log.d(TAG, String.format("Transfer Status: %s Posting Status: %s", TextUtils.isEmpty(currentTicket.mTransferStatus), TextUtils.isEmpty(currentTicket.mPostingStatus)));
                continue;
            }

            if (!currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")
                    && !currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
                continue;
            }

            if (currentTicket.mPostingStatus.equalsIgnoreCase("AVAILABLE")
                    || currentTicket.mPostingStatus.equalsIgnoreCase("NOT AVAILABLE")) {
                currentTicket.mEventDescription = mTmxFakeTicketHelper.prepareEventDateTimeDescription();
                currentTicket.mEventName = mEventInfo.mEventName;
                currentTicket.mEventImageLink = mEventInfo.mEventImageLink;
                currentTicket.mIsPastEvent = mEventInfo.mIsPastEvent;
                currentTicket.mArtistId = mEventInfo.mArtistId;
                currentTicket.mArtistName = mEventInfo.mArtistName;

                if (currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
                    //Increment claimed transfers count for EventDetails
                    currentTicket.mTransferClaimedCount = 1;

                } else if (currentTicket.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
                    //Increment sent transfers count for EventDetails
                    currentTicket.mTransferSentCount = 1;
                }
                mLoadingTempData.mShowableTicketsList.add(currentTicket);
            }
        }

        recomputeCount();
    }

    /**
     * Applies a just-started transfer locally. The first transferring ticket becomes a TRANSFER
     * PENDING card, matched tickets are removed from the three shown lists, and the view is
     * refreshed with that card selected. The tickets and transfer-details cache files are then
     * updated to match. A null or empty list does nothing.
     */
    void updateLocalTicketsInitiateTransfer(List<TmxEventTicketsResponseBody.EventTicket> transferringTickets) {
        if (transferringTickets == null || transferringTickets.isEmpty()) {
            return;
        }

        // 1. Appending the list of available tickets and available transfer
        // tickets
        ArrayList<TmxEventTicketsResponseBody.EventTicket> combinedArrayList = new ArrayList<>();
        // The loop below iterates this separate copy, so removing from the shown lists inside it
        // raises no concurrent-modification error.
        combinedArrayList.addAll(mData.mAllTicketsList);
        combinedArrayList.addAll(mData.mShowableTicketsList);

        // 2.Create a dummy ticket based on the first ticket from the returned List
        // set the status to "TRANSFER PENDING"
        TmxEventTicketsResponseBody.EventTicket dummyTicket = transferringTickets.get(0);
        // No copy is made: the caller's first ticket object is mutated and reused as the card.
        dummyTicket.mTransferStatus = "TRANSFER PENDING";

        // The sent count is the number of tickets, for example 2 for seats 9 and 10, which
        // recomputeCount later adds to the event's transfer count.
        dummyTicket.mTransferSentCount = transferringTickets.size();

        // 3.Edit the seat label to reflect the returned first and last seats
        // Ex. 9-10
        if (transferringTickets.size() > 1) {
            // Seats 9 and 10 give the label 9-10, joining the first ticket's label with the last
            // one's in the caller's order.
            dummyTicket.mSeatLabel = dummyTicket.mSeatLabel + "-" + transferringTickets.get(transferringTickets.size() - 1).mSeatLabel;
        }

        // 4.Loop to match each ticket in the combined list to each ticket in
        // the returned list
        // 5.Remove tickets from the three lists when there is a match.
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : combinedArrayList) {
            for (TmxEventTicketsResponseBody.EventTicket transferTicket : transferringTickets) {
                // Match tickets based on seat id or concatenated seat, section and row label
                String combinedEventTicket = String.format("%s-%s-%s",
                        eventTicket.mSeatLabel, eventTicket.mSectionLabel, eventTicket.mRowLabel);
                String combinedTransferTicket = String.format("%s-%s-%s",
                        transferTicket.mSeatLabel, transferTicket.mSectionLabel, transferTicket.mRowLabel);
                // Seat ids are compared ignoring case, and only when the shown ticket has one. The
                // fallback string for seat 9, section 101, row A is 9-101-A.
                if ((!TextUtils.isEmpty(eventTicket.mSeatId)
                        && eventTicket.mSeatId.equalsIgnoreCase(transferTicket.getTransferSeatId()))
                        || combinedEventTicket.equalsIgnoreCase(combinedTransferTicket)) {
                    mData.mShowableTicketsList.remove(eventTicket);
                    mData.mTransferrableTickets.remove(eventTicket);
                    mData.mResellableTickets.remove(eventTicket);
                }
            }
        }
        //6.Add the dummy ticket to the showable list
        mData.mShowableTicketsList.add(dummyTicket);
        // 7.Re-sort
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
        // 8.Update the Tickets view for display after the local update
        mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets, mData.mTransferrableTickets, dummyTicket, false, false);

        // 9.Update the cached tickets file of the order: set the transfer
        // status of the transferred tickets to pending and save it.

        if (!transferringTickets.isEmpty()) {
            // 10.Update the transfer details file
            // Update the cached tickets of transferred orders if needed
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            String mappedOrderId = "";
            // This will map the first transferredTicket's Host OrderId to a HostEvent OrderId. If there is no matching id, log message and abort process.
            if (mEventInfo.mIsHostEvent) {
                // For host events the cache file is keyed by host order id, so the first ticket's
                // order id is looked up among the orders' legacy ids. Without a match the method
                // returns after the screen update, leaving both cache files untouched. Non-host
                // events keep the empty order id of their single file.
                if (mEventInfo.mHostOrders != null) {
                    for (TmxEventListResponseBody.HostOrder currentOrder : mEventInfo.mHostOrders) {
                        if (transferringTickets.get(0).mOrderId != null
                                && (transferringTickets.get(0).mOrderId.equalsIgnoreCase(currentOrder.mLegacyOrderId))) {
                            mappedOrderId = currentOrder.mOrderId;
                            break;
                        }
                    }
                }

                if (TextUtils.isEmpty(mappedOrderId)) {
                    Log.d(TAG, NO_MAPPED_ORDER_ID_CACHED_FILE);
                    return;
                }
            }

            // Once we have the orderId we can use it to retrieve the tickets from cache folder
            String cachedFileName = PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, mappedOrderId, UserInfoManager.getInstance(mContext).getMemberId());
            List<TmxEventTicketsResponseBody.EventTicket> loadedTickets = dataStore.getLatestKnownDataFromLocalFile(cachedFileName);
            if (loadedTickets != null) {
                // Cached tickets whose transfer seat id equals a transferred one are marked
                // TRANSFER PENDING, so a later offline load shows the same state.
                for (TmxEventTicketsResponseBody.EventTicket transferredTicket : transferringTickets) {
                    for (TmxEventTicketsResponseBody.EventTicket currentCachedTicket : loadedTickets) {
                        if (currentCachedTicket.getTransferSeatId().equalsIgnoreCase(transferredTicket.getTransferSeatId())) {
                            currentCachedTicket.mTransferStatus = "TRANSFER PENDING";
                            break;
                        }
                    }
                }
            }
            // Write the updated tickets to cache folder
            if (loadedTickets != null && !dataStore.storeLatestDataToLocalFile(loadedTickets, cachedFileName)) {
                Log.d(TAG, FAILED_TO_UPDATE_TICKETS_CACHE);
            }

            // A pending transfer item built from the transferred tickets is appended both to the
            // cached transfer-details list, which starts empty if the file is missing, and to
            // mData's transfer details.
            String cachedTransfersFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, mEventInfo.mIsHostEvent ? "host_transferdetails" : "archtics_transferdetails", ".ser");
            TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsDataStore = new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
            List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tempTransferDetails = transferDetailsDataStore.getLatestKnownDataFromLocalFile(cachedTransfersFileName);
            if (null == tempTransferDetails) {
                Log.i(TAG, "Failed to read transfer details cached file.");
                tempTransferDetails = new ArrayList<>();
            }

            TmxTransferDetailsResponseBody.TmxTransferDetailItem tempTransferItem = new TmxTransferDetailsResponseBody.TmxTransferDetailItem();
            tempTransferItem.setStatus("pending");
            tempTransferItem.setTickets(convertOrderTicketsToTransferDetailsTickets(transferringTickets));
            tempTransferItem.setTransferId(dummyTicket.mTransferId);
            tempTransferItem.setTransferDate(dummyTicket.mTransferDate);
            tempTransferDetails.add(tempTransferItem);
            mData.mTransferDetails.add(tempTransferItem);

            if (!transferDetailsDataStore.storeLatestDataToLocalFile(tempTransferDetails, cachedTransfersFileName)) {
                Log.d(TAG, "Failed to write locally updated transfer details data.");
            }
        }
    }

    /**
     * Builds transfer-details tickets from order tickets. A seat label holding a hyphen is cut at
     * the first one, so the merged label 9-10 of the reused first ticket is stored as seat 9.
     */
    private List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> convertOrderTicketsToTransferDetailsTickets(List<TmxEventTicketsResponseBody.EventTicket> transferredTickets) {
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> transferredDetailsTickets = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eachTicket : transferredTickets) {
            TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket transferredDetailsTicket = new TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket();
            transferredDetailsTicket.setEventId(eachTicket.mEventId);
            transferredDetailsTicket.setEventName(eachTicket.mEventName);
            transferredDetailsTicket.setIsHostTicket(eachTicket.mIsHostTicket);
            transferredDetailsTicket.setSectionLabel(eachTicket.mSectionLabel);
            transferredDetailsTicket.setRowLabel(eachTicket.mRowLabel);

            if (!TextUtils.isEmpty(eachTicket.mSeatLabel) && eachTicket.mSeatLabel.contains("-")) {
                transferredDetailsTicket.setSeatLabel(eachTicket.mSeatLabel.substring(0, eachTicket.mSeatLabel.indexOf("-")));
            } else {
                transferredDetailsTicket.setSeatLabel(eachTicket.mSeatLabel);
            }

            transferredDetailsTicket.setOrderId(eachTicket.mOrderId);
            transferredDetailsTicket.setSeatId(eachTicket.getTransferSeatId());
            transferredDetailsTickets.add(transferredDetailsTicket);
        }
        return transferredDetailsTickets;
    }
    /**
     * Removes only the first ticket equal in row, section and seat label, ignoring case, and
     * reports whether one was found; list entries with a null label cannot match.
     */
    private boolean removeTicketFromExistingList(List<TmxEventTicketsResponseBody.EventTicket> ticketList, TmxEventTicketsResponseBody.EventTicket ticketToRemove) {
        TmxEventTicketsResponseBody.EventTicket tempTicketToRemove = null;
        for (TmxEventTicketsResponseBody.EventTicket currentTicket : ticketList) {
            if (currentTicket.mRowLabel != null && currentTicket.mRowLabel.equalsIgnoreCase(ticketToRemove.mRowLabel)
                    && currentTicket.mSectionLabel != null && currentTicket.mSectionLabel.equalsIgnoreCase(ticketToRemove.mSectionLabel)
                    && currentTicket.mSeatLabel != null && currentTicket.mSeatLabel.equalsIgnoreCase(ticketToRemove.mSeatLabel)) {
                tempTicketToRemove = currentTicket;
                break;
            }
        }

        if (null != tempTicketToRemove) {
            ticketList.remove(tempTicketToRemove);
            return true;
        }
        return false;
    }

    /**
     * Applies a just-created resale posting locally. It removes the selected seats from the three
     * shown lists, turns the first selected ticket into a PENDING POSTED card with an empty
     * posting item and a listed count, and refreshes the view. It then updates the tickets cache
     * and, for non-host tickets, the posting-details cache. A null or empty list does nothing.
     */
    void updateLocalTicketsCreatePosting(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets, String payoutPrice) {
        if (resaleTickets == null || resaleTickets.isEmpty()) {
            return;
        }

        // 1. Remove the list of selected available tickets from tickets,
        // transfer and resale list
        for (TmxEventTicketsResponseBody.EventTicket currentTicket : resaleTickets) {
            removeTicketFromExistingList(mData.mShowableTicketsList, currentTicket);
            removeTicketFromExistingList(mData.mResellableTickets, currentTicket);
            removeTicketFromExistingList(mData.mTransferrableTickets, currentTicket);
        }

        // 2. Create a dummy ticket based on the first ticket from the returned
        // list
        // 3. Set the status to "PENDING POSTED"
        TmxEventTicketsResponseBody.EventTicket dummyTicket = resaleTickets.get(0);
        dummyTicket.mPostingStatus = "PENDING POSTED";
        dummyTicket.mPosting = new TmxPostingDetailsResponseBody.TmxPostingItem();

        // 5. Update the cached tickets file of the order: set the posting
        // status of the posted tickets to pending and save it.
        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
        String mappedOrderId = "";

        // This will map the first resaleTicket's Host OrderId. If there is no matching id, log message and abort process.
        if (resaleTickets.get(0).mIsHostTicket) {
            // Host tickets need their host order id for the cache file name, and the first
            // ticket's order id may equal either an order's legacy id or its order id. Without a
            // match the method returns before the view refresh, with the seats already removed
            // from mData's lists.
            if (mEventInfo.mHostOrders != null) {
                for (TmxEventListResponseBody.HostOrder currentOrder : mEventInfo.mHostOrders) {
                    if (resaleTickets.get(0).mOrderId != null &&
                            ((currentOrder.mLegacyOrderId != null
                                    && (resaleTickets.get(0).mOrderId.equalsIgnoreCase(currentOrder.mLegacyOrderId)))
                                    || (currentOrder.mOrderId != null
                                    && (resaleTickets.get(0).mOrderId.equalsIgnoreCase(currentOrder.mOrderId))))) {
                        mappedOrderId = currentOrder.mOrderId;
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(mappedOrderId)) {
                Log.d(TAG, NO_MAPPED_ORDER_ID_CACHED_FILE);
                return;
            }
        }

        // A first ticket that carries no listed count yet gets one per selected ticket, for
        // example 3 for three seats; otherwise its existing count is kept.
        if (0 == resaleTickets.get(0).mResaleListedCount) {
            dummyTicket.mResaleListedCount = resaleTickets.size();
        } else {
            dummyTicket.mResaleListedCount = resaleTickets.get(0).mResaleListedCount;
        }

        // Once we have the orderId we can use it to retrieve the tickets from cache folder
        String cachedFileName = PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, mappedOrderId, UserInfoManager.getInstance(mContext).getMemberId());
        List<TmxEventTicketsResponseBody.EventTicket> loadedTickets = dataStore.getLatestKnownDataFromLocalFile(cachedFileName);
        if (loadedTickets != null) {
            List<TmxEventTicketsResponseBody.EventTicket> temCachedTicketsToRemove = new ArrayList<>();
            for (TmxEventTicketsResponseBody.EventTicket currentTicketToPost : resaleTickets) {
                for (TmxEventTicketsResponseBody.EventTicket currentCachedTicket : loadedTickets) {
                    // Cached tickets are matched by seat id. Host tickets are dropped and replaced
                    // by the single card, while non-host tickets stay and are marked PENDING
                    // POSTED.
                    if (!TextUtils.isEmpty(currentCachedTicket.getSeatId()) && currentCachedTicket.getSeatId().equalsIgnoreCase(currentTicketToPost.getSeatId())) {
                        if (currentCachedTicket.mIsHostTicket) {
                            // Remove it from the cached tickets
                            temCachedTicketsToRemove.add(currentCachedTicket);
                        } else {
                            currentCachedTicket.mPostingStatus = "PENDING POSTED";
                        }
                        break;
                    }
                }
            }

            if (!temCachedTicketsToRemove.isEmpty()) {
                loadedTickets.removeAll(temCachedTicketsToRemove);
                loadedTickets.add(dummyTicket);
            }
        }

        // 6. Edit the seat label to reflect first and last seats posted
        if (resaleTickets.size() > 1) {
            // The label is edited after the card was added to the cached list. It is the same
            // object, so the stored cache also carries the range, such as 4-7.
            dummyTicket.mSeatLabel = resaleTickets.get(0).mSeatLabel +
                    "-" +
                    resaleTickets.get(resaleTickets.size() - 1).mSeatLabel;
        }

        // 7. Add the dummy ticket to the showable list
        mData.mShowableTicketsList.add(dummyTicket);

        // 8. Re-sort
        Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());

        // 9. Update the Tickets view for display after the local update
        TmxEventTicketsResponseBody.EventTicket ticketToSelect = resaleTickets.isEmpty() ?
                null : resaleTickets.get(0);
        // The list is known to be non-empty here, so the first resale ticket is the one selected.
        mPresenter.showTickets(mData.mShowableTicketsList,
                mData.mResellableTickets,
                mData.mTransferrableTickets,
                ticketToSelect, false, false);

        if (loadedTickets != null && !dataStore.storeLatestDataToLocalFile(loadedTickets, cachedFileName)) {
            Log.d(TAG, FAILED_TO_UPDATE_TICKETS_CACHE);
        }

        // Only non-host postings have a details cache. One posting item built from the selected
        // tickets is appended to it, starting from an empty list when the file is missing.
        if (!resaleTickets.get(0).mIsHostTicket) {
            // 10. Update the posting details file
            String cachedPostingsFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_postingdetails", ".ser");
            TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> postingDetailsDataStore = new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
            List<TmxPostingDetailsResponseBody.TmxPostingItem> tempPostingDetails = postingDetailsDataStore.getLatestKnownDataFromLocalFile(cachedPostingsFileName);
            if (null == tempPostingDetails) {
                tempPostingDetails = new ArrayList<>();
                Log.d(TAG, "Failed to read mPosting details cached file. Maybe there is no tickets in any posting states.");
            }

            TmxPostingDetailsResponseBody.TmxPostingItem tempPostedItem = new TmxPostingDetailsResponseBody.TmxPostingItem();
            tempPostedItem.setTickets(convertOrderTicketsToPostingDetailsTickets(resaleTickets));
            tempPostingDetails.add(tempPostedItem);

            if (!postingDetailsDataStore.storeLatestDataToLocalFile(tempPostingDetails, cachedPostingsFileName)) {
                Log.d(TAG, "Failed to write locally updated mPosting details data.");
            }
        }
    }

    /**
     * Same conversion as for transfers, with the posting status fixed to PENDING POSTED and a
     * hyphenated seat label such as 4-7 cut to 4.
     */
    private List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> convertOrderTicketsToPostingDetailsTickets(List<TmxEventTicketsResponseBody.EventTicket> orderTickets) {
        List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> postingDetailsTickets = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eachTicket : orderTickets) {
            TmxPostingDetailsResponseBody.TmxPostingItem.Ticket postingDetailsTicket = new TmxPostingDetailsResponseBody.TmxPostingItem.Ticket();
            postingDetailsTicket.eventId = eachTicket.mEventId;
            postingDetailsTicket.eventName = eachTicket.mEventName;
            postingDetailsTicket.isHostTicket = eachTicket.mIsHostTicket;
            postingDetailsTicket.postingStatus = "PENDING POSTED";
            postingDetailsTicket.renderStatus = eachTicket.mRenderStatus;
            postingDetailsTicket.transferStatus = eachTicket.mTransferStatus;
            postingDetailsTicket.sectionLabel = eachTicket.mSectionLabel;
            postingDetailsTicket.rowLabel = eachTicket.mRowLabel;

            if (!TextUtils.isEmpty(eachTicket.mSeatLabel) && eachTicket.mSeatLabel.contains("-")) {
                postingDetailsTicket.seatLabel = eachTicket.mSeatLabel.substring(0, eachTicket.mSeatLabel.indexOf("-"));
            } else {
                postingDetailsTicket.seatLabel = eachTicket.mSeatLabel;
            }

            postingDetailsTicket.orderId = eachTicket.mOrderId;
            postingDetailsTickets.add(postingDetailsTicket);
        }
        return postingDetailsTickets;
    }

    /**
     * Requests host transfer details for the given order ids; each call makes its own receiver
     * bound to the HOST cache file. A body that does not parse calls neither receiver method, so
     * this call does not set mTransfersLoaded.
     */
    private void getTransferDetailsHost(List<String> orderIds) {
        TmxTransferDetailsRepo tmxTransferDetailsRepo = new TmxTransferDetailsRepoImpl(mContext);
        TransferDetailsReceiver transferDetailsReceiver = new TransferDetailsReceiver(TMLoginApi.BackendName.HOST);

        tmxTransferDetailsRepo.getTransferDetailsHost(orderIds, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result =
                        TmxTransferDetailsResponseBody.fromJson(response);
                if (result != null) {
                    transferDetailsReceiver.onDetailsResponse(result);
                }
            }

            @Override
            public void onError(int code, @Nullable String error) {
                transferDetailsReceiver.onDetailsError(code, error);
            }
        });
    }

    /**
     * Archtics counterpart, keyed by event id, with results and fallbacks using the Archtics
     * transfer cache file.
     */
    private void getTransferDetailsArchtics(String eventId) {
        TmxTransferDetailsRepo tmxTransferDetailsRepo = new TmxTransferDetailsRepoImpl(mContext);
        TransferDetailsReceiver transferDetailsReceiver = new TransferDetailsReceiver(TMLoginApi.BackendName.ARCHTICS);

        tmxTransferDetailsRepo.getTransferDetailsArchtics(eventId, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result =
                        TmxTransferDetailsResponseBody.fromJson(response);
                if (result != null) {
                    transferDetailsReceiver.onDetailsResponse(result);
                }
            }

            @Override
            public void onError(int code, @Nullable String error) {
                transferDetailsReceiver.onDetailsError(code, error);
            }
        });
    }

    /**
     * Builds one tickets request for an order id, or the empty id for non-host events, with an
     * optional polling URL for orders the server asked to poll. On success the status is reset to
     * 0 and the tickets are processed. Then transfers and postings are requested, or for streaming
     * events transfer details are derived from the same response, and finally additional info is
     * fetched. Processing must come first because it updates mNumOfResponse, which the transfer
     * step checks.
     */
    private TmxNetworkRequest createEventTicketInfoRequests(
            final String orderId, final String pollingUrl) {
        TmxNetworkRequest requestOrderInfo = new TmxNetworkRequest(
                mContext,
                Request.Method.GET,
                GetTicketsUrlBuilder.buildCompleteEventTicketsUrl(mEventInfo, orderId, pollingUrl,
                        ConfigManager.getInstance(mContext).mBarcodeV2Enabled,
                        PresenceEntry.shared.isNfcSupported(mContext),
                        ConfigManager.getInstance(mContext).getHostEnvironment()),
                "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ticketListStatus = 0;
                        processTicketsFromServer(response, orderId);
                        if (!mEventInfo.mUseTmtt) {
                            makeTransferRequests();
                        } else {
                            cacheStreamingEventTransferDetails(response);
                        }
                        fetchAdditionalInfo(response, orderId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processError(error, orderId, pollingUrl);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (null == headers) {
                    headers = new HashMap<>();
                }

                // The host headers are sent only when a host token is present. Both take the token
                // current at send time. The TEST environment gets no Authorization header.
                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    headers.put("Access-Token-Host", getHostAccessToken());

                    if (!TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.TEST)) {
                        String accessToken = String.format("Bearer %s",
                                TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                        headers.put("Authorization", accessToken);
                    }
                }

                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    headers.put("Access-Token-Archtics", getArchticsAccessToken());
                }
                return headers;
            }
        };

        // Backend switches follow the token snapshots refreshed in getData; a retry request built
        // later reads the snapshot current at that time.
        requestOrderInfo.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        requestOrderInfo.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        requestOrderInfo.setTag(RequestTag.GET_EVENT_ORDER);
        return requestOrderInfo;
    }

    /**
     * Handles a failed tickets request. It records the HTTP status, or 1 when no response came
     * back, for the finish callback's choice of error state, and forwards any alert messages in
     * the body to the presenter. It also offers a retry banner and falls back to the order's
     * cached tickets. mTicketsLoaded is set so the failure does not hold back the finish, but
     * mNumOfResponse is not increased.
     */
    private void processError(VolleyError error, final String orderId, final String pollingUrl) {
        // Error triggered. If local storage has stored the ticket info of the
        // order id, create a merged list for displaying
        ticketListStatus = 1;
        if (error != null && error.networkResponse != null) {
            ticketListStatus = error.networkResponse.statusCode;
        }

        String errorBodyStr = "";
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // The body is decoded with the charset named in the response headers; if that
                // charset is unsupported, the raw bytes are rendered as a list of numbers instead.
                errorBodyStr = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
            } catch (UnsupportedEncodingException e) {
                errorBodyStr = Arrays.toString(error.networkResponse.data);
            }
        }

        if (!TextUtils.isEmpty(errorBodyStr)) {
            TmxEventTicketErrorResponseBody tmxEventTicketErrorResponseBody = TmxEventTicketErrorResponseBody.fromJson(errorBodyStr);
            if (tmxEventTicketErrorResponseBody != null) {
                List<TmxAlertMessageResponseObject> alertMessages = tmxEventTicketErrorResponseBody.getAlertMessages();
                mPresenter.processTmxAlertMessage(alertMessages);
            }
        }

        // Only the first failure while no banner is up shows this banner. Its retry re-queues just
        // this order's request, reusing the polling URL it had.
        if (!bannerAlreadyShown && mPresenter.mView != null) {
            bannerAlreadyShown = true;
            long lastUpdate = mEventInfo.lastUpdate;
            if (lastUpdate == 0) {
                lastUpdate = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
            }
            mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_TICKETS_FAILED, lastUpdate, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
                @Override
                public void onAction() {
                    bannerAlreadyShown = false;
                    retryRepeated = true;

                    mRequestQueue.addNewRequest(createEventTicketInfoRequests(orderId, pollingUrl));
                }
            });
        }

        Log.e(TAG, String.format("Retrieving ticket info from cached file. Server response error for order : %s", orderId));

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
        List<TmxEventTicketsResponseBody.EventTicket> loadedTickets = dataStore.getLatestKnownDataFromLocalFile(PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, orderId, UserInfoManager.getInstance(mContext).getMemberId()));
        // Cached tickets go through the same list building and counting as live ones, marked as
        // offline, so a failed order still contributes cards to the cycle.
        if (null != loadedTickets && loadedTickets.size() != 0) {
            Log.i(TAG, "Retrieving local cached tickets works, and they will be shown on the UI.");
            if (mLoadingTempData != null) {
                mLoadingTempData.mAllTicketsList.addAll(loadedTickets);
                populateEventTicketList(loadedTickets, true);
                recomputeCount();
            }
        } else {
            Log.e(TAG, "Failed to retrieve latest event tickets info in local storage. Maybe cached file does not exist:" + PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, orderId, UserInfoManager.getInstance(mContext).getMemberId()));
        }

        mTicketsLoaded = true;
    }

    /**
     * Collects the transfer details contained in the event order response, so the transfer
     * details endpoint does not need to be called for streaming events.
     *
     * @param response Result of endpoint "GetEventOrder".
     */
    private void cacheStreamingEventTransferDetails(String response) {
        // This runs after processTicketsFromServer has counted this response, so mNumOfResponse
        // already includes it when compared with the number of host order ids below; until then
        // the derived items only accumulate.
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result = getTransferDetailsFromEventOderResponse(response);
        transferDetailsItemList.addAll(result);

        // Update transfer details once the responses for all host orders are received.
        if (mEventInfo.mHostOrderIds != null
                && mNumOfResponse == mEventInfo.mHostOrderIds.size()) {
            updateTransferDetails(transferDetailsItemList, TMLoginApi.BackendName.HOST);
            transferDetailsItemList.clear();
        }
    }

    /**
     * Streaming-event counterpart of the host branch of makeTransferRequests. This path makes no
     * postings call, so postings are marked loaded, and the derived items go straight to
     * handleTransferDetailsResponse when host order ids and legacy ids exist. Otherwise the host
     * transfer cache is emptied and transfers are marked loaded.
     */
    private void updateTransferDetails(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result,
                                               final TMLoginApi.BackendName backendName) {
        //Set flag so we don't pretend this is the latest list when it's not.
        mCompletedAllEndpointCalls.set(false);
        mPostingsLoaded = true;
        boolean isLoading = false;
        if (mEventInfo != null && mEventInfo.mHostOrderIds != null && mEventInfo.mHostOrderIds.size() > 0) {
            if (mLegacyOrderids != null && !mLegacyOrderids.isEmpty()) {
                isLoading = true;
                handleTransferDetailsResponse(result, backendName);
            }
        }

        if (!isLoading) {
            clearHostTransferCache();
            mTransfersLoaded = true;
        }
    }

    /**
     * Starts the posting and transfer calls after a tickets response. Host events wait until the
     * count of tickets and voided responses equals the number of host order ids, so with three
     * orders only the third answer triggers one transfer call for all legacy ids. Non-host events
     * queue the posting request and the transfer call according to the member's stored resell and
     * transfer permissions, and mark a flag loaded for each missing permission.
     */
    private void makeTransferRequests() {
        if (mEventInfo.mIsHostEvent) {
            //Will call transfer details with all orderIds for the given event
            //once the responses for all orders are received
            if (mEventInfo.mHostOrderIds != null
                    && mNumOfResponse == mEventInfo.mHostOrderIds.size()) {
                //Set flag so we don't pretend this is the latest list when it's not.
                mCompletedAllEndpointCalls.set(false);
                mPostingsLoaded = true;
                boolean isLoading = false;
                if (mEventInfo != null && mEventInfo.mHostOrderIds != null && mEventInfo.mHostOrderIds.size() > 0) {
                    //call transfer details with all legacy or new order ID if there is no legacy ID
                    if (mLegacyOrderids != null && !mLegacyOrderids.isEmpty()) {
                        isLoading = true;
                        getTransferDetailsHost(mLegacyOrderids);
                    }
                }

                if (!isLoading) {
                    clearHostTransferCache();
                    mTransfersLoaded = true;
                }
            }
        } else {
            //Set flag so we don't pretend this is the latest list when it's not.
            mCompletedAllEndpointCalls.set(false);
            UserInfoManager.MemberInfo info = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
            // Without stored member info neither flag is set here, so this cycle does not reach
            // the all-loaded state through this path.
            if (info != null) {
                if (info.canResell()) {
                    mRequestQueue.addNewRequest(mPostingArchticsRequest);
                } else {
                    mPostingsLoaded = true;
                }
                if (info.canTransfer()) {
                    getTransferDetailsArchtics(mEventInfo.mEventId);
                } else {
                    mTransfersLoaded = true;
                }
            }
        }
    }

    /**
     * Reads the event id from the response's first ticket and the ids of the tickets sharing it,
     * then asks OnDemandAdditionalInfoRepo for their additional info. An empty or unparsable
     * response, or one without a first ticket, fetches nothing.
     */
    private void fetchAdditionalInfo(String response
            , final String orderId) {
        if (TextUtils.isEmpty(response)) return;
        TmxEventTicketsResponseBody tmxEventTicketsResponseBody = TmxEventTicketsResponseBody.fromJson(response);
        if(tmxEventTicketsResponseBody == null || tmxEventTicketsResponseBody.getTickets() == null ||
                tmxEventTicketsResponseBody.getTickets().size() == 0 || tmxEventTicketsResponseBody.getTickets().get(0) == null)
            return;
        final String eventId =  tmxEventTicketsResponseBody.getTickets().get(0).getEventId();
        final List<String> ticketIdList = TmxEventTicketsResponseBody.EventTicket.getTicketIdsWithSameEventId(eventId,
                tmxEventTicketsResponseBody.getTickets());
        // The price codes go onto the tickets of the cycle's data, by ticket id, and the same
        // lists are shown again, so the cycle's transfer and posting cards stay. While postings or
        // transfers are still out, it waits for the queue's check.
        Consumer<AdditionalInfoWithOrderId> consumer = additionalInfoWithOrderId -> {
            // The runnable replaces any pending one, so with several orders only the latest answer
            // still waiting is applied. It patches mData when it runs, not when it is built, which
            // is why the finish callback applies it only after promoting the cycle's data.
            mPendingAdditionalInfo = () -> {
                for (TmxEventTicketsResponseBody.EventTicket withInfo : additionalInfoWithOrderId.getTicketsWithAdditionalInfo().getTickets()) {
                    for (TmxEventTicketsResponseBody.EventTicket ticket : mData.mAllTicketsList) {
                        // Price codes are copied by matching ticket id; tickets without an id are
                        // skipped.
                        if (withInfo.mTicketId != null && withInfo.mTicketId.equals(ticket.mTicketId)) ticket.setPriceCodes(withInfo.getPriceCodes());
                    }
                }
                mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets, mData.mTransferrableTickets, null, false, false);
            };
            if (mPostingsLoaded && mTransfersLoaded) {
                applyPendingAdditionalInfo();
            }
        };
        AdditionalInfoRepo additionalInfoRepo = new OnDemandAdditionalInfoRepo(
                mContext, tmxEventTicketsResponseBody, eventId, ticketIdList, orderId, consumer);
        additionalInfoRepo.fetch();
    }

    /**
     * Turns a tickets response into transfer-details items, one per transfer id, so streaming
     * events need no separate transfer call. An empty or unparsable response, or one without
     * tickets, gives an empty list.
     */
    private List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>
    getTransferDetailsFromEventOderResponse(String response) {
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> list = new ArrayList<>();

        if (TextUtils.isEmpty(response)) return list;

        TmxEventTicketsResponseBody tmxEventTicketsResponseBody = TmxEventTicketsResponseBody.fromJson(response);
        if(tmxEventTicketsResponseBody == null)
            return list;
        List<TmxEventTicketsResponseBody.EventTicket> allCurrentTickets = tmxEventTicketsResponseBody.getTickets();
        if(allCurrentTickets == null|| allCurrentTickets.isEmpty())
            return list;

        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> ticketWithSameTransferId
                = getTransferTicketsMap(allCurrentTickets);
        for (String key : ticketWithSameTransferId.keySet()) {
            TmxTransferDetailsResponseBody.TmxTransferDetailItem item
                    = getTransferDetailsItemFromTickets(ticketWithSameTransferId.get(key));
            list.add(item);
        }

        return list;
    }

    /**
     * Groups tickets by transfer id and skips tickets without one. T1 and T2 on transfer X, plus
     * T3 without a transfer id, give a map from X to [T1, T2].
     */
    private Map<String, List<TmxEventTicketsResponseBody.EventTicket>> getTransferTicketsMap(
            List<TmxEventTicketsResponseBody.EventTicket> allCurrentTickets) {
        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> ticketWithSameTransferId = new HashMap<>();
        for(TmxEventTicketsResponseBody.EventTicket ticket : allCurrentTickets) {
            if (TextUtils.isEmpty(ticket.mTransferId)) {
                continue;
            }
            if (ticketWithSameTransferId.containsKey(ticket.mTransferId)) {
                ticketWithSameTransferId.get(ticket.mTransferId).add(ticket);
            } else {
                List<TmxEventTicketsResponseBody.EventTicket> list = new ArrayList<>();
                list.add(ticket);
                ticketWithSameTransferId.put(ticket.mTransferId, list);
            }
        }
        return ticketWithSameTransferId;
    }

    /**
     * The first ticket of a group supplies the recipient, the ids and the status. Only the exact
     * strings TRANSFER PENDING and TRANSFER COMPLETE set a status, pending or complete, and any
     * other value leaves it unset. The ticket count is the group size.
     */
    private TmxTransferDetailsResponseBody.TmxTransferDetailItem getTransferDetailsItemFromTickets(
            List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        TmxTransferDetailsResponseBody.TmxTransferDetailItem item
                = new TmxTransferDetailsResponseBody.TmxTransferDetailItem();
        TmxEventTicketsResponseBody.EventTicket aTicket = tickets.get(0);
        item.setRecipient(aTicket.mRecipient);
        item.setTransferId(aTicket.mTransferId);
        item.setRefOrderId(aTicket.mRefOrderId);
        if ("TRANSFER PENDING".equals(aTicket.mTransferStatus)) {
            item.setStatus("pending");
        }
        if ("TRANSFER COMPLETE".equals(aTicket.mTransferStatus)) {
            item.setStatus("complete");
        }
        item.setTicketCount(tickets.size());
        item.setTickets(convertOrderTicketsToTransferDetailsTickets(tickets));
        return item;
    }

    /**
     * Processes one successful tickets response in three cases: tickets present, voided orders
     * reported, or polling orders to ask again later. An empty body returns before mTicketsLoaded
     * is set, and a body that cannot be parsed returns after it.
     */
    private void processTicketsFromServer(String response, String orderId) {

        if (TextUtils.isEmpty(response)) {
            return;
        }
        mTicketsLoaded = true;

        TmxEventTicketsResponseBody tmxEventTicketsResponseBody = TmxEventTicketsResponseBody.fromJson(response);
        if (tmxEventTicketsResponseBody == null) {
            return;
        }

        List<TmxAlertMessageResponseObject> alertMessages = tmxEventTicketsResponseBody.getAlertMessages();
        mPresenter.processTmxAlertMessage(alertMessages);

        if (tmxEventTicketsResponseBody.hasRotatingEntryTicket()) {
            // Sync the secure entry clock for rotating entry tickets
            CommonUtils.getSecureEntryClock(mContext).syncTime();
        }

        List<TmxEventTicketsResponseBody.EventTicket> allCurrentTickets = tmxEventTicketsResponseBody.getTickets();
        if (allCurrentTickets != null && !allCurrentTickets.isEmpty()) {
            // Increment the global response variable
            mNumOfResponse++;
            //ET File will be used as a fallback mechanism for showing the barcode in case of failures.
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);
            //Store the ET file locally
            if (!dataStore.storeLatestDataToLocalFile(allCurrentTickets,
                    PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, orderId, UserInfoManager.getInstance(mContext).getMemberId()))) {
                Log.e(TAG, "Failed to store latest event tickets info in local storage.");
            }

            // Tickets are appended and never replaced within one load cycle.
            mLoadingTempData.mAllTicketsList.addAll(allCurrentTickets);

            // Live tickets are sorted into lists with resale counting enabled, then counts are
            // recomputed from everything gathered so far in the cycle.
            populateEventTicketList(allCurrentTickets, false);

            recomputeCount();

        } else if (tmxEventTicketsResponseBody.getVoidedOrders() != null && tmxEventTicketsResponseBody.getVoidedOrders().size() > 0) {
            // voided, create fake ticket
            mNumOfResponse++;
            mNumOfVoidedOrders++;
            // Voided responses count toward mNumOfResponse like tickets responses. Their orders
            // are merged into the cycle's single voided card, created on first use, with the order
            // ids kept sorted.
            TmxEventTicketsResponseBody.EventTicket fakeTicket = null;
            for (TmxEventTicketsResponseBody.EventTicket curretTicket : mLoadingTempData.mShowableTicketsList) {
                if (curretTicket.isVoidedOrder) {
                    fakeTicket = curretTicket;
                    break;
                }
            }
            if (fakeTicket == null) {
                fakeTicket = mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(tmxEventTicketsResponseBody.getVoidedOrders());
                mLoadingTempData.mShowableTicketsList.add(fakeTicket);
            } else {
                mTmxFakeTicketHelper.bundleVoidedOrders(fakeTicket, tmxEventTicketsResponseBody.getVoidedOrders());
                Collections.sort(fakeTicket.voidedOrderIds);
            }
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataStore = new TmxListDataStorage<>(mContext, TmxEventTicketsResponseBody.EventTicket.class);

            // This order's tickets file gets a fake card made only from this response's voided
            // orders, not the merged card.
            if (!dataStore.storeLatestDataToLocalFile(Arrays.asList(mTmxFakeTicketHelper.createFakeTicketForVoidedOrder(tmxEventTicketsResponseBody.getVoidedOrders()))
                    , PresenceSdkFileUtils.buildTicketsFilename(mEventInfo, orderId, UserInfoManager.getInstance(mContext).getMemberId()))) {
                Log.e(TAG, "Failed to store latest voided orders in local storage.");
            }

            //Remove processed VoidedOrders from event OrderId List
            for (TmxEventTicketsResponseBody.HostVoidedOrder voidedOrder : tmxEventTicketsResponseBody.getVoidedOrders()) {
                // Removing the voided ids from mLegacyOrderids keeps them out of the host
                // transfer-details call; List.remove drops only the first equal entry.
                mLegacyOrderids.remove(voidedOrder.mOrderId);
            }
        } else {
            // A response without tickets or voided orders may list polling orders, and each is
            // requested again after its mWait seconds, through the handler, with its own polling
            // URL. Such responses do not raise mNumOfResponse, so the host transfer call waits for
            // the polled answer.
            List<TmxEventTicketsResponseBody.HostPollingOrder> pollingOrders = tmxEventTicketsResponseBody.getPollingOrders();
            if (pollingOrders != null && !pollingOrders.isEmpty()) {
                for (final TmxEventTicketsResponseBody.HostPollingOrder pollingOrder : pollingOrders) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRequestQueue.addNewRequest(createEventTicketInfoRequests(pollingOrder.mOrderId, pollingOrder.mPollingUrl));
                        }
                    }, pollingOrder.mWait * DateUtil.MILLIS_ONE_SECOND);
                }
            }
        }
    }

    /**
     * Builds the postings request for a URL and backend; the backend only chooses the cache file
     * name. Success caches and processes the parsed items, and an empty result falls back to
     * showing the held posting-state tickets.
     */
    private TmxNetworkRequest createPostingInfoRequest(
            final String url, final TMLoginApi.BackendName backendName) {
        TmxNetworkRequest requestPostingItem = new TmxNetworkRequest(
                mContext,
                Request.Method.GET,
                url,
                "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Set before parsing, so even a null parse result counts as settled while
                        // adding nothing to the lists.
                        mPostingsLoaded = true;

                        List<TmxPostingDetailsResponseBody.TmxPostingItem> result =
                                TmxPostingDetailsResponseBody.fromJson(response);

                        if (result != null) {
                            mLoadingTempData.mPostingDetails = result;

                            String cachedFileName = "";
                            if (TMLoginApi.BackendName.HOST == backendName) {
                                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_postingdetails", ".ser");
                            } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_postingdetails", ".ser");
                            }

                            TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> dataStore = new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
                            // The result is cached even when empty, so a later posting error that
                            // falls back to the cache finds an empty list and shows the held
                            // posting-state tickets.
                            if (!dataStore.storeLatestDataToLocalFile(mLoadingTempData.mPostingDetails, cachedFileName)) {
                                Log.e(TAG, "Failed to store latest mPosting details info in local storage.");
                            }

                            if (!mLoadingTempData.mPostingDetails.isEmpty()) {
                                processPostingDetails();
                            } else {
                                mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("get Postings Error", "error: " + error);
                boolean is5001error = false;
                // The error's cause message is parsed as a JSON error response. Posting disabled
                // on the server, or an account that needs linking, settles postings at once and
                // returns without a banner or cache fallback; the linking case also asks the
                // presenter to link the account.
                if (error != null && error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                    ErrorResponse errorResponse = ErrorResponse.errorFromJson(error.getCause().getMessage());
                    if (errorResponse != null && errorResponse.errors != null) {
                        for (ErrorResponse.Error err : errorResponse.errors) {
                            if (err.errorCode == TmxConstants.Resale.POSTING_DISABLED_ON_SERVER) {
                                Log.e(TAG, "it seems PostingInfo is disabled on server. Error:" + err.description);
                                mPostingsLoaded = true;
                                return;
                            } else if (err.errorCode == TmxConstants.Transfer.NEED_TO_LINK_ACCOUNT_ERROR_CODE && mPresenter != null) {
                                is5001error = true;
                                mPostingsLoaded = true;
                                mPresenter.linkAccount();
                                return;
                            }
                        }
                    }
                }

                // Client errors, as judged by NetworkCodes, get no banner but still use the cache
                // fallback below.
                boolean ignore400 = false;
                if (error != null && error.networkResponse != null) {
                    ignore400 = NetworkCodes.isClientError(error.networkResponse.statusCode);
                }

                if (!bannerAlreadyShown && mPresenter != null && mPresenter.mView != null && !is5001error && !ignore400) {
                    bannerAlreadyShown = true;
                    long lastUpdate = mEventInfo.lastUpdate;
                    if (lastUpdate == 0) {
                        lastUpdate = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
                    }
                    // The retry re-queues the Archtics posting request, whatever backend this
                    // request was built for.
                    mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_POSTING_TRANSFER_FAILED, lastUpdate, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
                        @Override
                        public void onAction() {
                            bannerAlreadyShown = false;
                            retryRepeated = true;
                            Log.d("ErrorBanners", "Postings requested RETRY");
                            //Retry getPostingId call
                            mRequestQueue.addNewRequest(mPostingArchticsRequest);
                        }
                    });
                }

                String cachedFileName = "";
                if (TMLoginApi.BackendName.HOST == backendName) {
                    cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_postingdetails", ".ser");
                } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                    cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_postingdetails", ".ser");
                }

                TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem> dataStore = new TmxListDataStorage<>(mContext, TmxPostingDetailsResponseBody.TmxPostingItem.class);
                List<TmxPostingDetailsResponseBody.TmxPostingItem> loadedPostingItem = dataStore.getLatestKnownDataFromLocalFile(cachedFileName);

                // With no cached file, the held POSTED and SOLD tickets are shown individually. An
                // empty cached list does the same, while a non-empty one produces fake posting
                // cards.
                if (null == loadedPostingItem) {
                    Log.e(TAG, "Failed to retrieve posting detail info from local storage. We will use data from GetTickets call");
                    mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                } else {
                    Log.i(TAG, "Successfully retrieved locally cached posting details data");
                    if (!loadedPostingItem.isEmpty()) {
                        mLoadingTempData.mPostingDetails = loadedPostingItem;
                        processPostingDetails();
                    } else {
                        mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowablePostingStateTickets);
                    }
                }

                mPostingsLoaded = true;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (null == headers) {
                    headers = new HashMap<>();
                }

                if (!TextUtils.isEmpty(mHostAccessToken)) {
                    headers.put("Access-Token-Host", getHostAccessToken());
                }

                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    headers.put("Access-Token-Archtics", getArchticsAccessToken());
                }
                return headers;
            }
        };

        requestPostingItem.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        requestPostingItem.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        requestPostingItem.setTag(RequestTag.GET_RESELL_INFO);
        return requestPostingItem;
    }

    /**
     * Sends an in-app local broadcast carrying the event info, whose counts recomputeCount keeps
     * current, under the same selected_event key the constructor reads.
     */
    private void updateEventGlobally() {
        // Broadcast event info
        Intent intent = new Intent();
        intent.setAction("com.dranotix.presencesdk.eventupdate");
        intent.putExtra("selected_event", mEventInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Turns each posting item into a fake card through the helper, using mAllTicketsList. Items
     * that are null, have no tickets, or whose first ticket's posting status is empty or AVAILABLE
     * are skipped, so a first ticket that is POSTED yields a card and AVAILABLE yields none.
     * Counts are recomputed afterwards.
     */
    void processPostingDetails() {
        for (TmxPostingDetailsResponseBody.TmxPostingItem postingItem : mLoadingTempData.mPostingDetails) {
            if (postingItem == null
                    || postingItem.getTickets() == null
                    || postingItem.getTickets().isEmpty()
                    || TextUtils.isEmpty(postingItem.getTickets().get(0).postingStatus)
                    || postingItem.getTickets().get(0).postingStatus.equalsIgnoreCase("AVAILABLE")) {
                continue;
            }

            TmxEventTicketsResponseBody.EventTicket fakeTicket =
                    mTmxFakeTicketHelper.createFakeTicketPosting(postingItem,
                            mLoadingTempData.mAllTicketsList);
            mLoadingTempData.mShowableTicketsList.add(fakeTicket);
        }
        recomputeCount();
    }

    /**
     * Recomputes the event's counts from the showable list of the cycle in progress, zeroing them
     * first so repeated calls do not accumulate. For example, take one plain available card, one
     * bundled card with transfer AVAILABLE, posting POSTED, listed 2 and sold 1, and one TRANSFER
     * COMPLETE card with claimed 1. They give transfer count 1, resale count 3, complete count 1,
     * sold count 0 because the bundle's own status is POSTED, and ticket count 1 + 1 + 3 = 5.
     */
    private void recomputeCount() {
        mEventInfo.mTransferCount = 0;
        mEventInfo.mResaleCount = 0;
        mEventInfo.mTicketCount = 0;
        mEventInfo.mResaleSoldCount = 0;
        mEventInfo.mTransferCompleteCount = 0;

        int counter = 0;
        // Compute ticket, transfer and resale counts
        for (TmxEventTicketsResponseBody.EventTicket currentTicket : mLoadingTempData.mShowableTicketsList) {
            if ("TRANSFER COMPLETE".equalsIgnoreCase(currentTicket.mTransferStatus)) {
                mEventInfo.mTransferCompleteCount += currentTicket.mTransferClaimedCount;
            } else if ("SOLD".equalsIgnoreCase(currentTicket.mPostingStatus)) {
                mEventInfo.mResaleSoldCount += currentTicket.mResaleSoldCount;
            } else if ("AVAILABLE".equalsIgnoreCase(currentTicket.mTransferStatus)
                    || "NOT AVAILABLE".equalsIgnoreCase(currentTicket.mTransferStatus)) {
                if (!"POSTED".equalsIgnoreCase(currentTicket.mPostingStatus) && !"SOLD".equalsIgnoreCase(currentTicket.mPostingStatus)
                        && !"PENDING POSTED".equalsIgnoreCase(currentTicket.mPostingStatus) && !"PENDING CANCELED".equalsIgnoreCase(currentTicket.mPostingStatus)) {
                    counter++;
                }
            } else if ("AVAILABLE".equalsIgnoreCase(currentTicket.mPostingStatus)
                    || "NOT AVAILABLE".equalsIgnoreCase(currentTicket.mPostingStatus)) {
                if (!"TRANSFER COMPLETE".equalsIgnoreCase(currentTicket.mTransferStatus)
                        && !"TRANSFER PENDING".equalsIgnoreCase(currentTicket.mTransferStatus)) {
                    counter++;
                }
            } else {
                // Such cards add nothing to the counter but still add their transfer and resale
                // counts below.
                Log.d("Skipped", "ticket was skipped " + currentTicket.getBarcode());
            }

            mEventInfo.mTransferCount += currentTicket.mTransferClaimedCount + currentTicket.mTransferSentCount;
            mEventInfo.mResaleCount += (currentTicket.mResaleSoldCount + currentTicket.mResaleListedCount);
        }

        mEventInfo.mTicketCount = counter + mEventInfo.mTransferCount + mEventInfo.mResaleCount;
    }

    /**
     * Builds an analytics summary from the event's counts and mData's shown cards; third-party
     * resale overrides the host or Archtics type. Days to the event use integer division, so a
     * partial day is dropped.
     */
    AnalyticsConstants.EventDetails getEventDetails() {

        AnalyticsConstants.EventDetails details = new AnalyticsConstants.EventDetails(mEventInfo.mEventId);

        if (mEventInfo.mThirdPartyResale) {
            details.type = AnalyticsConstants.Type.THIRDPARTY;
        } else {
            if (mEventInfo.mIsHostEvent) {
                details.type = AnalyticsConstants.Type.HOST;
            } else {
                details.type = AnalyticsConstants.Type.ARCHTICS;
            }
        }

        details.daysToEvent = (int) (DateUtil.getMillisToEventStart(mEventInfo.mEventDate) / DateUtil.MILLIS_ONE_DAY);

        details.ticketCount = mEventInfo.mTicketCount;

        details.postedTicketCount = mEventInfo.mResaleCount;

        details.soldTicketCount = mEventInfo.mResaleSoldCount;

        details.claimedTicketCount = mEventInfo.mTransferCompleteCount;

        // Transferred is sent plus claimed transfers minus the claimed ones, which leaves the
        // transfers still pending.
        details.transferredTicketCount = mEventInfo.mTransferCount - mEventInfo.mTransferCompleteCount;

        for (TmxEventTicketsResponseBody.EventTicket eventTicket : mData.mShowableTicketsList) {
            if (eventTicket.isVoidedOrder) {
                details.voidedOrderCount += eventTicket.voidedOrderIds.size();
            }
            if ("VIP".equalsIgnoreCase(eventTicket.mTicketType)) {
                details.vipTicketCount++;
            }

            // Each card is classified once for entry type. An AVAILABLE render with a BARCODE
            // segment counts as barcode entry. Otherwise, a future delivery date on a card whose
            // transfer and posting statuses are AVAILABLE or NOT AVAILABLE counts as delayed
            // entry. Otherwise the delivery service type decides, and empty or unknown types are
            // not counted.
            boolean showCountDownTimer = false;
            long millisRemaining = 0;
            if (eventTicket.mDelivery != null && !TextUtils.isEmpty(eventTicket.mDelivery.mDeliveryDate)) {
                millisRemaining = eventTicket.getDurationToDeliveryDate();
                showCountDownTimer = (millisRemaining > 0);
            }

            if ("AVAILABLE".equalsIgnoreCase(eventTicket.mRenderStatus) &&
                    eventTicket.mDelivery != null && eventTicket.mDelivery.segmentType != null && eventTicket.mDelivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.BARCODE.name())) {
                details.barcodeEntryTicketCount++;
            } else if (showCountDownTimer && ("AVAILABLE".equalsIgnoreCase(eventTicket.mTransferStatus) ||
                    "NOT AVAILABLE".equalsIgnoreCase(eventTicket.mTransferStatus)) &&
                    ("AVAILABLE".equalsIgnoreCase(eventTicket.mPostingStatus) ||
                            "NOT AVAILABLE".equalsIgnoreCase(eventTicket.mPostingStatus))) {
                details.delayedEntryTicketCount++;
            } else {
                if (!TextUtils.isEmpty(eventTicket.mDeliveryServiceType)) {
                    if ("CREDITCARD".equalsIgnoreCase(eventTicket.mDeliveryServiceType)) {
                        details.creditCardEntryCount++;
                    } else if ("PRINTER".equalsIgnoreCase(eventTicket.mDeliveryServiceType)) {
                        details.printAtHomeCount++;
                    } else if ("BOXOFFICE".equalsIgnoreCase(eventTicket.mDeliveryServiceType)) {
                        details.willCallCount++;
                    } else if ("MAIL".equalsIgnoreCase(eventTicket.mDeliveryServiceType)) {
                        details.sentByMailCount++;
                    }
                }
            }
        }
        return details;
    }

    // Keeps track of all the tickets/order asynchronous calls are done being analyzed
    private int mNumOfResponse = 0;
    /**
     * Counts voided-order responses in the cycle and is reset in getData.
     */
    private int mNumOfVoidedOrders = 0;


    /**
     * Called by the queue when its ticket-info requests finish. With all three endpoints settled
     * and any list non-empty, the cycle becomes mData and is shown sorted. Otherwise, when some
     * data exists, a generic error is shown only if the presenter has not loaded yet. Host orders
     * without tickets get a placeholder card. With nothing at all, a status of 0 selects the
     * voided-order error and anything else the generic error.
     */
    @Override
    public void onTicketInfoRequestsFinished(boolean finishedDueToCancelRequest) {

        if (mLoadingTempData == null) {
            return;
        }

        // The last-update stamp is saved whenever all three endpoints have settled, even when
        // there is nothing to show.
        if (mTicketsLoaded && mPostingsLoaded && mTransfersLoaded) {
            logLastUpdateTickets();
        }

        if (mTicketsLoaded && mPostingsLoaded && mTransfersLoaded &&
                (mLoadingTempData.mShowableTicketsList.size() > 0 || mLoadingTempData.mTransferrableTickets.size() > 0 || mLoadingTempData.mResellableTickets.size() > 0)) {
            //Flag that indicates we have the latest version of event data
            mCompletedAllEndpointCalls.set(!finishedDueToCancelRequest);
            // A finish caused by cancellation still promotes the data but leaves
            // mCompletedAllEndpointCalls false, so onExit sends no broadcast.
            mData = mLoadingTempData;
            Collections.sort(mData.mShowableTicketsList, new EventTicketComparator());
            mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets, mData.mTransferrableTickets, null, false, true);
            mPresenter.allRequestsCompleted();

        } else if ((mData != null && mData.mShowableTicketsList != null && !mData.mShowableTicketsList.isEmpty()) || mLoadingTempData.mAllTicketsList.size() != 0) {
            if (!mPresenter.hasLoaded()) {
                mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
                if (bannerAlreadyShown && mPresenter.mView != null) {
                    mPresenter.mView.hideErrorBanner();
                }
            }
        } else if (mEventInfo.mHostOrders != null && mEventInfo.mHostOrders.size() > 0) {
            //the user has host orders but no tickets to show
            TmxEventTicketsResponseBody.EventTicket fticket = mTmxFakeTicketHelper.createFakeTicketForNonEmptyOrder(mEventInfo.mHostOrders);
            // The placeholder card is added to mData directly, so it stays in the shown list until
            // the next cycle clears it.
            mData.mShowableTicketsList.add(fticket);
            mPresenter.showTickets(mData.mShowableTicketsList, mData.mResellableTickets, mData.mTransferrableTickets, null, false, false);
        } else {
            if (bannerAlreadyShown && mPresenter.mView != null) {
                mPresenter.mView.hideErrorBanner();
            }
            // A ticketListStatus of 0 means the last tickets call succeeded yet left nothing to
            // show, which is reported as voided orders.
            if (ticketListStatus == 0) {
                mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.VOIDED_ORDER_ERROR);
            } else {
                mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.GENERIC_ERROR);
            }

        }

        // Temp data is replaced on every call, whatever branch ran, so anything gathered but not
        // promoted is dropped and later responses start a fresh collection. Pending additional
        // info is applied only afterwards, on the promoted mData.
        mLoadingTempData = new TmxEventTicketsData();
        if (mTicketsLoaded && mPostingsLoaded && mTransfersLoaded) {
            applyPendingAdditionalInfo();
        }
    }

    /**
     * Clears the field before running it, so a pending runnable runs at most once.
     */
    private void applyPendingAdditionalInfo() {
        Runnable pending = mPendingAdditionalInfo;
        mPendingAdditionalInfo = null;
        if (pending != null) {
            pending.run();
        }
    }

    /**
     * Stamps mEventInfo.lastUpdate, the value the error banners show, with the current time, and
     * gives the matching entry of the cached event list the same value. Without a cached list only
     * the in-memory value changes.
     */
    private void logLastUpdateTickets() {
        Log.d("ErrorBanners", "Save last update(one tickets)");
        mEventInfo.lastUpdate = System.currentTimeMillis();

        //Update Last Update on local file
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStore = new TmxListDataStorage<>(mContext, TmxEventListResponseBody.TmEvent.class);
        // Host events are matched by their host event id, other events by their Archtics event id.
        List<TmxEventListResponseBody.TmEvent> loadedEventList = dataStore.getLatestKnownDataFromLocalFile("TmxEventList.ser");

        if (loadedEventList == null) {
            //No locally stored events to update.
            return;
        }

        //Update the last update time of the current event in the stored list
        for (TmxEventListResponseBody.TmEvent loadedEvent : loadedEventList) {
            String eventId = loadedEvent.isHostEvent() ?
                    loadedEvent.mHostEventId :
                    loadedEvent.getArchticsEventId();
            if (mEventInfo.mEventId != null && mEventInfo.mEventId.equals(eventId)) {
                loadedEvent.setLastUpdate(mEventInfo.lastUpdate);
            }
        }

        if (!dataStore.storeLatestDataToLocalFile(loadedEventList, "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    TmxEventListResponseBody.EventDate getEventDate() {
        return mEventInfo.mEventDate;
    }

    /**
     * Returns true when any loaded ticket qualifies for the wallet. It needs an AVAILABLE render,
     * no delivery service or NONE, transfer and posting statuses AVAILABLE or NOT AVAILABLE, a
     * BARCODE, NFC or NFC_ROTATING_SYMBOLOGY segment, and a non-empty wallet JWT. Comparisons here
     * are case-sensitive.
     */
    boolean hasWallet() {
        for (TmxEventTicketsResponseBody.EventTicket ticket : mData.mAllTicketsList) {
            if ("AVAILABLE".equals(ticket.mRenderStatus)
                    && (TextUtils.isEmpty(ticket.mDeliveryServiceType)
                    || "NONE".equals(ticket.mDeliveryServiceType))
                    && ("AVAILABLE".equals(ticket.mTransferStatus)
                    || "NOT AVAILABLE".equals(ticket.mTransferStatus))
                    && ("AVAILABLE".equals(ticket.mPostingStatus)
                    || "NOT AVAILABLE".equals(ticket.mPostingStatus))
                    && ticket.getDelivery() != null
                    && (TmxTicketBarcodeModel.SegmentType.BARCODE.name().equals(ticket.getDelivery().segmentType)
                    || TmxTicketBarcodeModel.SegmentType.NFC.name().equals(ticket.getDelivery().segmentType)
                    || TmxTicketBarcodeModel.SegmentType.NFC_ROTATING_SYMBOLOGY.name().equals(ticket.getDelivery().segmentType))
                    && !TextUtils.isEmpty(ticket.getDelivery().getAndroidWalletJwt())) {
                return true;
            }
        }

        return false;
    }

    boolean hasAddToPhoneBannerShownBefore() {
        return mEventInfo.hasAddToPhoneBannerShown;
    }

    /**
     * Marks the add-to-phone banner as shown, both in memory and in the cached event list. The
     * cached entry must match the event id and also the member id filter, so the flag is stored
     * per member.
     */
    void saveAddToPhoneBannerDisplayed() {

        mEventInfo.hasAddToPhoneBannerShown = true;

        //Update hasAddToPhoneBannerShown on local file
        TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStore = new TmxListDataStorage<>(mContext
                , TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> loadedEventList = dataStore
                .getLatestKnownDataFromLocalFile("TmxEventList.ser");

        if (loadedEventList == null) {
            //No locally stored events to update.
            return;
        }

        //Update the flag of the current event in the stored list
        for (TmxEventListResponseBody.TmEvent loadedEvent : loadedEventList) {
            String eventId = loadedEvent.isHostEvent() ?
                    loadedEvent.mHostEventId :
                    loadedEvent.getArchticsEventId();

            if (mEventInfo.mEventId != null && !TextUtils.isEmpty(mEventInfo.mEventId)
                    && !TextUtils.isEmpty(eventId) && mEventInfo.mEventId.equals(eventId)
                    && loadedEvent.memberIdFilter != null && loadedEvent.memberIdFilter.equals(mEventInfo.memberIdFilter)) {
                loadedEvent.hasAddToPhoneBannerShown = mEventInfo.hasAddToPhoneBannerShown;
            }
        }

        if (!dataStore.storeLatestDataToLocalFile(loadedEventList, "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }
    /**
     * Marks transfers settled before anything else, so even a null result, which adds no cards,
     * lets the cycle complete. The cache file is chosen by backend, and a non-empty result goes
     * through processTransferDetails.
     */
    private void handleTransferDetailsResponse(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result,
                                               final TMLoginApi.BackendName backendName) {
        mTransfersLoaded = true;

        // An empty result is cached as it is, and the transfer-state tickets are then shown as
        // they are.
        if (result != null) {
            String cachedFileName = "";
            if (TMLoginApi.BackendName.HOST == backendName) {
                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_transferdetails", ".ser");
            } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_transferdetails", ".ser");
            }

            TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStore = new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
            if (!dataStore.storeLatestDataToLocalFile(result, cachedFileName)) {
                Log.e(TAG, "Failed to store latest mPosting details info in local storage.");
            }

            if (!result.isEmpty()) {
                processTransferDetails(result);
            } else {
                mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowableTransferStateTickets);
            }
        }
    }

    /**
     * Overwrites the host transfer cache with an empty list. A later offline load then finds an
     * empty list rather than no file, and so shows every held transfer-state ticket through
     * processTransferDetails.
     */
    private void clearHostTransferCache() {
        String cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_transferdetails", ".ser");
        TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStore = new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        if (!dataStore.storeLatestDataToLocalFile(new ArrayList<>(), cachedFileName)) {
            Log.e(TAG, "Failed to clear transfer details.");
        }
    }

    /**
     * Test hooks that expose and replace internal state.
     */
    @VisibleForTesting
    TmxEventTicketsData getData() {
        return mData;
    }

    @VisibleForTesting
    TmxEventTicketsData getLoadingTempData() {
        return mLoadingTempData;
    }

    @VisibleForTesting
    void setTmxFakeTicketHelper(TmxFakeTicketHelper tmxFakeTicketHelper) {
        mTmxFakeTicketHelper = tmxFakeTicketHelper;
    }

    @VisibleForTesting
    void setEventInfo(TmxEventListModel.EventInfo eventInfo) {
        mEventInfo = eventInfo;
    }

    /**
     * Receives transfer-details results for one backend, fixed at creation, so results and error
     * fallbacks use that backend's cache file.
     */
    private class TransferDetailsReceiver implements TmxTransferDetailsListener {

        TMLoginApi.BackendName mBackendName;

        TransferDetailsReceiver(TMLoginApi.BackendName backendName) {
            mBackendName = backendName;
        }

        /**
         * On error, transfers are marked settled, and transfer being disabled on the server ends
         * handling with no fallback cards. Otherwise the backend's cached details are used,
         * falling back to processTransferDetailsError when there is no file and to the held
         * transfer-state tickets when the file holds an empty list.
         */
        @Override
        public void onDetailsError(int code, String error) {
            Log.e("DETAILS", "Transfer details error ->  statusCode" + code + " erorr " + error);
            mTransfersLoaded = true;

            ErrorResponse errorResponse = ErrorResponse.errorFromJson(error);
            if (errorResponse != null && errorResponse.errors != null) {
                for (ErrorResponse.Error err : errorResponse.errors) {
                    if (err.errorCode == TmxConstants.Transfer.TRANSFER_DISABLED_ON_SERVER) {
                        Log.e(TAG, "it seems TransferInfo is disabled on server. Error:" + err.description);
                        return;
                    }
                }
            }

            String cachedFileName = "";
            if (TMLoginApi.BackendName.HOST == mBackendName) {
                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "host_transferdetails", ".ser");
            } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                cachedFileName = String.format(FILE_FORMAT_STRING, mEventInfo.mEventId, "archtics_transferdetails", ".ser");
            }

            TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem> dataStore = new TmxListDataStorage<>(mContext, TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
            List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> loadedTransferDetails = dataStore.getLatestKnownDataFromLocalFile(cachedFileName);

            if (null == loadedTransferDetails) {
                Log.e(TAG, "Failed to retrieve latest transfer details info from local storage. But we will rely on GetEventTickets result to show the transfer ticket cards on UI.");
                processTransferDetailsError();
            } else {
                if (!loadedTransferDetails.isEmpty()) {
                    processTransferDetails(loadedTransferDetails);
                } else {
                    mLoadingTempData.mShowableTicketsList.addAll(mLoadingTempData.mShowableTransferStateTickets);
                }
            }

            // Client errors keep the fallback but show no banner. Other errors show the banner
            // without checking or setting bannerAlreadyShown, and its retry calls
            // makeTransferRequests, which for non-host events also re-queues the postings request
            // when the member can resell.
            if (NetworkCodes.isClientError(code)) {
                return;
            }

            if (mPresenter.mView != null) {
                long lastUpdate = mEventInfo.lastUpdate;
                if (lastUpdate == 0) {
                    lastUpdate = ErrorBannerHelper.getLastUpdate(mContext, "prefetch_last_updated");
                }
                mPresenter.mView.displayErrorBanner(ErrorBannerHelper.ErrorType.ERROR_BANNER_GET_POSTING_TRANSFER_FAILED, lastUpdate, retryRepeated, new TmxSnackbar.TmxSnackbarCallback() {
                    @Override
                    public void onAction() {
                        bannerAlreadyShown = false;
                        retryRepeated = true;
                        makeTransferRequests();
                    }
                });
            }

        }

        /**
         * Successful results go through the same handling as the items derived for streaming
         * events, keyed by this receiver's backend.
         */
        @Override
        public void onDetailsResponse(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> result) {
            handleTransferDetailsResponse(result, mBackendName);
        }
    }
}
