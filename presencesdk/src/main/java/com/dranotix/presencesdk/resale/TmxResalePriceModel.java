/*
 * Holds the state behind a resale price screen and fetches the price a buyer would pay for a typed
 * listing price. The constructor loads the ticket list from a file named in the Bundle, along with
 * the starting price and an edit flag. getPaidPrice turns the typed text into a plain number and
 * builds a JSON body from the cached host or Archtics posting policies. makeEditPostingRequest
 * then posts that body to the price URL and reports the result through PaidPriceListener.
 * Separately, the static POSTING_POLICY_PROGRESS forwards posting policy request events to weakly
 * held PostingPolicyListeners and keeps a shared flag recording whether a refresh is running.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyHostResponseBody.HostPostingPolicy;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TmxResalePriceModel holds the resale price state and the paid price request
 * used by {@link TmxResalePriceFragment}.
 */

public class TmxResalePriceModel {
    /**
     * Bundle key for the starting price; the constructor reads it into both mCurValue and
     * resaleEditPreviousPrice.
     */
    static final String PRICE_KEY = "price_key";
    /**
     * Price text as the user typed it, or as passed in. It is null when no Bundle was given or the
     * key was missing.
     */
    private String mCurValue;
    /**
     * Normalised copy of mCurValue, written only by getPaidPrice and read by getPaidPriceUrl, so
     * it stays null until the first getPaidPrice call.
     */
    private String mListingValue;
    private static final String TAG = TmxResalePriceModel.class.getSimpleName();
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    private List<EventTicket> mEventTickets;
    private boolean mIsHostEvent;
    /**
     * Name of the file holding the serialised ticket list, taken from the "resale_tickets"
     * argument.
     */
    private String fileName;
    private boolean mIsResaleEdit = false;
    private String currencySymbol;

    private String resaleEditPreviousPrice;
    VerifiedTokenStorageApi mVerifiedTokenStorageApi;
    /**
     * Shared by every instance. POSTING_POLICY_PROGRESS sets it on a request and clears it on any
     * of the four outcome callbacks, so it is a single boolean rather than a count of pending
     * requests.
     */
    private static AtomicBoolean mRefreshingPostingPolicy = new AtomicBoolean(false);

    // Listener list for any listener that wants to be notified of the result
    // of a posting policy request.
    private static List<WeakReference<PostingPolicyListener>> mPostingPolicyListenersList = new CopyOnWriteArrayList<>();

    /**
     * The list holds WeakReferences, so registering here does not keep a screen alive; entries
     * whose referent is gone are skipped when events are sent.
     */
    static void addPostingPolicyListener(PostingPolicyListener listener) {
        CommonUtils.registerListenerWeakReference(mPostingPolicyListenersList, listener);
    }

    static void removePostingPolicyListener(PostingPolicyListener listener) {
        CommonUtils.unregisterListenerWeakReference(mPostingPolicyListenersList, listener);
    }

    /**
     * A screen opening mid-refresh can check this to decide whether to wait for a callback or read
     * the cache directly.
     */
    static boolean isRefreshingPostingPolicy() {
        return mRefreshingPostingPolicy.get();
    }

    /**
     * Reads straight through to the singleton cache, so the result can be null before any policy
     * has arrived.
     */
    static List<HostPostingPolicy> getHostPostingPolicy() {
        return PostingPolicyCache.getInstance().getPostingPolicyHost();
    }

    static List<ArchticsPostingPolicy> getArchticsPostingPolicy() {
        return PostingPolicyCache.getInstance().getPostingPolicyArchtics();
    }

