/*
 * Builds and sends ticket resale requests: creating a new posting, or changing the price of an
 * existing one, on one of two backends picked by an isHost flag (host or Archtics). initiateResale
 * and updateResalePostingPrice first store the tickets, cleaned price, payout method and backend
 * in fields. They then build a JSON body from the first cached posting policy, pick a normal or
 * MFA URL from ConfigManager flags, and pass both access tokens to TmxResalePostingsApi. The API
 * answers through a callback. On failure it may refresh a token and reports the error code; on
 * success it sends analytics built from the stored fields, then hands a ModelResponse to the
 * caller's consumer.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.AnalyticsApi;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps per-request state in fields, and the response callbacks and analytics read that state
 * back. A new call overwrites the state of the previous one, so an answer that arrives late is
 * reported with whatever the latest call stored.
 */
public class TmxResaleDialogModel {

    private static final String TAG = TmxResaleDialogModel.class.getSimpleName();

    /**
     * Pricing model sent for a new Archtics posting when the first posting policy lists no pricing
     * methods.
     */
    private static final String PRICING_MODEL_FIXED = "fixed";
    /**
     * Expiration offset used for a new Archtics posting only when the cached Archtics policy list
     * is empty; otherwise the first policy's own cutoff is used.
     */
    private static final int EXPIRATION_CUTOFF = 30;
    /**
     * Upper bound on how many required seat descriptions from the posting policy go into a new
     * Archtics posting.
     */
    private static final int SEAT_DESCRIPTION_MAX_COUNT = 3;

    /**
     * Tickets from the latest initiate or update call; the Archtics edit body takes its event id
     * from the first one, and analytics read event and artist data from it.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> resaleTickets = new ArrayList<>();
    /**
     * Price with locale grouping removed by removeLocaleSymbolsFromPrice; the edit body builders
     * and sendResaleUpdateAnalyticsEvent read it rather than the raw argument.
     */
    private String salePrice = "";
    /**
     * Posting being edited; set only by updateResalePostingPrice and reported in edit analytics.
     */
    private String editPostingId;
    private String chosenPayoutMethod;
    /**
     * Backend of the latest call; the response callbacks read this field, not their own isHost
     * argument, to choose which token to refresh.
     */
    private boolean mIsHost;
    private ConfigManager mConfigManager;
    private TmxResalePostingsApi mResalePostingsApi;
    private TokenManager mTokenManager;
    private PresenceEventAnalytics mPresenceEventAnalytics;
    private AnalyticsApi mProxyAnalyticsApi;

    /**
     * Collaborators are injected so tests can pass their own config, API, token and analytics
     * objects.
     */
    TmxResaleDialogModel(ConfigManager configManager,
                         TmxResalePostingsApi resalePostingsApi,
                         TokenManager tokenManager,
                         PresenceEventAnalytics presenceEventAnalytics,
                         AnalyticsApi tmxProxyAnalyticsApi) {
        mConfigManager = configManager;
        mResalePostingsApi = resalePostingsApi;
        mTokenManager = tokenManager;
        mPresenceEventAnalytics = presenceEventAnalytics;
        mProxyAnalyticsApi = tmxProxyAnalyticsApi;
    }

    /**
     * Builds the host price-update JSON: the amount is sent as given, and the currency comes from
     * the first cached host posting policy's minimum price, falling back to "USD" when there is no
     * policy or no minimum price.
     */
    private String getUpdateHostResalePriceBody(String mSalePrice) {
        Log.d(TAG, "getUpdateHostResalePriceBody() called with: mSalePrice = [" + mSalePrice + "]");

        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies = PostingPolicyCache.getInstance().getPostingPolicyHost();
        TmxResalePriceUpdateHostRequestBody.PayoutPrice payoutPriceRequestBody = new TmxResalePriceUpdateHostRequestBody.PayoutPrice();

        payoutPriceRequestBody.mAmount = mSalePrice;
        if (!postingPolicies.isEmpty()) {
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy postingPolicy = postingPolicies.get(0);
            if (postingPolicy != null && postingPolicy.mPostingPolicy != null
                    && postingPolicy.mPostingPolicy.mMinimumPrice != null) {
                payoutPriceRequestBody.mCurrency = postingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
            } else {
                Log.e(TAG, "getUpdateHostResalePriceBody from policy - posting Policy have no minimum price. USD assumed");
                payoutPriceRequestBody.mCurrency = "USD";
            }
        } else {
            Log.e(TAG, "getUpdateHostResalePriceBody from policy - posting Policies are empty. USD assumed");
            payoutPriceRequestBody.mCurrency = "USD";
        }

        TmxResalePriceUpdateHostRequestBody requestBody = new TmxResalePriceUpdateHostRequestBody();
        requestBody.mPayoutPrice = payoutPriceRequestBody;
        return TmxResalePriceUpdateHostRequestBody.toJson(requestBody);
    }

