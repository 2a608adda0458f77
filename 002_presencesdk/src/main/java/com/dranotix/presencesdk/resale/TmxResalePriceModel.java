/*
 * Holds resale pricing state for a set of event tickets and reports it to listeners. The
 * constructor restores the tickets, the entered price and any saved posting policies from a
 * Bundle. getPostingPolicy then sends a GET to one backend, host or archtics, chosen from the
 * first ticket. The result comes back through onResponse or onError, which store the policy list,
 * derive the minimum, maximum and guidance prices, and notify PostingPolicyListener objects.
 * getListedPrice either asks the server (host) or applies the stored archtics pricing formula
 * locally, and reports through ListedPriceListener objects. The policy lists, listener lists and
 * in-flight flag are static and shared by every instance, while tickets and prices belong to each
 * instance.
 */
package com.dranotix.presencesdk.resale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

class TmxResalePriceModel implements TmxNetworkRequestListener {
    private static final String TAG = TmxResalePriceModel.class.getSimpleName();
    private Context mContext;

    /**
     * Queue obtained from the context in the constructor; both posting-policy and listed-price
     * requests are added to it.
     */
    private TmxNetworkRequestQueue mRequestQueue;

    /**
     * Bundle key for the entered price text, which the constructor copies into mCurValue.
     */
    static final String PRICE_KEY = "price_key";
    static final String DESCRIPTION_KEY = "description_key";
    /**
     * Bundle keys for saved parcelable policy lists, so a rebuilt model can derive its prices
     * without a network fetch.
     */
    private static final String HOST_POSTING_POLICY_KEY = "host_posting_pollicy_key";
    private static final String ARCHTICS_POSTING_POLICY_KEY = "archtics_posting_pollicy_key";
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    /**
     * Static, so the list most recently set by any instance is what getHostPostingPolicy and
     * getArchticsPostingPolicy return; the constructor resets both lists to empty before restoring
     * from its Bundle.
     */
    private static List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> mTmxResalePostingPolicyArchticsResponseBody = new ArrayList<>();
    private static List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> mTmxResalePostingPolicyHostResponseBody = new ArrayList<>();
    /**
     * Decides the backend, the token header and which listener callbacks fire; set from the first
     * ticket only.
     */
    private boolean mIsHostEvent;
    /**
     * Kept as strings exactly as the policy JSON gives them; these defaults stay until a policy
     * carrying amounts is applied.
     */
    private String mMinPrice = "20"; //default value of minimum price
    private String mMaxPrice = "100";//default value of maximum price
    /**
     * Market sell price taken from the archtics policy; nothing in the host path sets it.
     */
    private String mPriceGuidance;
    /**
     * mCurValue holds the price text as typed; mListingValue is the locale-normalised copy that
     * getListedPrice builds from it and sends to the server.
     */
    private String mCurValue;
    private String mListingValue;
    /**
     * True from the moment getPostingPolicy queues its request until onResponse or onError runs;
     * static, so it reflects the latest request from any instance.
     */
    private static AtomicBoolean mRefreshingPostingPolicy = new AtomicBoolean(false);

    // Listener list for any listener that wants to be notified of the result
    // of this requestListener.
    private static List<WeakReference<PostingPolicyListener>> mPostingPolicyListenersList = new CopyOnWriteArrayList<>();;
    /**
     * Weak references let listeners register without being kept alive, and entries whose referent
     * was collected are skipped when notifying. Copy-on-write lists allow adding or removing while
     * a notify loop is iterating.
     */
    private static List<WeakReference<ListedPriceListener>> mListedPriceListenersList = new CopyOnWriteArrayList<>();

    /**
     * Registration is static, so a listener hears about requests made by every instance, not only
     * one.
     */
    static void addPostingPolicyListener(PostingPolicyListener listener) {
        CommonUtils.registerListenerWeakReference(mPostingPolicyListenersList, listener);
    }

    static void removePostingPolicyListener(PostingPolicyListener listener){
        CommonUtils.unregisterListenerWeakReference(mPostingPolicyListenersList, listener);
    }

    static void addListedPriceListener(ListedPriceListener listener) {
        CommonUtils.registerListenerWeakReference(mListedPriceListenersList, listener);
    }

    static void removeListedPriceListener(ListedPriceListener listener){
        CommonUtils.unregisterListenerWeakReference(mListedPriceListenersList, listener);
    }