    /**
     * PostingPolicyRepoImpl tells this of every posting policy request and its outcome, whoever
     * asked for it, so a page can wait for a refresh that is still running.
     */
    public static final PostingPolicyRepo.PostingPolicyListener POSTING_POLICY_PROGRESS = new PostingPolicyRepo.PostingPolicyListener() {
        @Override
        public void onPostingPolicyRequested() {
            // Set before notifying, so a listener that calls isRefreshingPostingPolicy from
            // onStartLoadingPostingPolicy already sees true.
            mRefreshingPostingPolicy.set(true);
            // The list is a CopyOnWriteArrayList, so a listener that unregisters itself inside its
            // callback does not disturb this loop.
            for (WeakReference<PostingPolicyListener> listener : mPostingPolicyListenersList) {
                PostingPolicyListener currentListener = listener.get();
                if (currentListener != null) currentListener.onStartLoadingPostingPolicy();
            }
        }

        @Override
        public void onHostPolicyReceived() {
            // Cleared before notifying for the same reason: a listener reacting to the result sees
            // the refresh as finished.
            mRefreshingPostingPolicy.set(false);
            for (WeakReference<PostingPolicyListener> listener : mPostingPolicyListenersList) {
                PostingPolicyListener currentListener = listener.get();
                if (currentListener != null) currentListener.onReceivedHostPolicy();
            }
        }

        @Override
        public void onHostPolicyError(int errorCode, String error) {
            mRefreshingPostingPolicy.set(false);
            for (WeakReference<PostingPolicyListener> listener : mPostingPolicyListenersList) {
                PostingPolicyListener currentListener = listener.get();
                if (currentListener != null) currentListener.onReceivedHostPolicyError(errorCode, error);
            }
        }

        @Override
        public void onArchticsPolicyReceived() {
            mRefreshingPostingPolicy.set(false);
            for (WeakReference<PostingPolicyListener> listener : mPostingPolicyListenersList) {
                PostingPolicyListener currentListener = listener.get();
                if (currentListener != null) currentListener.onReceivedArchticsPolicy();
            }
        }

        @Override
        public void onArchticsPolicyError(int errorCode, String error) {
            mRefreshingPostingPolicy.set(false);
            for (WeakReference<PostingPolicyListener> listener : mPostingPolicyListenersList) {
                PostingPolicyListener currentListener = listener.get();
                if (currentListener != null) currentListener.onReceivedArchticsPolicyError(errorCode, error);
            }
        }
    };


    /**
     * If args is null, no tickets are loaded and every field read from the Bundle stays unset;
     * getPaidPrice then returns without calling its listener.
     */
    TmxResalePriceModel(Context context, Bundle args, VerifiedTokenStorageApi verifiedTokenStorageApi) {
        // The currency symbol comes from a string resource, not from the posting policies that
        // getPaidPriceUrl reads.
        currencySymbol = context.getString(R.string.presence_sdk_currency_symbol);
        mContext = context;
        mVerifiedTokenStorageApi = verifiedTokenStorageApi;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

        if (args != null) {
            fileName = args.getString("resale_tickets");
            mEventTickets = PresenceSdkFileUtils.retrieveTicketList(mContext, fileName);
            mIsHostEvent = checkHostEvent(mEventTickets);

            // mCurValue and resaleEditPreviousPrice start from the same argument. mCurValue is
            // then changed by edits, while the previous price keeps the value
            // passed in.
            mCurValue = args.getString(TmxResalePriceModel.PRICE_KEY);

            // Bundle.getBoolean returns false when the key is absent, so a missing flag means a
            // new listing rather than an edit.
            mIsResaleEdit = args.getBoolean("is_resale_edit");
            resaleEditPreviousPrice = args.getString(TmxResalePriceModel.PRICE_KEY);
        }
    }

    public String getFileName() {
        return fileName;
    }

    String getResaleEditPreviousPrice() {
        return resaleEditPreviousPrice;
    }

    public List<EventTicket> getEventTickets() {
        return mEventTickets;
    }

    boolean getIsHostEvent() {
        return mIsHostEvent;
    }

    String getCurrencySymbol() {
        return currencySymbol;
    }

    boolean getIsResaleEdit() {
        return mIsResaleEdit;
    }

    void setCurValue(String curValue) {
        mCurValue = curValue;
    }

    String getCurValue() {
        return mCurValue;
    }

    String getListingValue() {
        return mListingValue;
    }

    /**
     * If the ticket list includes at least one host ticket, then it will determine that whole transaction is host.
     */
    private boolean checkHostEvent(List<EventTicket> eventTickets) {
        // A single host ticket is enough: a list of [Archtics, host] gives true, and an empty list
        // gives false.
        for (EventTicket eventTicket : eventTickets) {
            if (eventTicket.mIsHostTicket) {
                return true;
            }
        }
        return false;
    }

