/*
 * Keeps the state of the resale price step and asks the server for the paid price that goes with a
 * listing price. The ticket list, the host flag, the entered price and the edit flag are only
 * filled from a saved Bundle; the currency symbol comes from a string resource. getPaidPrice turns
 * mCurValue into mListingValue, builds a host or Archtics body from the PostingPolicyCache
 * singleton, and then calls makeEditPostingRequest. That method builds the URL with
 * getPaidPriceUrl, which reads mListingValue, so the value must be set first. A Volley-style
 * callback then reports exactly one result or error to the PaidPriceListener.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the constructor gets no Bundle, mEventTickets stays null and getPaidPrice returns without
 * calling its listener.
 */
class TmxResalePriceModel {

    private static final String TAG = TmxResalePriceModel.class.getSimpleName();

    /**
     * This class raises GENERIC for any network error and NO_PAID_PRICES when the returned amount
     * is missing, empty or a zero spelling.
     */
    public enum TmxPostingPriceError {
        GENERIC,
        NO_PAID_PRICES,
        INVALID_DVT
    }

    /**
     * The Bundle key for the entered price; the constructor reads it into both mCurValue and
     * resaleEditPreviousPrice.
     */
    static final String PRICE_KEY = "price_key";

    private TmxNetworkRequestQueue mRequestQueue;
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    private boolean mIsHostEvent;
    private String currencySymbol;
    private Context mContext;
    private String fileName;
    private String resaleEditPreviousPrice;
    private boolean mIsResaleEdit = false;
    private String mCurValue;
    /**
     * The entered price after locale parsing. Only getPaidPrice sets it and getPaidPriceUrl reads
     * it, so it is null until the first getPaidPrice call.
     */
    private String mListingValue;
    VerifiedTokenStorageApi mVerifiedTokenStorageApi;

    /**
     * For each request made by makeEditPostingRequest, the success callback calls one of these two
     * methods and the error callback calls onPaidPriceError.
     */
    interface PaidPriceListener {
        void onPaidPriceLoaded(String paidPrice);

        void onPaidPriceError(TmxPostingPriceError errorType);
    }