    /**
     * Builds the Archtics price-update JSON from the first cached Archtics posting policy's
     * currency, the price, payout method, split flag and the posting's existing seat descriptions,
     * each copied into a request seat description.
     */
    private String getUpdateArchticsResalePriceBody(String eventId,
                                                    String salePrice,
                                                    String chosenPayoutMethod,
                                                    boolean allowSplit,
                                                    List<TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription> seatDescriptions) {
        Log.d(TAG, "getUpdateArchticsResalePriceBody() called with: eventId = [" + eventId + "]," +
                " salePrice = [" + salePrice + "]," +
                " chosenPayoutMethod = [" + chosenPayoutMethod + "]," +
                " allowSplit = [" + allowSplit + "]," +
                " seatDescriptions = [" + seatDescriptions + "]");

        // Without an event id no body is built, and the empty string is sent as the request body.
        if (TextUtils.isEmpty(eventId)) {
            return "";
        }
        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> postingPolicies = PostingPolicyCache.getInstance().getPostingPolicyArchtics();

        // Unlike the host update, no default currency is assumed; it stays empty unless the policy
        // supplies a minimum price.
        String currency = "";

        if (!postingPolicies.isEmpty()) {
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy = postingPolicies.get(0);
            if (postingPolicy != null && postingPolicy.mPostingPolicy != null
                    && postingPolicy.mPostingPolicy.mMinimumPrice != null) {
                currency = postingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
            }
        }

        TmxResalePriceUpdateArchticsRequestBody.PayoutPrice payoutPrice = new TmxResalePriceUpdateArchticsRequestBody.PayoutPrice();
        // Locale.US parsing turns "1,234.50" into 1234.5, so the payout amount carries no grouping
        // separators; if parsing fails the amount is left unset while the request still proceeds.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

        try {
            payoutPrice.setAmount(String.valueOf(numberFormat.parse(salePrice)));
        } catch (ParseException e) {
            Log.e(TAG, "Failed to format price.", e);
        }
        payoutPrice.setCurrency(currency);

        // Init Request Obj
        TmxResalePriceUpdateArchticsRequestBody requestBody = new TmxResalePriceUpdateArchticsRequestBody(currency, salePrice, eventId);
        // The constructor gets the raw salePrice string, while the separate payout price object
        // holds the parsed amount.
        TmxResalePriceUpdateArchticsRequestBody.SeatDescription seatDesc;

        // Seat Description
        requestBody.mSeatDescriptions = new ArrayList<>();
        // Each seat description of the existing posting is carried over, so an edit keeps them; an
        // empty list sends an empty array.
        if (!seatDescriptions.isEmpty()) {
            for (TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription seatDescription : seatDescriptions) {
                seatDesc = new TmxResalePriceUpdateArchticsRequestBody.SeatDescription(seatDescription);
                requestBody.mSeatDescriptions.add(seatDesc);
            }
        }

        requestBody.mPayoutPrice = payoutPrice;
        requestBody.mPayoutMethod = chosenPayoutMethod;
        requestBody.mIsAllowSplits = allowSplit;
        return TmxResalePriceUpdateArchticsRequestBody.toJson(requestBody);
    }