    TmxResalePriceModel(Context context, Bundle bundle) {
        initTmxResalePriceModel(context, bundle);
    }

    /**
     * Reports whether a posting-policy request is in flight, for callers that register after
     * onStartLoadingPostingPolicy has already fired.
     */
    static boolean isRefreshingPostingPolicy() {
        return mRefreshingPostingPolicy.get();
    }

    private void initTmxResalePriceModel(Context context, Bundle bundle) {
        // Clearing the shared lists first means the prices computed below come only from this
        // Bundle's lists, not from an earlier instance's fetch.
        mTmxResalePostingPolicyArchticsResponseBody = new ArrayList<>();
        mTmxResalePostingPolicyHostResponseBody = new ArrayList<>();
        mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> tempHostResponseBody = null;
        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> tempArchticsResponseBody = null;

        if (bundle != null) {
            // Without tickets the method returns early, leaving mIsHostEvent false and the default
            // prices in place; getListedPrice then does nothing.
            mEventTickets = (List<TmxEventTicketsResponseBody.EventTicket>) bundle.getSerializable("resale_tickets");
            if (null == mEventTickets) {
                Log.d(TAG, "list is ticket is not found before making  posting policy call.");
                return;
            }
            mIsHostEvent = checkHostEvent(mEventTickets);
            mCurValue = bundle.getString(PRICE_KEY);
            // The host policy is applied before the archtics one, so if a Bundle carried both, the
            // archtics amounts overwrite the host minimum and maximum.
            tempHostResponseBody = bundle.getParcelableArrayList(HOST_POSTING_POLICY_KEY);
            if (tempHostResponseBody != null) {
                setHostPostingPolicy(tempHostResponseBody);
                setHostMaxMinPrice();;
            }
            tempArchticsResponseBody = bundle.getParcelableArrayList(ARCHTICS_POSTING_POLICY_KEY);
            if (tempArchticsResponseBody != null) {
                setArchticsPostingPolicy(tempArchticsResponseBody);
                setArchticsMaxMinPrices();
                setArchticsPricesGuidance();
            }
        }
    }

    void setCurValue(String curValue) {
        this.mCurValue = curValue;
    }

    String getCurValue() {
        return mCurValue;
    }

    String getListingValue() {
        return mListingValue;
    }

    /**
     * Returns a read-only view of the list stored at the time of the call; because the setters
     * replace the list rather than fill it, a view held by a caller keeps showing the old list
     * after a new fetch.
     */
    synchronized static List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> getHostPostingPolicy() {
        return Collections.unmodifiableList(mTmxResalePostingPolicyHostResponseBody);
    }

    synchronized static List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> getArchticsPostingPolicy() {
        return Collections.unmodifiableList(mTmxResalePostingPolicyArchticsResponseBody);
    }

    /**
     * Stores the caller's list itself as the shared list, with no copy made here.
     */
    private synchronized void setHostPostingPolicy(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicy) {
        mTmxResalePostingPolicyHostResponseBody = hostPostingPolicy;
    }

    private synchronized void setArchticsPostingPolicy(List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicy) {
        mTmxResalePostingPolicyArchticsResponseBody = archticsPostingPolicy;
    }

    /**
     * Walks every archtics policy with no early exit, so the last policy with a minimum amount
     * sets mMinPrice and the last with a maximum sets mMaxPrice; policies giving minimums 10 then
     * 15 leave "15".
     */
    private synchronized void setArchticsMaxMinPrices() {
        for (TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy : mTmxResalePostingPolicyArchticsResponseBody) {
            if(postingPolicy.mPostingPolicy != null) {
                if(postingPolicy.mPostingPolicy.mMinimumPrice != null && postingPolicy.mPostingPolicy.mMinimumPrice.mAmount != null)
                    mMinPrice = postingPolicy.mPostingPolicy.mMinimumPrice.mAmount;
                if(postingPolicy.mPostingPolicy.mMaximumPrice != null && postingPolicy.mPostingPolicy.mMaximumPrice.mAmount != null)
                    mMaxPrice = postingPolicy.mPostingPolicy.mMaximumPrice.mAmount;
            }
        }
    }