    /**
     * The request queue is the shared singleton for this Context. The saved ticket list is loaded
     * from the file whose name is stored under "resale_tickets".
     */
    TmxResalePriceModel(Context context, Bundle savedInstanceState, VerifiedTokenStorageApi verifiedTokenStorageApi) {
        currencySymbol = context.getString(R.string.presence_sdk_currency_symbol);
        mContext = context;
        mVerifiedTokenStorageApi = verifiedTokenStorageApi;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("resale_tickets");
            mEventTickets = PresenceSdkFileUtils.retrieveTicketList(mContext, fileName);
            mIsHostEvent = checkHostEvent(mEventTickets);
            mCurValue = savedInstanceState.getString(PRICE_KEY);
            mIsResaleEdit = savedInstanceState.getBoolean("is_resale_edit");
            // Reads the same PRICE_KEY as mCurValue, so after a restore both start equal. Only
            // mCurValue changes later, through setCurValue.
            resaleEditPreviousPrice = savedInstanceState.getString(PRICE_KEY);
        }
    }

    public String getFileName() {
        return fileName;
    }

    String getResaleEditPreviousPrice() { return resaleEditPreviousPrice;}

    public List<TmxEventTicketsResponseBody.EventTicket> getEventTickets() {
        return mEventTickets;
    }

    boolean getIsHostEvent() {
        return mIsHostEvent;
    }

    String getCurrencySymbol() {
        return currencySymbol;
    }

    boolean getIsResaleEdit() { return mIsResaleEdit; }

    void setCurValue(String value) {
        mCurValue = value;
    }

    String getCurValue() {
        return mCurValue;
    }

    /**
     * Returns true as soon as any ticket is a host ticket, so a mixed list counts as a host event.
     * An empty list gives false.
     */
    private boolean checkHostEvent(final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        for (final TmxEventTicketsResponseBody.EventTicket ticket : eventTickets) {
            if (ticket.mIsHostTicket) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the price lookup URL from mListingValue and the first currency found in the cached host
     * policies. Within one policy the maximum price's currency wins over the minimum's. The loop
     * stops at the first policy that yields a non-empty currency, and "USD" is used if none does.
     * Example: mListingValue "25.5" with no cached policies gives
     * ".../postings/price?listingPrice=25.5&currency=USD".
     */
    String getPaidPriceUrl() {
        // Stays empty when a policy has neither price, so the loop moves on to the next policy.
        String currency = "";

        final List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies =
                PostingPolicyCache.getInstance().getPostingPolicyHost();

        if (postingPolicies != null) {
            for (final TmxResalePostingPolicyHostResponseBody.HostPostingPolicy policy : postingPolicies) {
                if (policy != null && policy.mPostingPolicy != null) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        currency = policy.mPostingPolicy.mMinimumPrice.mCurrency;
                    }
                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        currency = policy.mPostingPolicy.mMaximumPrice.mCurrency;
                    }
                    if (!TextUtils.isEmpty(currency)) {
                        break;
                    }
                }
            }
        }

        if (TextUtils.isEmpty(currency)) {
            currency = "USD";
        }

        final String baseUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/price";

        return String.format("%s?%s=%s&%s=%s",
                baseUrl,
                "listingPrice", mListingValue,
                "currency", currency);
    }

    /**
     * Copies the price fields of the cached host policies into one JSON object, which is "{}" when
     * nothing is cached. put replaces an existing key, so when two policies both have a minimum
     * price the later one's value is kept. A failed put is logged and skipped, and the other
     * fields are still added.
     */
    String makeHostPaidPriceBody() {
        final JSONObject paidPriceBody = new JSONObject();
        final String noMemberError = "Error making HostListPriceBody to JSON ";
        final List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies =
                PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicies != null) {
            for (final TmxResalePostingPolicyHostResponseBody.HostPostingPolicy policy : postingPolicies) {
                if (policy != null && policy.mPostingPolicy != null) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        try {
                            paidPriceBody.put("minimum_price", policy.mPostingPolicy.mMinimumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        try {
                            paidPriceBody.put("maximum_price", policy.mPostingPolicy.mMaximumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMinimumListingPrice != null) {
                        try {
                            paidPriceBody.put("minimum_listing_price", policy.mPostingPolicy.mMinimumListingPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumListingPrice != null) {
                        try {
                            paidPriceBody.put("maximum_listing_price", policy.mPostingPolicy.mMaximumListingPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mSellerFee != null) {
                        try {
                            paidPriceBody.put("sellerFee", policy.mPostingPolicy.mSellerFee.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                }
            }
        }

        return paidPriceBody.toString();
    }

    /**
     * Same merge as the host body, but for the cached Archtics policies, and it adds pricing
     * methods and a price formula instead of listing limits and a seller fee. Later policies
     * replace the keys of earlier ones, and an empty cache gives "{}".
     */
    String makeArchticsPaidPriceBody() {
        final JSONObject paidPriceBody = new JSONObject();
        final String noMemberError = "Error making ArchticsListPriceBody to JSON ";

        final List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> postingPolicies =
                PostingPolicyCache.getInstance().getPostingPolicyArchtics();

        if (postingPolicies != null) {
            for (final TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy policy : postingPolicies) {
                if (policy != null && policy.mPostingPolicy != null) {
                    if (policy.mPostingPolicy.mMinimumPrice != null) {
                        try {
                            paidPriceBody.put("minimum_price", policy.mPostingPolicy.mMinimumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mMaximumPrice != null) {
                        try {
                            paidPriceBody.put("maximum_price", policy.mPostingPolicy.mMaximumPrice.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                    if (policy.mPostingPolicy.mPricingMethods != null) {
                        try {
                            // A new array is made for each policy, so a later policy's methods
                            // replace the earlier list rather than being added to it.
                            JSONArray jsonArray = new JSONArray();
                            for (String number : policy.mPostingPolicy.mPricingMethods) {
                                jsonArray.put(number);
                            }
                            paidPriceBody.put("pricing_methods", jsonArray);
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }

                    if (policy.mPostingPolicy.mPricingFormula != null) {
                        try {
                            paidPriceBody.put("price_formula", policy.mPostingPolicy.mPricingFormula.toJSON());
                        } catch (JSONException e) {
                            Log.e(TAG, noMemberError + e.getMessage());
                        }
                    }
                }
            }
        }

        return paidPriceBody.toString();
    }

    /**
     * Does nothing, and calls no listener method, when the ticket list is null or empty.
     */
    void getPaidPrice(final PaidPriceListener paidPriceListener) {
        if (mEventTickets != null && !mEventTickets.isEmpty()) {
            // Normalizes the entered value with the default locale before it goes into the URL. On
            // a parse failure the value is sent as it was. Example in a US locale: "1,234.50"
            // parses to 1234.5 and becomes "1234.5", while "25" stays "25". mCurValue itself
            // stays as entered, so a second request parses the same text again.
            final NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            mListingValue = mCurValue;
            try {
                mListingValue = String.valueOf(nf.parse(mCurValue));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing paid price " + e.getMessage(), e);
            }
            final String bodyRequest;
            // The body type depends on the first ticket only, while the token header in
            // makeEditPostingRequest depends on mIsHostEvent, which is true if any ticket is a
            // host ticket.
            if (mEventTickets.get(0).mIsHostTicket) {
                bodyRequest = makeHostPaidPriceBody();
            } else {
                bodyRequest = makeArchticsPaidPriceBody();
            }
            // Must run after mListingValue is set above, because getPaidPriceUrl reads it while
            // building the URL.
            makeEditPostingRequest(paidPriceListener, bodyRequest);

        }
    }

    /**
     * Both tokens are read once here. The getHeaders override captures them, so a token refreshed
     * after this point is not sent.
     */
    private void makeEditPostingRequest(final PaidPriceListener paidPriceListener, String bodyRequest) {
        final String hostToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        final String archticsToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        final String url = getPaidPriceUrl();
        TmxNetworkRequest getPaidPriceRequest =
                new TmxNetworkRequest(
                        mContext,
                        Request.Method.POST, url,
                        bodyRequest,
                        response -> {
                            // The raw response is cast to String before parsing. A null parse
                            // result is reported as NO_PAID_PRICES, just like an empty or zero
                            // amount.
                            ResalePostingPrice paidPrice = ResalePostingPrice.fromJSON((String) response);
                            // The zero checks compare exact strings. For example, "0.00" gives
                            // NO_PAID_PRICES, while "12.50" is passed on unchanged as the server's
                            // text.
                            if (paidPrice != null &&
                                    !TextUtils.isEmpty(paidPrice.mAmount) &&
                                    !"0".equals(paidPrice.mAmount) &&
                                    !"0.0".equals(paidPrice.mAmount) &&
                                    !"0.00".equals(paidPrice.mAmount)) {
                                paidPriceListener.onPaidPriceLoaded(paidPrice.mAmount);
                            } else {
                                paidPriceListener.onPaidPriceError(TmxPostingPriceError.NO_PAID_PRICES);
                            }
                        },
                        error -> {
                            Log.d(TAG, "Failed to get listed price info.");
                            paidPriceListener.onPaidPriceError(TmxPostingPriceError.GENERIC);
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The parent's headers may be null, so a new map is started in that case.
                        Map<String, String> params = super.getHeaders();
                        if (null == params) {
                            params = new HashMap<>();
                        }
                        // Only one token header is sent, chosen by mIsHostEvent. An empty token
                        // leaves the header out entirely.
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
        // Unlike the header, these flags depend only on whether each token exists, not on
        // mIsHostEvent.
        getPaidPriceRequest.enableHostRequest(!TextUtils.isEmpty(hostToken));
        getPaidPriceRequest.enableArchticsRequest(!TextUtils.isEmpty(archticsToken));
        getPaidPriceRequest.setTag(RequestTag.GET_PAID_PRICE);

        mRequestQueue.addNewRequest(getPaidPriceRequest);
    }
}