    /**
     * Builds the JSON for a new posting. Host bodies list each ticket's seat posting id and, when
     * fan wallet is enabled, full seat details. Archtics bodies nest the tickets in one section
     * and row derived from the first ticket's id, along with policy-driven seat descriptions,
     * pricing model and expiration. Every ticket is assumed to share the first ticket's event and
     * order.
     */
    private String getInitiateResalePostBody(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets,
                                             boolean isHost,
                                             String salePrice,
                                             String chosenPayoutMethod
    ) {
        Log.d(TAG, "getInitiateResalePostBody() called with: resaleTickets = [" + resaleTickets + "]," +
                " isHost = [" + isHost + "], salePrice = [" + salePrice + "]," +
                " chosenPayoutMethod = [" + chosenPayoutMethod + "]");

        // Records the backend here too, so the callback refreshes the right token even if this
        // builder is called on its own.
        mIsHost = isHost;
        if (isHost) {
            TmxInitiateResaleHostPostBody.Price payoutPrice = new TmxInitiateResaleHostPostBody.Price();
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies = PostingPolicyCache.getInstance().getPostingPolicyHost();
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy postingPolicy = null;
            // Currency comes from the first host policy's minimum price; unlike the update path,
            // no "USD" fallback is set, so the currency stays at whatever the body class defaults
            // to.
            if (!postingPolicies.isEmpty()) {
                postingPolicy = postingPolicies.get(0);
                if (postingPolicy != null && postingPolicy.mPostingPolicy != null
                        && postingPolicy.mPostingPolicy.mMinimumPrice != null) {
                    payoutPrice.mCurrency = postingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
                }
            }
            // The host amount is the salePrice argument as passed in, not the cleaned field;
            // initiateResale passes its raw argument here.
            payoutPrice.mAmount = salePrice;
            if (TextUtils.isEmpty(payoutPrice.mAmount)) {
                Log.e(TAG, "Failure to remove the locale specific symbols in sale price.");
            }
            List<String> seatPostingIds = new LinkedList<>();
            List<TmxInitiateResaleHostPostBody.SeatItem> seatItems = new LinkedList<>();
            // Each ticket contributes its seat posting id to one list and a matching seat item to
            // another, so both lists keep the same order.
            for (TmxEventTicketsResponseBody.EventTicket ticket : resaleTickets) {
                seatPostingIds.add(ticket.mSeatPostingId);

                TmxInitiateResaleHostPostBody.SeatItem currentSeatItem = new TmxInitiateResaleHostPostBody.SeatItem();
                currentSeatItem.mSeatPostingId = ticket.mSeatPostingId;
                currentSeatItem.mSeat = ticket.mSeatLabel;
                currentSeatItem.mRow = ticket.mRowLabel;
                currentSeatItem.mSection = ticket.mSectionLabel;
                currentSeatItem.mBarcode = ticket.getBarcode();
                currentSeatItem.mIsGA = ticket.isGeneralAdmission();

                TmxInitiateResaleHostPostBody.Price faceValuePrice = new TmxInitiateResaleHostPostBody.Price();
                faceValuePrice.mAmount = ticket.getOriginalFaceValue().amount;
                faceValuePrice.mCurrency = ticket.getOriginalFaceValue().currency;

                // The same Price object serves as both original face value and last sold value, so
                // both serialize the same amount and currency.
                currentSeatItem.mOriginalFaceValue = faceValuePrice;
                currentSeatItem.mLastSoldValue = faceValuePrice;

                seatItems.add(currentSeatItem);
            }

            List<String> orderIds = new LinkedList<>();
            // Only the first ticket's order id is sent, so every ticket is assumed to come from
            // one order.
            orderIds.add(resaleTickets.get(0).mOrderId);

            TmxInitiateResaleHostPostBody hostPostBody = new TmxInitiateResaleHostPostBody();
            hostPostBody.mEventId = resaleTickets.get(0).mEventId;
            hostPostBody.mPayoutPrice = payoutPrice;
            hostPostBody.mSeatPostingIds = seatPostingIds;
            // Seat items go into the body only when fan wallet is enabled; otherwise only the seat
            // posting ids identify the seats.
            if(mConfigManager.isFanWalletEnabled()) {
                hostPostBody.mSeatItems = seatItems;
            }
            // When the first host policy has a refund account, its id is sent as the clawback
            // instrument.
            if (postingPolicy != null && postingPolicy.mRefundAccount != null) {
                hostPostBody.mClawbackInstrumentId = postingPolicy.mRefundAccount.mId;
            }
            hostPostBody.mOrderIds = orderIds;

            return TmxInitiateResaleHostPostBody.toJson(hostPostBody);
        } else {
            List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> postingPolicies = PostingPolicyCache.getInstance().getPostingPolicyArchtics();

            TmxInitiateResaleArchticsPostBody.PayoutPrice payoutPrice = new TmxInitiateResaleArchticsPostBody.PayoutPrice();
            // Starts with the raw price, so a failed parse below still leaves an amount; a good
            // parse replaces it, e.g. "1,234.50" becomes "1234.5" and "20.00" becomes "20".
            payoutPrice.mAmount = salePrice;

            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            try {
                payoutPrice.mAmount = String.valueOf(numberFormat.parse(salePrice));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing payout price amount : " + e.getMessage(), e);
            }

            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy = null;
            if (!postingPolicies.isEmpty()) {
                postingPolicy = postingPolicies.get(0);
                if (postingPolicy != null && postingPolicy.mPostingPolicy != null
                        && postingPolicy.mPostingPolicy.mMinimumPrice != null) {
                    payoutPrice.mCurrency = postingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
                }
            }

            // Section and row names come only from the first ticket's id split on literal dots:
            // for "a.b.c" the section is "b" and the row is "c". Index 0 is not used.
            String[] seatLocation = null;
            TmxEventTicketsResponseBody.EventTicket firstTicket = resaleTickets.get(0);
            TmxInitiateResaleArchticsPostBody.Event event = new TmxInitiateResaleArchticsPostBody.Event();
            event.mEventId = firstTicket.mEventId;
            List<String> ticketIds = new LinkedList<>();

            List<TmxInitiateResaleArchticsPostBody.Ticket> tickets = new LinkedList<>();

            if (firstTicket.mTicketId != null) {
                seatLocation = firstTicket.mTicketId.split(Pattern.quote("."));
            }

            TmxInitiateResaleArchticsPostBody.Ticket currentTicket;
            String currentTicketId;

            // Every ticket id goes both into the row's ticket list and into the flat ticketIds
            // list.
            for (TmxEventTicketsResponseBody.EventTicket ticket : resaleTickets) {
                currentTicketId = ticket.mTicketId;
                currentTicket = new TmxInitiateResaleArchticsPostBody.Ticket();
                currentTicket.mTicketId = currentTicketId;
                tickets.add(currentTicket);
                ticketIds.add(ticket.mTicketId);
            }

            TmxInitiateResaleArchticsPostBody.Row currentRow = new TmxInitiateResaleArchticsPostBody.Row();

            if (seatLocation != null) {
                currentRow.mRowName = seatLocation[2];
            }

            currentRow.mTickets = tickets;

            TmxInitiateResaleArchticsPostBody.Section currentSection = new TmxInitiateResaleArchticsPostBody.Section();

            if (seatLocation != null) {
                currentSection.mSectionName = seatLocation[1];
            }

            // The row is appended only when the section already has a rows list; the same holds
            // below for the body's sections list.
            if (currentSection.mRows != null) {
                currentSection.mRows.add(currentRow);
            }

            //Seat Descriptions
            int count = 0;
            List<TmxInitiateResaleArchticsPostBody.SeatDescription> seatDescriptions = new LinkedList<>();

            // Only required descriptions are copied, in policy order, stopping once three are
            // collected. Optional ones are skipped, and if fewer than three are required the whole
            // policy list is scanned.
            if (postingPolicy != null && postingPolicy.mSeatDescriptions != null) {
                for (TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.SeatDescription seat : postingPolicy.mSeatDescriptions) {
                    TmxInitiateResaleArchticsPostBody.SeatDescription seatDescription = new TmxInitiateResaleArchticsPostBody.SeatDescription();
                    seatDescription.mIsRequired = seat.mIsRequired;

                    if (seat.mIsRequired) {
                        seatDescription.mDescription = seat.mDescription;
                        seatDescriptions.add(seatDescription);
                        count += 1;
                    }

                    if (count == SEAT_DESCRIPTION_MAX_COUNT) break;
                }
            }

            String pricingModel = PRICING_MODEL_FIXED;
            int expirationOffset = EXPIRATION_CUTOFF;

            // With at least one policy, the first pricing method replaces "fixed" when any are
            // listed. The expiration offset is taken from the first policy even when its pricing
            // methods are missing.
            if (!postingPolicies.isEmpty()) {
                if (postingPolicy != null && postingPolicy.mPostingPolicy != null &&
                        postingPolicy.mPostingPolicy.mPricingMethods != null &&
                        !postingPolicy.mPostingPolicy.mPricingMethods.isEmpty()) {
                    pricingModel = postingPolicy.mPostingPolicy.mPricingMethods.get(0);
                }
                expirationOffset = postingPolicies.get(0).mExpirationCutoff;
            }

            TmxInitiateResaleArchticsPostBody archticsPostBody = new TmxInitiateResaleArchticsPostBody();
            archticsPostBody.mExpirationOffset = expirationOffset;
            // A new Archtics posting always allows splits; only the edit path takes the split flag
            // from the caller.
            archticsPostBody.mIsAllowSplits = true;
            archticsPostBody.mPricingModel = pricingModel;
            archticsPostBody.mPayoutMethod = chosenPayoutMethod;
            if (archticsPostBody.mSections != null) {
                archticsPostBody.mSections.add(currentSection);
            }
            archticsPostBody.mSeatDescriptions = seatDescriptions;
            archticsPostBody.mTicketIds = ticketIds;
            archticsPostBody.mEvent = event;
            archticsPostBody.mPayoutPrice = payoutPrice;

            return TmxInitiateResaleArchticsPostBody.toJson(archticsPostBody);
        }
    }