    /**
     * Unlike the archtics version, stops at the first policy after which both prices are positive
     * and differ. If policy one gives min "10" and max "10", the loop goes on; if policy two gives
     * "15" and "200", it breaks with those. The string comparison treats "10" and "10.00" as
     * different.
     */
    private synchronized void setHostMaxMinPrice() {
        for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy postingPolicy : mTmxResalePostingPolicyHostResponseBody) {
            if(postingPolicy.mPostingPolicy != null) {
                if(postingPolicy.mPostingPolicy.mMinimumPrice != null && postingPolicy.mPostingPolicy.mMinimumPrice.mAmount != null)
                    mMinPrice = postingPolicy.mPostingPolicy.mMinimumPrice.mAmount;
                if(postingPolicy.mPostingPolicy.mMaximumPrice != null && postingPolicy.mPostingPolicy.mMaximumPrice.mAmount != null)
                    mMaxPrice = postingPolicy.mPostingPolicy.mMaximumPrice.mAmount;
            }
            // The check reads the running values, so if the first policy has no amounts, the
            // defaults 20 and 100 already pass and the loop stops there.
            if (Float.parseFloat(mMinPrice) > 0 && Float.parseFloat(mMaxPrice) > 0) {
                if (!mMinPrice.equalsIgnoreCase(mMaxPrice)) {
                    break;
                }
            }
        }
    }

    /**
     * The last policy with a market sell price wins; a null amount on that policy overwrites any
     * guidance set earlier in the loop.
     */
    private synchronized void setArchticsPricesGuidance() {
        for (TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy : mTmxResalePostingPolicyArchticsResponseBody) {
            if(postingPolicy.mMarketSellPrice != null) {
                mPriceGuidance = postingPolicy.mMarketSellPrice.mAmount;
            }
        }
    }

    String getMinPrice() {
        return mMinPrice;
    }

    String getMaxPrice() {
        return mMaxPrice;
    }

    String getPriceGuidance() {
        return mPriceGuidance;
    }

    /**
     * Only the first ticket is examined, so a mixed list is treated wholly as host or archtics by
     * its first entry; an empty list gives false.
     */
    private boolean checkHostEvent(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : eventTickets) {
            return eventTicket.mIsHostTicket;
        }
        return false;
    }

    /**
     * Expands bundled listings into one id per seat. An id of four dot-separated parts with
     * mResaleListedCount 3, such as "a.b.c.10", becomes "a.b.c.10", "a.b.c.11" and "a.b.c.12". Ids
     * of another shape, or with a count of 1 or less, are added once unchanged.
     */
    private List<String> getUnbundledTicketIds(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        List<String> ticketIds = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : eventTickets) {

            if(eventTicket.mResaleListedCount > 1){
                int bundledQuantity = eventTicket.mResaleListedCount;
                String[] splitStrings = null;
                if(eventTicket.mTicketId!=null) {
                    splitStrings = eventTicket.mTicketId.split(Pattern.quote("."));
                }
                if(splitStrings != null && splitStrings.length == 4){
                    for( int i = 0;i < bundledQuantity;++i){
                        // The fourth part is read as an integer seat number; only the text after
                        // the last dot is replaced by the incremented number.
                        int seatNum = Integer.parseInt(splitStrings[3]) + i;
                        String newId = eventTicket.mTicketId.substring(0, eventTicket.mTicketId.lastIndexOf(".") + 1) + seatNum;
                        ticketIds.add(newId);
                    }
                }else{
                    ticketIds.add(eventTicket.mTicketId);
                    continue;
                }
            }
            else
                ticketIds.add(eventTicket.mTicketId);
        }
        return ticketIds;
    }

    /**
     * Needs tickets from the constructor. The request is given this model's response and error
     * listeners, so its outcome arrives later, asynchronously, at onResponse or onError below.
     */
    void getPostingPolicy() {
        String requestUrl = getRequestUrl();
        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext, Request.Method.GET, requestUrl, "",
                                mIsHostEvent, !mIsHostEvent
                                ,new TmxNetworkResponseListener(this),
                                new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only one token header is added, chosen by mIsHostEvent, and the token is read
                // when the headers are built, not when the request is created.
                Map<String, String> headerParams = super.getHeaders();
                if (null == headerParams) {
                    headerParams = new HashMap<String, String>();
                }
                TMLoginApi api = TMLoginApi.getInstance(mContext);
                if (api == null) {
                    Log.d(TAG, "Failed to create login api instance.");
                    return null;
                }
                //place access tokens to the headers
                if (mIsHostEvent)
                    headerParams.put("Access-Token-Host", TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                else
                    headerParams.put("Access-Token-Archtics", TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                return headerParams;
            }
        };
        // The backend flags follow mIsHostEvent, so exactly one of them is enabled for this
        // request.
        tmxNetworkRequest.enableHostRequest(mIsHostEvent);
        tmxNetworkRequest.enableArchticsRequest(mIsHostEvent == false);
        tmxNetworkRequest.setTag(RequestTag.GET_RESELL_POLICY);
        mRequestQueue.addNewRequest(tmxNetworkRequest);

        // The flag is set and listeners are told only after the request is queued, so
        // isRefreshingPostingPolicy turns true once the request exists.
        mRefreshingPostingPolicy.set(true);

        for(WeakReference<PostingPolicyListener> listenerWeakReference:mPostingPolicyListenersList){
            if(listenerWeakReference.get()!=null){
                PostingPolicyListener postingPolicyListener = listenerWeakReference.get();
                postingPolicyListener.onStartLoadingPostingPolicy();
            }
        }
    }

    /**
     * The query depends on the backend. For archtics: one ticket_ids[] per expanded seat id, then
     * the event_id and section of the first ticket, all URI-encoded; ids "a.1" and "a.2" give
     * "?ticket_ids[]=a.1&ticket_ids[]=a.2&event_id=…&section=…". For host: event_id, one order_id
     * per distinct order and one seat_posting_ids[] per ticket, appended without encoding.
     */
    private String getRequestUrl() {
        StringBuilder url = new StringBuilder("https://uapi.dranotix.com/tmx/v1/postings/policy");
        boolean questionMarkAdded = false;
        if(!mIsHostEvent && mEventTickets!=null) {
            List<String> ticketIds = getUnbundledTicketIds(mEventTickets);
            for (String ticketId : ticketIds) {
                if (!questionMarkAdded) {
                    questionMarkAdded = true;
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append(String.format("%s=%s", "ticket_ids[]", Uri.encode(ticketId)));
            }
            url.append(String.format("&%s=%s", "event_id", Uri.encode(mEventTickets.get(0).mEventId)));
            url.append(String.format("&%s=%s", "section", Uri.encode(mEventTickets.get(0).mSectionLabel)));
        }
        else {
            url.append("?event_id=");
            url.append(mEventTickets.get(0).mEventId);
            // The HashSet drops repeated order ids, so tickets from one order add one order_id, in
            // the set's iteration order rather than the ticket order.
            Set<String> orderIds = new HashSet<String>();
            for(int i=0;i<mEventTickets.size();i++) {
                orderIds.add(mEventTickets.get(i).mOrderId);
            }
            for (String orderId:orderIds) {
                url.append("&order_id=");
                url.append(orderId);
            }
            // Unlike order ids, seat posting ids are not de-duplicated; each ticket adds its own
            // parameter.
            for(TmxEventTicketsResponseBody.EventTicket eventTicket: mEventTickets){
                url.append("&seat_posting_ids[]=");
                url.append(eventTicket.mSeatPostingId);
            }
        }
        Log.d("Posting Policy", "Url " + url.toString());
        return url.toString();
    }

    /**
     * Clears the in-flight flag before notifying, so listeners that check
     * isRefreshingPostingPolicy see false. onResponse also calls this with code -1 for empty or
     * unparseable bodies; which error callback fires depends only on mIsHostEvent.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.d("Error", "Error -> " + errorMessage);
        mRefreshingPostingPolicy.set(false);

        if(mPostingPolicyListenersList != null) {
            Log.d(TAG, "Failed to fetch posting policy. Notifying the listeners.");
            for (WeakReference<PostingPolicyListener> listenerWeakReference : mPostingPolicyListenersList) {
                if(listenerWeakReference.get() != null) {
                    PostingPolicyListener listener = listenerWeakReference.get();
                    if(mIsHostEvent)
                        listener.onReceivedHostPolicyError(errorCode, errorMessage);
                    else
                        listener.onReceivedArchticsPolicyError(errorCode, errorMessage);

                }
            }
        }
    }

    @Override
    public void onResponse(String response) {
        // Cleared first, so the flag is also false when an empty or bad body is passed on to
        // onError.
        mRefreshingPostingPolicy.set(false);

        if (!TextUtils.isEmpty(response)) {
            Log.d("Posting Policy", "Policy -> " + response);
            if(mIsHostEvent){
                //Step 1: Extract the response
                try {
                    // Any parse exception goes to onError and returns before the stored policy or
                    // the prices change.
                    setHostPostingPolicy(TmxResalePostingPolicyHostResponseBody.fromJson(response));
                }
                catch (Exception e)
                {
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                    return;
                }

                //Step 2: Extract the price details required to show to user on success.
                setHostMaxMinPrice();

                //Step 3: Go through the list of the listeners and send them the extracted response.
                for(WeakReference<PostingPolicyListener> listenerWeakReference: mPostingPolicyListenersList){
                    // Prices are derived before listeners are called, so getMinPrice and
                    // getMaxPrice already hold the new values inside onReceivedHostPolicy.
                    if(listenerWeakReference.get() != null) {
                        PostingPolicyListener listener = listenerWeakReference.get();
                        listener.onReceivedHostPolicy();
                    }
                }
            }
            else {
                //Step 1: Extract the response
                try {
                    setArchticsPostingPolicy(TmxResalePostingPolicyArchticsResponseBody.fromJson(response));
                }
                catch (Exception e)
                {
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                    return;
                }

                //Step 2: Extract the price details required to show to user on success.
                setArchticsMaxMinPrices();
                // Guidance is updated along with the minimum and maximum, so
                // onReceivedArchticsPolicy handlers see all three new values.
                setArchticsPricesGuidance();

                if(mPostingPolicyListenersList != null) {
                    //Step 3: Go through the list of the listeners and send them the extracted response.
                    for (WeakReference<PostingPolicyListener> listenerWeakReference : mPostingPolicyListenersList) {
                        if(listenerWeakReference.get() != null) {
                            PostingPolicyListener listener = listenerWeakReference.get();
                            listener.onReceivedArchticsPolicy();
                        }
                    }
                }
            }
        }
        else{
            // A null or empty body is reported as error code -1 rather than stored as a policy.
            onError(-1, "Posting Policy response is empty");
        }
    }

    /**
     * The amount is sent exactly as mListingValue holds it, and the currency is always USD.
     */
    private String constructCompleteListingPriceUrl(String eventId) {
        // Expects mListingValue to have been set by getListedPrice first; for event id "E1" and
        // listing value "20" the URL ends in "/E1?amount=20&currency=USD". Neither value is
        // URI-encoded here.
        return String.format("%s/%s?%s=%s&%s=%s",
                "https://uapi.dranotix.com/tmx/v1/postings/price", eventId,
                "amount", mListingValue,
                "currency", "USD");
    }

    /**
     * Does nothing without tickets. Host tickets get their listed price from the server; archtics
     * tickets have it computed from the first stored archtics policy, with listeners called on the
     * calling thread before this method returns.
     */
    void getListedPrice(){
        if(mEventTickets!=null && !mEventTickets.isEmpty()) {
            String getListingPriceURL;
            String eventId = mEventTickets.get(0).mEventId;
            // This normalises the entered price with the device locale. In an English locale
            // "1,234.5" becomes "1234.5" and "20" stays "20". If parsing fails, the raw text is
            // sent. mCurValue itself stays as entered, so a second call parses the same text.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            Number parsedValue = null;
            mListingValue = mCurValue;
            try {
                parsedValue = nf.parse(mCurValue);
                mListingValue = String.valueOf(parsedValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both tokens are read once here and captured by the request's header method, so the
            // request sends the values held at this moment.
            final String hostToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
            final String archtichsToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
            // The backend is chosen from the first ticket here, while the header below uses
            // mIsHostEvent; the constructor set that from the first ticket too.
            if(mEventTickets.get(0).mIsHostTicket) {
                getListingPriceURL = constructCompleteListingPriceUrl(eventId);
                TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext, Request.Method.GET, getListingPriceURL, "", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String listedPriceResponse) {
                        // A missing body or total is reported as an error; when a total exists but
                        // getListedPrice returns null, no listener is called at all.
                        TmxPostingGetListedPriceResponseBody tmxPostingGetListedPriceResponseBody = TmxPostingGetListedPriceResponseBody.fromJson(listedPriceResponse);
                        if(tmxPostingGetListedPriceResponseBody == null || tmxPostingGetListedPriceResponseBody.mTotal == null){
                            for (WeakReference<ListedPriceListener> listenerWeakReference : mListedPriceListenersList) {
                                if(listenerWeakReference != null) {
                                    ListedPriceListener listener = listenerWeakReference.get();
                                    if(listener != null) {
                                        listener.onListedPriceError(new VolleyError("no listed prices"));
                                    }
                                }
                            }
                        }
                        else {
                            for (WeakReference<ListedPriceListener> listenerWeakReference : mListedPriceListenersList) {
                                if(listenerWeakReference.get() != null) {
                                    ListedPriceListener listener = listenerWeakReference.get();
                                    if (tmxPostingGetListedPriceResponseBody.getListedPrice() != null) {
                                        listener.onListedPriceLoaded(tmxPostingGetListedPriceResponseBody.getListedPrice().mAmount);
                                    }
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Failed to get listed price info.");
                        for (WeakReference<ListedPriceListener> listenerWeakReference : mListedPriceListenersList) {
                            if(listenerWeakReference.get() != null) {
                                ListedPriceListener listener = listenerWeakReference.get();
                                listener.onListedPriceError(error);
                            }
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerParams = super.getHeaders();
                        if (null == headerParams) {
                            headerParams = new HashMap<>();
                        }
                        //place access tokens to the headers
                        if (mIsHostEvent)
                            headerParams.put("Access-Token-Host", hostToken);
                        else
                            headerParams.put("Access-Token-Archtics", archtichsToken);
                        return headerParams;
                    }
                };
                // Each backend flag depends on whether its token is non-empty, unlike
                // getPostingPolicy, which enables exactly one backend.
                tmxNetworkRequest.enableHostRequest(!TextUtils.isEmpty(hostToken));
                tmxNetworkRequest.enableArchticsRequest(!TextUtils.isEmpty(archtichsToken));
                tmxNetworkRequest.setTag(RequestTag.GET_LISTING_PRICE);
                mRequestQueue.addNewRequest(tmxNetworkRequest);
            }else {
                // If the first parse failed, the text is parsed again, fails the same way, and the
                // entered price stays 0, so the result is addend times multiplier.
                float enteredPrice = 0;
                try {
                    enteredPrice = (parsedValue != null ? parsedValue : nf.parse(mCurValue)).floatValue();
                } catch (ParseException e) {
                    Log.d(TAG, "Failure to parse the entered price.");
                    e.printStackTrace();
                }
                // The result is "" when no archtics policy with a pricing formula is stored, and
                // that empty string is still delivered to listeners.
                String listedPrice = getArchticsListedPrice(enteredPrice);
                for (WeakReference<ListedPriceListener> listenerWeakReference : mListedPriceListenersList) {
                    if(listenerWeakReference.get() != null) {
                        ListedPriceListener listener = listenerWeakReference.get();
                        listener.onListedPriceLoaded(listedPrice);
                    }
                }
            }
        }
    }

    @SuppressLint("defaultLocale")
    private String getArchticsListedPrice(float enteredPrice) {
        double listedPrice = 0;
        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicies = getArchticsPostingPolicy();
        if (archticsPostingPolicies != null && !archticsPostingPolicies.isEmpty()) {
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy archticsPostingPolicy = archticsPostingPolicies.get(0);
            if (archticsPostingPolicy != null && archticsPostingPolicy.mPostingPolicy != null && archticsPostingPolicy.mPostingPolicy.mPricingFormula != null) {
                float addend = archticsPostingPolicy.mPostingPolicy.mPricingFormula.mAddend;
                float multiplier = archticsPostingPolicy.mPostingPolicy.mPricingFormula.mMultiplier;
                listedPrice = (enteredPrice + addend) * multiplier;
                if ("round_up_dollar".equalsIgnoreCase(archticsPostingPolicy.mPostingPolicy.mPricingFormula.mRoundingStrategy)) {
                    listedPrice = Math.ceil(listedPrice);
                    return String.format("%.2f", listedPrice);
                } else {
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    return decimalFormat.format(listedPrice);
                }
            }
        }
        return "";
    }

    /**
     * For each request, onStartLoadingPostingPolicy fires when getPostingPolicy queues it,
     * followed by the host or archtics result or error method, chosen by mIsHostEvent.
     */
    interface PostingPolicyListener {
        void onStartLoadingPostingPolicy();
        void onReceivedHostPolicy();
        void onReceivedHostPolicyError(int errorCode, String error);
        void onReceivedArchticsPolicy();
        void onReceivedArchticsPolicyError(int errorCode, String error);
    }

    /**
     * onListedPriceError fires only for host tickets, on a network failure or a body without a
     * total; archtics tickets only ever receive onListedPriceLoaded.
     */
    interface ListedPriceListener {
        void onListedPriceLoaded(String listedPrice);
        void onListedPriceError(VolleyError error);
    }
}