    /**
     * return the url that will be called to get the paid price
     *
     * @return url
     */
    String getPaidPriceUrl() {
        // Takes the currency from the first usable host policy. Within one policy the maximum
        // price's currency overrides the minimum's. For example, minimum USD and maximum CAD gives
        // CAD.
        String currency = "";
        List<HostPostingPolicy> policies = PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (policies != null) {
            for (HostPostingPolicy policy : policies) {
                if ((policy != null) && (policy.mPostingPolicy != null)) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        currency = policy.mPostingPolicy.mMinimumPrice.mCurrency;
                    }

                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        currency = policy.mPostingPolicy.mMaximumPrice.mCurrency;
                    }

                    // currency carries over between iterations, so the search stops at the first
                    // policy that leaves it non-empty.
                    if (!TextUtils.isEmpty(currency)) {
                        break;
                    }
                }
            }
        }
        // Applies when there are no host policies, which is also the case for Archtics-only
        // listings, so those always send USD.
        if (TextUtils.isEmpty(currency)) {
            currency = "USD";
        }

        String listPriceUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/price";
        // Example result: "<base>/postings/price?listingPrice=1234.5&currency=USD". mListingValue
        // is inserted as is, so call this after getPaidPrice has normalised it.
        return String.format("%s?%s=%s&%s=%s",
                listPriceUrl, "listingPrice", mListingValue, "currency", currency);
    }

    /**
     * Creates JSON Body to be sent to get the listing price for host.
     */
    String makeHostPaidPriceBody() {

        // Every policy writes to the same keys, so when there are several policies the last one's
        // values win. With no cached policies the body is "{}".
        JSONObject jsonObject = new JSONObject();
        String errorMessage = "Error making HostListPriceBody to JSON ";
        List<HostPostingPolicy> policies = PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (policies != null) {
            for (HostPostingPolicy policy : policies) {
                if ((policy != null) && (policy.mPostingPolicy != null)) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        try {
                            jsonObject.put("minimum_price", policy.mPostingPolicy.mMinimumPrice.toJSON());
                        } catch (JSONException e) {
                            // A failure on one field is only logged, and the remaining fields are
                            // still added.
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        try {
                            jsonObject.put("maximum_price", policy.mPostingPolicy.mMaximumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMinimumListingPrice != null) {
                        try {
                            jsonObject.put("minimum_listing_price", policy.mPostingPolicy.mMinimumListingPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumListingPrice != null) {
                        try {
                            jsonObject.put("maximum_listing_price", policy.mPostingPolicy.mMaximumListingPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }

                    if (policy.mPostingPolicy.mSellerFee != null) {
                        try {
                            jsonObject.put("sellerFee", policy.mPostingPolicy.mSellerFee.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }

                }
            }
        }

        return jsonObject.toString();
    }

    /**
     * Creates JSON Body to be sent to get the listing price for archtics.
     */
    String makeArchticsPaidPriceBody() {

        JSONObject jsonObject = new JSONObject();
        String errorMessage = "Error making ArchticsListPriceBody to JSON ";
        // Same last-one-wins merging as the host body, but using the Archtics fields: price
        // bounds, pricing methods and formula.
        List<ArchticsPostingPolicy> policies = PostingPolicyCache.getInstance().getPostingPolicyArchtics();
        if (policies != null) {
            for (ArchticsPostingPolicy policy : policies) {
                if ((policy != null) && (policy.mPostingPolicy != null)) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        try {
                            jsonObject.put("minimum_price", policy.mPostingPolicy.mMinimumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        try {
                            jsonObject.put("maximum_price", policy.mPostingPolicy.mMaximumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mPricingMethods != null) {
                        try {
                            // A fresh array is built for each policy, so a later policy's pricing
                            // methods replace, rather than add to, an earlier one's.
                            JSONArray pricingMethods = new JSONArray();
                            for (String pricingMethod : policy.mPostingPolicy.mPricingMethods) {
                                pricingMethods.put(pricingMethod);
                            }

                            jsonObject.put("pricing_methods", pricingMethods);
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }

                    if (policy.mPostingPolicy.mPricingFormula != null) {
                        try {
                            jsonObject.put("price_formula", policy.mPostingPolicy.mPricingFormula.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, errorMessage + e.getMessage());
                        }
                    }
                }
            }
        }

        return jsonObject.toString();
    }

    void getPaidPrice(final PaidPriceListener paidPriceListener) {

        // With no tickets the method returns silently, and neither listener callback fires.
        if (mEventTickets == null || mEventTickets.isEmpty()) {
            return;
        }

        // Parsing with the device locale turns the typed text into a plain number the server can
        // read: "1.234,5" under a German locale becomes "1234.5", and "25" becomes "25" because
        // whole values parse to a Long. If parsing fails, the text is sent as typed. mCurValue
        // itself stays as typed, so a second request parses the same text again.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        // Assigned before parsing so a ParseException leaves the typed text in place.
        // NumberFormat.parse reads only as much as it can from the start, so "12abc" becomes "12",
        // while "abc" fails and is sent as "abc".
        mListingValue = mCurValue;
        try {
            mListingValue = String.valueOf(format.parse(mCurValue));
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing paid price " + e.getMessage(), e);
        }

        String body;
        // The body format follows only the first ticket. The request headers instead follow
        // mIsHostEvent, which is true if any ticket is a host ticket.
        if (mEventTickets.get(0).mIsHostTicket) {
            body = makeHostPaidPriceBody();
        } else {
            body = makeArchticsPaidPriceBody();
        }
        // Must run after mListingValue is set above, because the URL built inside embeds it.
        makeEditPostingRequest(paidPriceListener, body);

    }


    private void makeEditPostingRequest(final PaidPriceListener paidPriceListener, String body) {
        // Both tokens are read once here and captured by the header override and the enable flags
        // below; a token refreshed later does not reach this request.
        final String hostToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        final String archticsToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        String url = getPaidPriceUrl();

        TmxNetworkRequest getPaidPriceRequest = new TmxNetworkRequest(
                mContext
                , Request.Method.POST
                , url
                , body
                , response -> {
            // An empty amount, a failed parse, or an amount of exactly "0", "0.0" or "0.00" is
            // reported as NO_PAID_PRICES rather than as a price. For example, "45.50" is passed on
            // to onPaidPriceLoaded.
            ResalePostingPrice price = ResalePostingPrice.fromJSON(response);
            if (price != null && !TextUtils.isEmpty(price.mAmount) && !"0".equals(price.mAmount)
                    && !"0.0".equals(price.mAmount) && !"0.00".equals(price.mAmount)) {
                paidPriceListener.onPaidPriceLoaded(price.mAmount);
            } else {
                paidPriceListener.onPaidPriceError(TmxPostingPriceError.NO_PAID_PRICES);
            }
        },
                error -> {
                    // Every network or server failure maps to GENERIC; this class never reports
                    // INVALID_DVT.
                    Log.d(TAG, "Failed to get listed price info.");
                    paidPriceListener.onPaidPriceError(TmxPostingPriceError.GENERIC);
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the base class headers so those are kept, and replaces a null map
                // with an empty one so the token can be added.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                // Only one token header is sent, chosen by mIsHostEvent. If that token is empty,
                // no token header is added at all.
                if (mIsHostEvent) {
                    if (!TextUtils.isEmpty(hostToken)) {
                        params.put("Access-Token-Host", hostToken);
                    }
                } else {
                    if (!TextUtils.isEmpty(archticsToken)) {
                        params.put("Access-Token-Archtics", archticsToken);
                    }
                }

                return params;
            }
        };

        // These flags depend only on which tokens exist, not on mIsHostEvent, so both can be on
        // while only one header is sent.
        getPaidPriceRequest.enableHostRequest(!TextUtils.isEmpty(hostToken));
        getPaidPriceRequest.enableArchticsRequest(!TextUtils.isEmpty(archticsToken));

        // Marks the request as a paid-price request within the shared queue.
        getPaidPriceRequest.setTag(RequestTag.GET_PAID_PRICE);

        mRequestQueue.addNewRequest(getPaidPriceRequest);
    }

    /**
     * Failure reasons passed to PaidPriceListener.onPaidPriceError; only GENERIC and
     * NO_PAID_PRICES are produced in this class.
     */
    public enum TmxPostingPriceError {
        GENERIC,
        NO_PAID_PRICES,
        INVALID_DVT
    }

    /**
     * Once a request is queued, its response or error handler calls exactly one of these two
     * methods.
     */
    interface PaidPriceListener {
        void onPaidPriceLoaded(String paidPrice);

        void onPaidPriceError(TmxPostingPriceError error);
    }

    /**
     * Receives the events forwarded by POSTING_POLICY_PROGRESS; register through
     * addPostingPolicyListener and remove with removePostingPolicyListener.
     */
    interface PostingPolicyListener {
        void onStartLoadingPostingPolicy();
        void onReceivedHostPolicy();
        void onReceivedHostPolicyError(int errorCode, String error);
        void onReceivedArchticsPolicy();
        void onReceivedArchticsPolicyError(int errorCode, String error);
    }
}