    /**
     * Edits an existing posting's price. The tickets, posting id, payout method and backend are
     * stored first, then the cleaned price; the request body is built from those fields. An empty
     * or null ticket list returns without calling the consumer, after the fields have already been
     * overwritten.
     */
    void updateResalePostingPrice(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets,
                                  final boolean isHost,
                                  String postingId,
                                  String salePrice,
                                  String chosenPayoutMethod,
                                  boolean allowSplit,
                                  List<TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription> seatDescriptions,
                                  Consumer<ModelResponse> consumer) {

        Log.d(TAG, "updateResalePostingPrice() called with:" +
                " resaleTickets = [" + resaleTickets + "]," +
                " isHost = [" + isHost + "], postingId = [" + postingId + "]," +
                " salePrice = [" + salePrice + "]," +
                " chosenPayoutMethod = [" + chosenPayoutMethod + "]," +
                " allowSplit = [" + allowSplit + "]," +
                " seatDescriptions = [" + seatDescriptions + "]");

        // Callback for the API result: a null response body means failure, and the caller gets
        // null tickets, an empty price and the error code.
        Consumer<TmxResalePostingsApiImpl.Response> modelConsumer = response -> {
            if (response.getResponse() == null) {
                // Only a 400 whose error text contains "Unauthorized" triggers a token refresh;
                // the request is not retried, and the caller still gets the failure.
                if (needRefreshToken(response.getErrorCode(), response.getError())) {
                    mTokenManager.refreshAccessToken(mIsHost ? TMLoginApi.BackendName.HOST : TMLoginApi.BackendName.ARCHTICS);
                }

                consumer.accept(new ModelResponse(null, "", response.getErrorCode()));
                return;
            }

            TmxInitiateResaleResponseBody responseBody = TmxInitiateResaleResponseBody.fromJson(response.getResponse());
            sendResaleUpdateAnalyticsEvent(responseBody);
            // On success the caller gets the tickets and the salePrice argument as passed in, not
            // the cleaned field, with -1 as the error code.
            consumer.accept(new ModelResponse(resaleTickets, salePrice, -1));
        };

        this.resaleTickets = resaleTickets;
        this.editPostingId = postingId;
        this.chosenPayoutMethod = chosenPayoutMethod;
        this.mIsHost = isHost;

        if (resaleTickets == null || resaleTickets.isEmpty())
            return;

        String url = getEditResaleUrl(isHost, postingId);
        // The cleaned price must be stored before the body is built, because
        // getEditResaleRequestBody reads the field rather than the argument.
        this.salePrice = removeLocaleSymbolsFromPrice(salePrice);
        String requestBody = getEditResaleRequestBody(isHost, allowSplit, seatDescriptions);
        String hostToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
        // Both tokens are fetched whatever the backend; RequestParameters also gets isHost and the
        // MFA flag.
        String archticsToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        TmxResalePostingsApiImpl.RequestParameters requestParameters = new TmxResalePostingsApiImpl.RequestParameters(hostToken, archticsToken, url, requestBody, isHost, isMfaEnabled(isHost), modelConsumer);
        mResalePostingsApi.updateResale(requestParameters);
    }

