/*
 * Keeps one process-wide Volley queue, built by TmxNetworkUtil, through which callers submit
 * requests. It watches those requests finish by registering itself as the queue's finish listener.
 * It counts requests as they are added and finished, and separately tracks outstanding requests
 * whose RequestTag marks them as ticket-information calls. The optional listener hears true when
 * cancelTicketInfoRequests drops a non-empty tracked set, and false when the last tracked request
 * finishes without being cancelled. All mutating methods are synchronized on the singleton, so
 * additions, completions and cancellation do not interleave.
 */
package com.dranotix.presencesdk.network;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TmxNetworkRequestQueue implements RequestQueue.RequestFinishedListener<String> {

    private static final String TAG = TmxNetworkRequestQueue.class.getSimpleName();

    /**
     * Created lazily by getInstance; the context passed on the first call builds the queue, and
     * contexts passed later are ignored.
     */
    private static TmxNetworkRequestQueue sInstance;

    private final RequestQueue mRequestQueue;
    /**
     * Tracked ticket-info requests still outstanding; the set is emptied by completion or by
     * cancelTicketInfoRequests.
     */
    private final List<TmxNetworkRequest> mTicketInfoRequests;
    /**
     * Incremented on every add and decremented on every finish callback; only getNumberOfRequests
     * reads it.
     */
    private AtomicInteger numberOfRequests = new AtomicInteger();
    @Nullable
    private TicketInfoRequestsListener mListener;

    /**
     * Get instance of TMX network request queue.
     *
     * @param context Context
     * @return Network request queue
     */
    public static synchronized TmxNetworkRequestQueue getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new TmxNetworkRequestQueue(context);
        }
        return sInstance;
    }

    private TmxNetworkRequestQueue(Context context) {
        mRequestQueue = TmxNetworkUtil.initializeRequestQueue(context);
        // Registering here makes onRequestFinished run for the requests of this queue.
        mRequestQueue.addRequestFinishedListener(this);
        mTicketInfoRequests = new ArrayList<>();
    }

    /**
     * Add request to the queue.
     *
     * @param request Network request
     */
    public synchronized void addNewRequest(Request<String> request) {
        // The request is queued and counted before the tag checks, so untagged requests and
        // requests of other types still run but are not tracked.
        mRequestQueue.add(request);
        numberOfRequests.incrementAndGet();
        if (request instanceof TmxNetworkRequest) {
            TmxNetworkRequest tmxRequest = (TmxNetworkRequest) request;
            if (null == tmxRequest.getTag()) {
                return;
            }
            Log.d(TAG, "Added " + tmxRequest.getTag() + ": " + request);
            // Only these four tags join the tracked set; every other tag is just logged.
            switch (tmxRequest.getTag()) {
                case POST_DELIVERY_TICKETS:
                case GET_EVENT_ORDER:
                case GET_TRANSFER_INFO:
                case GET_RESELL_INFO:
                    mTicketInfoRequests.add(tmxRequest);
                    Log.d(TAG, "Ticket info requests = " + mTicketInfoRequests.size());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Network requests complete method.
     *
     * @param request Network request
     */
    @Override
    public synchronized void onRequestFinished(Request<String> request) {
        Log.d(TAG, "Finished " + request.getTag() + ": " + request);
        numberOfRequests.decrementAndGet();
        // Cancelled requests are skipped because cancellation has already cleared the set and
        // reported true, and removing a request that was never tracked leaves the set unchanged.
        // For example, with two tracked requests the first finish leaves one, and the second
        // empties the set and reports false.
        if (!mTicketInfoRequests.isEmpty() && !request.isCanceled()) {
            mTicketInfoRequests.remove(request);
            Log.d(TAG, "Ticket info requests = " + mTicketInfoRequests.size());
            if (null != mListener && mTicketInfoRequests.isEmpty()) {
                mListener.onTicketInfoRequestsFinished(false);
            }
        }
    }

    /**
     * Stop the ticket information requests.
     */
    public synchronized void cancelTicketInfoRequests() {
        Log.d(TAG, "Cancel ticket info requests");
        // Does nothing, and notifies nobody, when no tracked request is outstanding.
        if (!mTicketInfoRequests.isEmpty()) {
            if (null != mListener) {
                mListener.onTicketInfoRequestsFinished(true);
            }
            mTicketInfoRequests.clear();
            Log.d(TAG, "Ticket info requests = " + mTicketInfoRequests.size());
            // Cancelling by tag also cancels queued requests with these tags that were never
            // tracked.
            mRequestQueue.cancelAll(RequestTag.GET_EVENT_ORDER);
            mRequestQueue.cancelAll(RequestTag.GET_TRANSFER_INFO);
            mRequestQueue.cancelAll(RequestTag.GET_RESELL_INFO);
            mRequestQueue.cancelAll(RequestTag.POST_DELIVERY_TICKETS);
        }
    }

    /**
     * Ticket information requests listener setter.
     *
     * @param listener Tickets information listener
     */
    public synchronized void setTicketInfoListener(TicketInfoRequestsListener listener) {
        Log.d(TAG, "Set ticket info listener");
        mListener = listener;
    }

    /**
     * Tickets information listener remove.
     */
    public synchronized void removeTicketsInfoListener() {
        Log.d(TAG, "Remove tickets info listener");
        mListener = null;
    }

    /**
     * Tickets information requests listener.
     */
    public interface TicketInfoRequestsListener {
        /**
         * Ticket information request is finished.
         *
         * @param isCancelled Is requests cancelled
         */
        void onTicketInfoRequestsFinished(boolean isCancelled);
    }

    /**
     * Method for testing current number of requests in this queue; don't use on production
     * code, only for testing.
     * @return number of requests currently in queue
     */
    @VisibleForTesting
    public int getNumberOfRequests() {
        // Not synchronized; the atomic counter still gives a current value without taking the
        // lock.
        return numberOfRequests.get();
    }
}