    /**
     * Chooses the host or Archtics edit body. Both read the stored salePrice, and the Archtics one
     * also reads the event id of the first stored ticket and the stored payout method.
     */
    private String getEditResaleRequestBody(boolean isHost, boolean allowSplit, List<TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription> seatDescriptions) {
        return isHost ? getUpdateHostResalePriceBody(salePrice)
                : getUpdateArchticsResalePriceBody(resaleTickets.get(0).mEventId, salePrice, chosenPayoutMethod, allowSplit, seatDescriptions);
    }

    @VisibleForTesting
    String getEditResaleUrl(boolean isHost, String postingId) {
        return isMfaEnabled(isHost) ? ResaleUrlUtils.getUpdatePostingUrlForMFA(postingId) : ResaleUrlUtils.getUpdatePostingUrl(postingId);
    }

    /**
     * Creates a new posting. It stores the tickets, cleaned price, payout method and backend,
     * builds the URL and body, then sends them with both tokens. The result arrives in the
     * callback below, which mirrors the edit callback but sends the initiate analytics. Unlike the
     * edit path, an empty ticket list is not checked here, and the body builders read its first
     * element.
     */
    void initiateResale(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets,
                        final boolean isHost,
                        String salePrice,
                        String chosenPayoutMethod,
                        Consumer<ModelResponse> consumer) {
        Log.d(TAG, "initiateResale() called with: resaleTickets = [" + resaleTickets + "]," +
                " isHost = [" + isHost + "], salePrice = [" + salePrice + "]," +
                " chosenPayoutMethod = [" + chosenPayoutMethod + "]");

        Consumer<TmxResalePostingsApiImpl.Response> modelConsumer = response -> {
            if (response.getResponse() == null) {
                if (needRefreshToken(response.getErrorCode(), response.getError())) {
                    mTokenManager.refreshAccessToken(mIsHost ? TMLoginApi.BackendName.HOST : TMLoginApi.BackendName.ARCHTICS);
                }

                consumer.accept(new ModelResponse(null, "", response.getErrorCode()));
                return;
            }

            TmxInitiateResaleResponseBody responseBody = TmxInitiateResaleResponseBody.fromJson(response.getResponse());
            sendResaleInitiateAnalyticsEvent(responseBody);
            consumer.accept(new ModelResponse(resaleTickets, salePrice, -1));
        };

        this.resaleTickets = resaleTickets;
        this.salePrice = removeLocaleSymbolsFromPrice(salePrice);
        this.chosenPayoutMethod = chosenPayoutMethod;
        this.mIsHost = isHost;

        String url = getInitiateResaleUrl(isMfaEnabled(isHost));
        // The body builder gets the raw salePrice argument; the cleaned value is only kept in the
        // field for analytics.
        String requestBody = getInitiateResalePostBody(resaleTickets, isHost, salePrice, chosenPayoutMethod);
        String hostToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
        String archticsToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        TmxResalePostingsApiImpl.RequestParameters requestParameters = new TmxResalePostingsApiImpl.RequestParameters(hostToken, archticsToken, url, requestBody, isHost, isMfaEnabled(isHost), modelConsumer);
        mResalePostingsApi.initiateResale(requestParameters);
    }

    @VisibleForTesting
    boolean isMfaEnabled(boolean isHost) {
        return (mConfigManager.mMfaHostEnabled && isHost) || (mConfigManager.mMfaArchticsEnabled && !isHost);
    }

    @VisibleForTesting
    @NotNull
    String getInitiateResaleUrl(boolean mfaEnabled) {
        if (mfaEnabled) {
            return ResaleUrlUtils.getInitiateListingMfaUrl();
        } else {
            return ResaleUrlUtils.getInitiatePostingUrl();
        }
    }

    @VisibleForTesting
    String removeLocaleSymbolsFromPrice(String price) {
        if (price == null) {
            return "";
        }
        String outputPrice = "";

        // In Locale.US (prices arrive plain), "1,234.50" yields "1234.5" and "20.00" yields "20", since
        // parse returns a Long for whole values. Parsing stops at the first character it cannot
        // read, and input that cannot start a number, such as "$20", fails and returns "".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        try {
            outputPrice = String.valueOf(numberFormat.parse(price));
        } catch (ParseException e) {
            Log.e(TAG, String.format("Failure to remove locale specific symbols in sale price: %s.", price));
        }

        return outputPrice;
    }

    @VisibleForTesting
    boolean needRefreshToken(int statusCode, String error) {
        return statusCode == HttpURLConnection.HTTP_BAD_REQUEST && !TextUtils.isEmpty(error) && error.contains("Unauthorized");
    }

    @VisibleForTesting
    void sendResaleInitiateAnalyticsEvent(TmxInitiateResaleResponseBody responseBody) {
        Log.d(TAG, "sendResaleInitiateAnalyticsEvent() called with: responseBody = [" + responseBody + "]");

        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.RESALEINITIATED");

        Bundle bundle = createBundleWithCommonFields(responseBody, resaleTickets);
        if (resaleTickets != null && !resaleTickets.isEmpty()) {
            bundle.putSerializable("initiate_resale_ticket_serializable", resaleTickets.get(0));
        }
        bundle.putString("initiate_resale_price", salePrice);

        intent.putExtras(bundle);
        mPresenceEventAnalytics.sendAnalyticEvent(intent);

        // A response with neither posting sends only the broadcast intent; getPostingResult is
        // read only after this check. The refund method is added only for host postings.
        if (responseBody.mHostPosting != null || responseBody.mArchticsPosting != null) {
            TmxInitiateResaleResponseBody.PostingResult postingResult = responseBody.getPostingResult();
            AnalyticsConstants.PostingDetails postingDetails = new AnalyticsConstants.PostingDetails(postingResult.getTicketCount(), postingResult.getPostingId(), postingResult.getPrice());
            postingDetails.paymentMethod = postingResult.getPayoutMethod();
            if (responseBody.mHostPosting != null) {
                postingDetails.refundMethod = postingResult.getRefundMethod();
            }
            mProxyAnalyticsApi.trackPostingInitiated(postingDetails);
        }
    }

    @VisibleForTesting
    void sendResaleUpdateAnalyticsEvent(TmxInitiateResaleResponseBody responseBody) {
        Log.d(TAG, "sendResaleUpdateAnalyticsEvent() called with: responseBody = [" + responseBody + "]");

        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.RESALEEDITED");

        Bundle bundle = createBundleWithCommonFields(responseBody, resaleTickets);
        bundle.putString("update_resale_posting_id", editPostingId);
        String updatedPrice = salePrice;
        bundle.putFloat("update_resale_price", Float.parseFloat(updatedPrice));

        intent.putExtras(bundle);
        mPresenceEventAnalytics.sendAnalyticEvent(intent);

        if (responseBody.mHostPosting != null || responseBody.mArchticsPosting != null || responseBody.mArchticsUpdated) {
            AnalyticsConstants.PostingDetails postingDetails;
            // An Archtics update may answer with only an updated flag and no posting. The details
            // are then rebuilt locally: the posting id and price come from the stored fields, and
            // the ticket count is the first ticket's listed count, or 1 when there are no tickets.
            if (responseBody.mArchticsUpdated && responseBody.mArchticsPosting == null) {
                int ticketCount = 1;

                if (resaleTickets != null && !resaleTickets.isEmpty()) {
                    ticketCount = resaleTickets.get(0).mResaleListedCount;
                }
                postingDetails = new AnalyticsConstants.PostingDetails(ticketCount, editPostingId, updatedPrice);
                // The payout method is mapped from the stored chosenPayoutMethod string, since the
                // response carries none.
                postingDetails.paymentMethod = TmxInitiateResaleResponseBody.ArchticsPosting.getPayoutMethod(chosenPayoutMethod);
            } else {
                TmxInitiateResaleResponseBody.PostingResult postingResult = responseBody.getPostingResult();
                postingDetails = new AnalyticsConstants.PostingDetails(postingResult.getTicketCount(), postingResult.getPostingId(), postingResult.getPrice());
                postingDetails.paymentMethod = postingResult.getPayoutMethod();
                if (responseBody.mHostPosting != null) {
                    postingDetails.refundMethod = postingResult.getRefundMethod();
                }
            }
            mProxyAnalyticsApi.trackPostingEdit(postingDetails);
        }
    }

    @VisibleForTesting
    Bundle createBundleWithCommonFields(TmxInitiateResaleResponseBody hostResponseBody,
                                        List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        Log.d(TAG, "createBundleWithCommonFields() called with: hostResponseBody = [" + hostResponseBody + "]," +
                " eventTickets = [" + eventTickets + "]");
        Bundle bundle = new Bundle();
        if (eventTickets != null && !eventTickets.isEmpty()) {
            bundle.putString("event_id", eventTickets.get(0).mEventId);
            bundle.putString("event_name", eventTickets.get(0).mEventName);
            bundle.putString("event_date", eventTickets.get(0).mEventDescription);
            bundle.putString("artist_id", eventTickets.get(0).mArtistId);
            bundle.putString("artist_name", eventTickets.get(0).mArtistName);
            bundle.putString("resale_original_face_value", String.valueOf(eventTickets.get(0).getTicketPrice()));
            bundle.putInt("initiate_resale_ticket_count", eventTickets.size());
        }
        float sellerPayout = 0f;
        float sellerFees = 0f;
        float buyerCost = 0f;
        float buyerFees = 0f;
        // Each amount is parsed only when both its object and amount are present; a missing one
        // stays 0.
        if (hostResponseBody != null && hostResponseBody.mHostPosting != null) {
            if (hostResponseBody.mHostPosting.mSellerPayout != null
                    && hostResponseBody.mHostPosting.mSellerPayout.mAmount != null) {
                sellerPayout = Float.parseFloat(hostResponseBody.mHostPosting.mSellerPayout.mAmount);
            }
            if (hostResponseBody.mHostPosting.mSellerFee != null
                    && hostResponseBody.mHostPosting.mSellerFee.mAmount != null) {
                sellerFees = Float.parseFloat(hostResponseBody.mHostPosting.mSellerFee.mAmount);
            }
            if (hostResponseBody.mHostPosting.mBuyerCost != null
                    && hostResponseBody.mHostPosting.mBuyerCost.mAmount != null) {
                buyerCost = Float.parseFloat(hostResponseBody.mHostPosting.mBuyerCost.mAmount);
            }
            // Buyer fees are whatever the buyer pays beyond the seller's payout and fee: a buyer
            // cost of 120 with a payout of 100 and a seller fee of 5 gives 15.
            buyerFees = buyerCost - sellerPayout - sellerFees;
        }
        bundle.putFloat("resale_buyer_fees", buyerFees);
        bundle.putFloat("resale_seller_payout", sellerPayout);
        bundle.putFloat("resale_seller_fees", sellerFees);

        return bundle;
    }

    /**
     * Null and zero-length text both count as empty.
     */
    boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Result handed to the dialog's consumer. Success carries the tickets and price with error
     * code -1; failure carries null tickets, an empty price and the HTTP error code.
     */
    static class ModelResponse {
        private final List<TmxEventTicketsResponseBody.EventTicket> resaleTickets;
        private final String salePrice;
        private final int errorCode;

        public ModelResponse(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets, String salePrice, int errorCode) {
            this.resaleTickets = resaleTickets;
            this.salePrice = salePrice;
            this.errorCode = errorCode;
        }

        List<TmxEventTicketsResponseBody.EventTicket> getResaleTickets() {
            return resaleTickets;
        }

        String getSalePrice() {
            return salePrice;
        }

        int getErrorCode() {
            return errorCode;
        }
    }
}
