/*
 * Builds and sends resale posting requests for event tickets to one of two backends, host or
 * ARCHTICS, then reports the result to registered listeners and to analytics. initiateResale and
 * updateResalePostingPrice store the tickets, price and payout method in fields. They build a JSON
 * body from the first posting policy of the matching backend and queue a POST or PUT whose headers
 * carry that backend's access token. This instance is the listener for both kinds of request.
 * onResponse reads isEdit to choose the initiate or edit analytics path, and onError reads mIsHost
 * to choose which token to refresh. Each call overwrites these fields, so a callback is read
 * against the state of the most recent call.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.android.gms.common.util.CollectionUtils;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants.PostingDetails;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyHostResponseBody.HostPostingPolicy;
import com.dranotix.presencesdk.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Each queued request wraps this object in a TmxNetworkResponseListener and a
 * TmxNetworkResponseErrorListener, so results of both the initiate POST and the update PUT arrive
 * at onResponse and onError.
 */
public class TmxResaleDialogModel implements TmxNetworkRequestListener {

  private static final String TAG = TmxResaleDialogModel.class.getSimpleName();

  /**
   * A copy-on-write list lets listeners be added or removed while onResponse or onError is
   * iterating; each loop walks a snapshot taken when it starts.
   */
  private CopyOnWriteArrayList<TmxInitiateResaleListener> mListenerList =
      new CopyOnWriteArrayList<>();
  private TmxNetworkRequestQueue mRequestQueue;
  private Context mContext;

  /**
   * resaleTickets, salePrice and chosenPayoutMethod hold the values of the last initiate or update
   * call. The callbacks pass them to listeners and analytics after the network reply arrives.
   */
  private List<EventTicket> resaleTickets = new ArrayList<>();
  private String salePrice = "";
  private String chosenPayoutMethod;
  /**
   * isEdit is set to true by updateResalePostingPrice and to false by initiateResale; onResponse
   * uses it to pick the analytics event. Only the update path assigns editPostingId.
   */
  private boolean isEdit = false;
  private String editPostingId;

  private boolean mIsHost;
  /**
   * These are the defaults used in the initiate body when the ARCHTICS posting policy gives no
   * pricing method or no expiration cutoff.
   */
  private static final String PRICING_MODEL_FIXED = "fixed";
  private static final int EXPIRATION_CUTOFF = 30;
  private static final int SEAT_DESCRIPTION_MAX_COUNT = 3;

  /**
   * The request queue comes from a per-context getInstance call. The context is kept for token
   * lookup inside getHeaders and for sending analytics.
   */
  TmxResaleDialogModel(Context context) {
    mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
    mContext = context;
  }

  void addResaleListener(TmxInitiateResaleListener resaleListener) {
    mListenerList.add(resaleListener);
  }

  void removeResaleListener(TmxInitiateResaleListener resaleListener) {
    mListenerList.remove(resaleListener);
  }

  /**
   * The posting id is appended as one more path segment after "/", so an id "abc" yields the
   * postings base followed by "/abc".
   */
  private String constructCompleteUpdatePostingUrl(String mPostingId) {
    final String hostUrl = String.format("%s/%s", "https://uapi.dranotix.com/tmx/v1/postings", mPostingId);
    return hostUrl;
  }

  private String constructCompleteInitiatePostingUrl() {
    final String hostURl = "https://uapi.dranotix.com/tmx/v1/postings.json";
    return hostURl;
  }

  /**
   * Builds the host update body, which holds only a payout amount and a currency. The amount is
   * sent exactly as given, with no locale parsing. The currency comes from the minimum price of
   * the first host policy, and "USD" is used when the list is empty or that policy has no minimum
   * price.
   */
  private String getUpdateHostResalePriceBody(String mSalePrice) {
    List<HostPostingPolicy> tmxPostingPolicies =
        TmxResalePriceModel.getHostPostingPolicy();

    TmxResalePriceUpdateHostRequestBody.PayoutPrice payoutPriceRequestBody = new TmxResalePriceUpdateHostRequestBody.PayoutPrice();
    payoutPriceRequestBody.mAmount = mSalePrice;
    if (!CollectionUtils.isEmpty(tmxPostingPolicies)) {
      HostPostingPolicy tempTmxPostingPolicy = tmxPostingPolicies.get(0);
      if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mPostingPolicy != null
          && tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice != null) {
        payoutPriceRequestBody.mCurrency = tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
      } else {
        Log.e(TAG, "getUpdateHostResalePriceBody from policy - posting Policy have no minimum price. USD assumed");
        payoutPriceRequestBody.mCurrency = "USD";
      }
    } else {
      Log.e(TAG, "getUpdateHostResalePriceBody from policy - posting Policies are empty. USD assumed");
      payoutPriceRequestBody.mCurrency = "USD";
    }

    TmxResalePriceUpdateHostRequestBody tmxResalePriceUpdateHostRequestBody =
        new TmxResalePriceUpdateHostRequestBody();
    tmxResalePriceUpdateHostRequestBody.mPayoutPrice = payoutPriceRequestBody;
    final String hostResalePriceUpdateBody =
        TmxResalePriceUpdateHostRequestBody.toJson(tmxResalePriceUpdateHostRequestBody);
    return hostResalePriceUpdateBody;
  }

  /**
   * An empty eventId returns "" without reading policies. updateResalePostingPrice still sends the
   * PUT with that body. Unlike the host body, the currency stays "" when no ARCHTICS policy
   * supplies a minimum price.
   */
  private String getUpdateArchticsResalePriceBody(String eventId, String salePrice,
                                                  String chosenPayoutMethod,
                                                  boolean isAllowSplits,
                                                  List<SeatDescription> seatDescriptions) {
    if (TextUtils.isEmpty(eventId)) {
      Log.d(TAG, "Event id is missing to update archtics resale posting.");
      return "";
    }

    List<ArchticsPostingPolicy> tmxPostingPolicies =
        TmxResalePriceModel.getArchticsPostingPolicy();
    String currencyCode = "";
    if (!CollectionUtils.isEmpty(tmxPostingPolicies)) {
      ArchticsPostingPolicy tempTmxPostingPolicy = tmxPostingPolicies.get(0);
      if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mPostingPolicy != null
          && tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice != null) {
        currencyCode = tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
      }
    }
	
    TmxResalePriceUpdateArchticsRequestBody.PayoutPrice payoutPrice = new TmxResalePriceUpdateArchticsRequestBody.PayoutPrice();
    // The sale price arrives in plain form and is parsed in Locale.US and re-rendered. Under
    // Locale.US, "1,234.5" gives 1234.5 and "25" gives 25. Trailing text is ignored, so "12abc"
    // gives 12. On ParseException the raw string is kept as the amount.
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    payoutPrice.setAmount(salePrice);
    try {
      payoutPrice.setAmount(String.valueOf(numberFormat.parse(salePrice)));
    } catch (ParseException e) {
      Log.e(TAG, "Failed to format price.", e);
    }
    payoutPrice.setCurrency(currencyCode);

    // The constructor receives the sale price as passed in. The parsed amount reaches the body
    // only through payoutPrice, which is assigned to mPayoutPrice further down.
    TmxResalePriceUpdateArchticsRequestBody resalePriceUpdateRequestBody = new TmxResalePriceUpdateArchticsRequestBody(currencyCode, salePrice, eventId);
    // The list is always created, so a null or empty seatDescriptions yields an empty list in the
    // JSON. Otherwise each response SeatDescription is converted one by one, in order.
    resalePriceUpdateRequestBody.mSeatDescriptions = new ArrayList<>();

    if (!CollectionUtils.isEmpty(seatDescriptions)) {
      for (SeatDescription seatDescription: seatDescriptions) {
        resalePriceUpdateRequestBody.mSeatDescriptions.add(
            new TmxResalePriceUpdateArchticsRequestBody.SeatDescription(seatDescription));
      }
    }

    resalePriceUpdateRequestBody.mPayoutPrice = payoutPrice;
    resalePriceUpdateRequestBody.mPayoutMethod =
        chosenPayoutMethod;
    resalePriceUpdateRequestBody.mIsAllowSplits = isAllowSplits;
    final String archticsResalePriceUpdateBody =
        TmxResalePriceUpdateArchticsRequestBody.toJson(
            resalePriceUpdateRequestBody);
    return archticsResalePriceUpdateBody;
  }

  /**
   * Returns the JSON body for a new posting. Both branches read eventTickets.get(0), so the list
   * must hold at least one ticket. Event id, order id and seat details are taken from that first
   * ticket.
   */
  private String getInitiateResalePostBody(List<EventTicket> eventTickets,
                                           boolean isHostTicket,
                                           String salePrice,
                                           String chosenPayoutMethod) {
    // mIsHost is assigned here and in updateResalePostingPrice, and onError reads it to choose
    // which backend token to refresh.
    mIsHost = isHostTicket;

    // In the host branch the amount is sent without locale parsing. An empty amount is only
    // logged, and the body is still built.
    if (isHostTicket) {
      TmxInitiateResaleHostPostBody.PayoutPrice payoutPriceRequest = new TmxInitiateResaleHostPostBody.PayoutPrice();
      List<HostPostingPolicy> tmxPostingPolicies = TmxResalePriceModel.getHostPostingPolicy();
      HostPostingPolicy tempTmxPostingPolicy = null;
      if (!CollectionUtils.isEmpty(tmxPostingPolicies)) {
        tempTmxPostingPolicy = tmxPostingPolicies.get(0);
        if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mPostingPolicy != null
            && tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice != null) {
          payoutPriceRequest.mCurrency = tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
        }
      }

      payoutPriceRequest.mAmount = salePrice;
      if(TextUtils.isEmpty(payoutPriceRequest.mAmount)) {
        Log.e(TAG, "Failure to remove the locale specific symbols in sale price.");
      }

      // One seat posting id is added per ticket, in list order, but only the first ticket's order
      // id is included.
      final List<String> seatPostingIdRequest = new LinkedList<>();
      for (EventTicket tempEventTicket : eventTickets) {
        seatPostingIdRequest.add(tempEventTicket.mSeatPostingId);
      }

      final List<String> orderIdRequest = new LinkedList<>();
      orderIdRequest.add(eventTickets.get(0).mOrderId);

      final TmxInitiateResaleHostPostBody tmxInitiateResaleHostPostBody =
          new TmxInitiateResaleHostPostBody();
      tmxInitiateResaleHostPostBody.mEventId = eventTickets.get(0).mEventId;
      tmxInitiateResaleHostPostBody.mPayoutPrice = payoutPriceRequest;
      tmxInitiateResaleHostPostBody.mSeatPostingIds = seatPostingIdRequest;
      // The clawback instrument id is set only when the first host policy has a refund account;
      // otherwise the field stays unset.
      if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mRefundAccount != null) {
        tmxInitiateResaleHostPostBody.mClawbackInstrumentId = tempTmxPostingPolicy.mRefundAccount.mId;
      }
      tmxInitiateResaleHostPostBody.mOrderIds = orderIdRequest;
      final String hostResalePostBody = TmxInitiateResaleHostPostBody.toJson(tmxInitiateResaleHostPostBody);
      return hostResalePostBody;
    } else {
      List<ArchticsPostingPolicy> tmxPostingPolicies =
          TmxResalePriceModel.getArchticsPostingPolicy();

      TmxInitiateResaleArchticsPostBody.PayoutPrice payoutPriceRequest = new TmxInitiateResaleArchticsPostBody.PayoutPrice();
      // The raw price is set first so it remains when parsing fails. Under Locale.US, "40.00"
      // parses to the whole number 40 and is sent as "40", while "12.75" is sent as "12.75".
      payoutPriceRequest.mAmount = salePrice;
      NumberFormat numberFormat = NumberFormat.getNumberInstance(
          Locale.US);
      try {
        payoutPriceRequest.mAmount = String.valueOf(numberFormat.parse(salePrice));
      } catch (ParseException e) {
        e.printStackTrace();
      }

      ArchticsPostingPolicy tempTmxPostingPolicy = null;
      if (!CollectionUtils.isEmpty(tmxPostingPolicies)) {
        tempTmxPostingPolicy = tmxPostingPolicies.get(0);
        if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mPostingPolicy != null
            && tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice != null) {
          payoutPriceRequest.mCurrency =
              tempTmxPostingPolicy.mPostingPolicy.mMinimumPrice.mCurrency;
        }
      }

      EventTicket firstEventTicket = eventTickets.get(0);
      TmxInitiateResaleArchticsPostBody.Event event =
          new TmxInitiateResaleArchticsPostBody.Event();
      event.mEventId = firstEventTicket.mEventId;

      List<String> ticketIds = new LinkedList<>();
      List<TmxInitiateResaleArchticsPostBody.Ticket> ticketsList = new LinkedList<>();
      // split takes a regular expression, so the dot is quoted to split on a literal ".". Only the
      // first ticket's id is split. Index 1 becomes the section name and index 2 the row name, so
      // "E.101.C.5" gives section "101" and row "C".
      String[] seatDetailsArray = null;
      if (firstEventTicket.mTicketId != null) {
        seatDetailsArray =
            firstEventTicket.mTicketId.split(Pattern.quote("."));
      }

      // Every ticket id goes both into a Ticket object inside the single row and into the flat
      // ticketIds list, in the same order.
      for (EventTicket eventTicket : eventTickets) {
        String tempId = eventTicket.mTicketId;
        TmxInitiateResaleArchticsPostBody.Ticket currentTicket = new TmxInitiateResaleArchticsPostBody.Ticket();
        currentTicket.mTicketId = tempId;
        ticketsList.add(currentTicket);
        ticketIds.add(eventTicket.mTicketId);
      }
      TmxInitiateResaleArchticsPostBody.Row currentRow = new TmxInitiateResaleArchticsPostBody.Row();
      if (seatDetailsArray != null) {
        currentRow.mRowName = seatDetailsArray[2];
      }
      currentRow.mTickets = ticketsList;
      TmxInitiateResaleArchticsPostBody.Section currentSection = new TmxInitiateResaleArchticsPostBody.Section();
      if (seatDetailsArray != null) {
        currentSection.mSectionName = seatDetailsArray[1];
      }
      // The row is attached only if the section object already has a rows list. The same check
      // guards adding the section to the body below.
      if (currentSection.mRows != null) {
        currentSection.mRows.add(currentRow);
      }

      List<TmxInitiateResaleArchticsPostBody.SeatDescription> descriptionList = new LinkedList<>();
      // Get only up to SEAT_DESCRIPTION_MAX_COUNT required seat descriptions from posting policy
      if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mSeatDescriptions != null) {
        // descriptionIndex counts only required items. Non-required ones are skipped without
        // counting, so the loop can scan past three entries. With flags required, optional,
        // required, required, required, the first, third and fourth are sent, and the loop stops
        // at the fifth.
        int descriptionIndex = 0;
        for (ArchticsPostingPolicy.SeatDescription item : tempTmxPostingPolicy.mSeatDescriptions) {
          if (descriptionIndex == SEAT_DESCRIPTION_MAX_COUNT) {
            break;
          }
          TmxInitiateResaleArchticsPostBody.SeatDescription seatDescRequest = new TmxInitiateResaleArchticsPostBody.SeatDescription();
          seatDescRequest.mIsRequired = item.mIsRequired;
          if (item.mIsRequired) {
            seatDescRequest.mDescription = item.mDescription;
            descriptionList.add(seatDescRequest);
            descriptionIndex++;
          }
        }
      }
      // The pricing method is the first entry of the first policy's pricing methods, else "fixed".
      // When any policy exists, its expiration cutoff replaces the default of 30.
      String pricingMethod = PRICING_MODEL_FIXED;
      int expirationCutoff = EXPIRATION_CUTOFF;
      if (!CollectionUtils.isEmpty(tmxPostingPolicies)) {
        if (tempTmxPostingPolicy != null && tempTmxPostingPolicy.mPostingPolicy != null
                && tempTmxPostingPolicy.mPostingPolicy.mPricingMethods != null && !tempTmxPostingPolicy.mPostingPolicy.mPricingMethods.isEmpty()) {
          pricingMethod = tempTmxPostingPolicy.mPostingPolicy.mPricingMethods.get(0);
        }
        expirationCutoff = TmxResalePriceModel.getArchticsPostingPolicy().get(0).mExpirationCutoff;
      }

      final TmxInitiateResaleArchticsPostBody tmxInitiateResaleArchticsPostBody = new TmxInitiateResaleArchticsPostBody();
      tmxInitiateResaleArchticsPostBody.mExpirationOffset = expirationCutoff;
      // A new posting always allows splits. The update path instead takes isAllowSplits from its
      // caller.
      tmxInitiateResaleArchticsPostBody.mIsAllowSplits = true;
      tmxInitiateResaleArchticsPostBody.mPricingModel = pricingMethod;
      tmxInitiateResaleArchticsPostBody.mPayoutMethod =
          chosenPayoutMethod;
      if (tmxInitiateResaleArchticsPostBody.mSections != null) {
        tmxInitiateResaleArchticsPostBody.mSections.add(currentSection);
      }
      tmxInitiateResaleArchticsPostBody.mSeatDescriptions = descriptionList;
      tmxInitiateResaleArchticsPostBody.mTicketIds = ticketIds;
      tmxInitiateResaleArchticsPostBody.mEvent = event;
      tmxInitiateResaleArchticsPostBody.mPayoutPrice = payoutPriceRequest;

      final String archticsResalePostBody =
          TmxInitiateResaleArchticsPostBody.toJson(tmxInitiateResaleArchticsPostBody);
      return archticsResalePostBody;
    }
  }

  /**
   * The state fields are assigned before the empty check. A null or empty ticket list therefore
   * still leaves isEdit true and mIsHost changed, but sends nothing and keeps the previous
   * salePrice.
   */
  void updateResalePostingPrice(List<EventTicket> eventTickets,
                                boolean isHostTicket,
                                String postingId,
                                String salePrice,
                                String chosenPayoutMethod,
                                boolean isAllowSplits,
                                List<SeatDescription> seatDescriptions) {
    resaleTickets = eventTickets;
    editPostingId = postingId;
    isEdit = true;
    mIsHost = isHostTicket;
    this.chosenPayoutMethod = chosenPayoutMethod;

    if (resaleTickets == null || resaleTickets.isEmpty()) {
      return;
    }

    this.salePrice = salePrice;
    // isHostTicket selects both the body builder and the token header. Only the ARCHTICS body
    // takes the event id, payout method, split flag and seat descriptions.
    String requestBody = isHostTicket ? getUpdateHostResalePriceBody(salePrice) :
        getUpdateArchticsResalePriceBody(
            eventTickets.get(0).mEventId, salePrice,
          chosenPayoutMethod,
                isAllowSplits, seatDescriptions);
    TmxNetworkRequest tmxResaleUpdateRequest =
        new TmxNetworkRequest(mContext, Request.Method.PUT,
            constructCompleteUpdatePostingUrl(postingId),
            requestBody,
            new TmxNetworkResponseListener(this),
            new TmxNetworkResponseErrorListener(this)) {
          // Starts from the parent headers, or a new map if they are null, and adds exactly one
          // token header for the chosen backend. The token is read from TokenManager each time
          // getHeaders runs, not when the request object is built.
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> requestHeaders = super.getHeaders();
            if (null == requestHeaders) {
              requestHeaders = new HashMap<String, String>();
            }

            if (isHostTicket) {
              requestHeaders.put(
                  "Access-Token-Host",
                  TokenManager
                      .getInstance(TmxResaleDialogModel.this.mContext)
                      .getAccessToken(TMLoginApi.BackendName.HOST));
            } else {
            requestHeaders.put(
                "Access-Token-Archtics",
                  TokenManager
                      .getInstance(TmxResaleDialogModel.this.mContext)
                      .getAccessToken(TMLoginApi.BackendName.ARCHTICS));
            }
            return requestHeaders;
          }
        };
    // Exactly one of the host and ARCHTICS flags is enabled, matching isHostTicket.
    tmxResaleUpdateRequest.enableHostRequest(isHostTicket);
    tmxResaleUpdateRequest.enableArchticsRequest(isHostTicket == false);
    tmxResaleUpdateRequest.setTag(RequestTag.UPDATE_RESELL_PRICE);
    mRequestQueue.addNewRequest(tmxResaleUpdateRequest);
  }

  /**
   * mIsHost is not assigned here directly. It is set as a side effect of getInitiateResalePostBody
   * while the constructor arguments are evaluated, which happens before the request is queued.
   */
  void initiateResale(List<EventTicket> eventTickets, boolean isHostTicket, String salePrice, String chosenPayoutMethod) {
    resaleTickets = eventTickets;
    this.salePrice = salePrice;
    this.chosenPayoutMethod = chosenPayoutMethod;
    isEdit = false;

    TmxNetworkRequest tmxResaleInitiateRequest =
        new TmxNetworkRequest(mContext, Request.Method.POST,
            constructCompleteInitiatePostingUrl(),
            getInitiateResalePostBody(
                eventTickets, isHostTicket, salePrice, chosenPayoutMethod),
            isHostTicket, !isHostTicket,
            new TmxNetworkResponseListener(this),
            new TmxNetworkResponseErrorListener(this)) {
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> requestHeaders = super.getHeaders();
            if (null == requestHeaders) {
              requestHeaders = new HashMap<String, String>();
            }

            if (isHostTicket) {
              requestHeaders.put(
                  "Access-Token-Host",
                  TokenManager
                      .getInstance(TmxResaleDialogModel.this.mContext)
                      .getAccessToken(TMLoginApi.BackendName.HOST));
            } else {
            requestHeaders.put(
                "Access-Token-Archtics",
                  TokenManager
                      .getInstance(TmxResaleDialogModel.this.mContext)
                      .getAccessToken(TMLoginApi.BackendName.ARCHTICS));
            }
            return requestHeaders;
          }
        };
    // These flags follow the first ticket's mIsHostTicket, while the body, the constructor flags
    // and the header follow the isHostTicket argument. The two agree when callers pass that
    // ticket's own flag.
    tmxResaleInitiateRequest.enableArchticsRequest(eventTickets.get(0).mIsHostTicket == false);
    tmxResaleInitiateRequest.enableHostRequest(eventTickets.get(0).mIsHostTicket);
    tmxResaleInitiateRequest.setTag(RequestTag.START_RESELL);
    mRequestQueue.addNewRequest(tmxResaleInitiateRequest);
  }

  /**
   * The response is parsed once and the analytics event is chosen by isEdit. Every listener then
   * gets the same onResaleInitiateResponse callback with the stored tickets and price, for an edit
   * as well as for a new posting.
   */
  @Override
  public void onResponse(String response) {
    Log.d(TAG, "posting success");
    final TmxInitiateResaleResponseBody resaleResponseBody =
        TmxInitiateResaleResponseBody.fromJson(response);

    if (isEdit) {
      sendResaleUpdateAnalyticsEvent(resaleResponseBody);
    } else {
      sendResaleInitiateAnalyticsEvent(resaleResponseBody);
    }

    for (TmxInitiateResaleListener tmxInitiateResaleListener : mListenerList) {
      tmxInitiateResaleListener.onResaleInitiateResponse(resaleTickets, salePrice);
    }
  }

  @Override
  public void onError(int errorCode, String errorMessage) {
    Log.d(TAG, "posting failed");

    // A token refresh is started only for HTTP 400 when the message contains "Unauthorized".
    // Listeners are notified right after, in every case, without waiting for the refresh.
    if (errorCode == 400
        && !TextUtils.isEmpty(errorMessage)
        && errorMessage.contains("Unauthorized")) {
      TokenManager tokenManager = TokenManager.getInstance(mContext);
      // Uses the backend of the last initiated or updated posting.
      BackendName backendName = mIsHost ? BackendName.HOST : BackendName.ARCHTICS;
      tokenManager.refreshAccessToken(backendName);
    }

    for (TmxInitiateResaleListener tmxInitiateResaleListener : mListenerList) {
      tmxInitiateResaleListener.onResaleInitiateError();
    }
  }

  /**
   * Broadcasts an intent with the common fields, the first ticket as a Serializable and the raw
   * price. It then calls trackPostingInitiated only when a context with an application context
   * exists and the response holds a host or ARCHTICS posting.
   */
  private void sendResaleInitiateAnalyticsEvent(TmxInitiateResaleResponseBody responseBody) {
    Intent mAnalyticsIntent = new Intent(
        "com.dranotix.presencesdk.eventanalytic.action.RESALEINITIATED"
    );
    Bundle bundle = createBundleWithCommonFields(responseBody, resaleTickets);
    if (resaleTickets != null && !resaleTickets.isEmpty()) {
      bundle.putSerializable(
          "initiate_resale_ticket_serializable",
          resaleTickets.get(0)
      );
    }
    bundle.putString("initiate_resale_price", salePrice);
    mAnalyticsIntent.putExtras(bundle);
    PresenceEventAnalytics.sendAnalyticEvent(mContext, mAnalyticsIntent);

    if (mContext == null || mContext.getApplicationContext() == null
        || responseBody.mHostPosting == null && responseBody.mArchticsPosting == null) {
      return;
    }

    TmxInitiateResaleResponseBody.PostingResult postingResult = responseBody.getPostingResult();

    PostingDetails postingDetails = new PostingDetails(postingResult.getTicketCount(),
        postingResult.getPostingId(), postingResult.getPrice());
    postingDetails.paymentMethod = postingResult.getPayoutMethod();

    // A refund method is added only for host postings; ARCHTICS results carry a payment method
    // alone.
    if (responseBody.mHostPosting != null) {
      postingDetails.refundMethod = postingResult.getRefundMethod();
    }

    PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi().trackPostingInitiated(postingDetails);
  }

  /**
   * Sends the edit broadcast with the posting id and the price as a float, so "25.5" becomes
   * 25.5f. Tracking continues when the response has a posting or the mArchticsUpdated flag.
   */
  private void sendResaleUpdateAnalyticsEvent(TmxInitiateResaleResponseBody responseBody) {
    Intent mAnalyticsIntent = new Intent(
        "com.dranotix.presencesdk.eventanalytic.action.RESALEEDITED"
    );
    Bundle bundle = createBundleWithCommonFields(responseBody, resaleTickets);
    bundle.putString("update_resale_posting_id", editPostingId);
    bundle.putFloat("update_resale_price",
        Float.parseFloat(salePrice));
    mAnalyticsIntent.putExtras(bundle);
    PresenceEventAnalytics.sendAnalyticEvent(mContext, mAnalyticsIntent);

    if (mContext == null || mContext.getApplicationContext() == null
        || (responseBody.mHostPosting == null && responseBody.mArchticsPosting == null
           && !responseBody.mArchticsUpdated)) {
      return;
    }

    // When the response only flags an ARCHTICS update and has no posting object, the details are
    // built from local state. The ticket count is the first ticket's mResaleListedCount, or 1 with
    // no tickets. The payout method is mapped from chosenPayoutMethod.
    if (responseBody.mArchticsUpdated && responseBody.mArchticsPosting == null) {
      int ticketCount = resaleTickets == null || resaleTickets.isEmpty() ?
          1 : resaleTickets.get(0).mResaleListedCount;
      PostingDetails postingDetails = new PostingDetails(ticketCount, editPostingId,
              salePrice);
      postingDetails.paymentMethod = TmxInitiateResaleResponseBody.ArchticsPosting.
            getPayoutMethod(chosenPayoutMethod);

      PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi().trackPostingEdit(postingDetails);
    } else {
      TmxInitiateResaleResponseBody.PostingResult postingResult = responseBody.getPostingResult();

      PostingDetails postingDetails =
              new PostingDetails(postingResult.getTicketCount(), postingResult.getPostingId(),
                      postingResult.getPrice());
      postingDetails.paymentMethod = postingResult.getPayoutMethod();
      if (responseBody.mHostPosting != null) {
        postingDetails.refundMethod = postingResult.getRefundMethod();
      }

      PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi().trackPostingEdit(postingDetails);
    }
  }

  /**
   * Event and artist fields come from the first ticket, and the ticket count is the list size. The
   * three money values stay 0 unless the response has a host posting, so an ARCHTICS response
   * always reports zeros.
   */
  private Bundle createBundleWithCommonFields(TmxInitiateResaleResponseBody hostResponseBody,
                                              List<EventTicket> eventTickets) {
    Bundle bundle = new Bundle();
    if (eventTickets != null && !eventTickets.isEmpty()) {
      bundle.putString("event_id", eventTickets.get(0).mEventId);
      bundle.putString("event_name", eventTickets.get(0).mEventName);
      bundle.putString("event_date", eventTickets.get(0).mEventDescription);
      bundle.putString("artist_id", eventTickets.get(0).mArtistId);
      bundle.putString("artist_name", eventTickets.get(0).mArtistName);
      bundle.putString(
          "resale_original_face_value",
          String.valueOf(eventTickets.get(0).getTicketPrice()));
      bundle.putInt("initiate_resale_ticket_count", eventTickets.size());
    }
    float resaleSellerPayout = 0f;
    float resaleSellerFees = 0f;
    float resaleBuyerCost = 0f;
    float resaleBuyerFees = 0f;

    if (hostResponseBody != null && hostResponseBody.mHostPosting != null) {
      if (hostResponseBody.mHostPosting.mSellerPayout != null) {
        resaleSellerPayout =
            Float.parseFloat(hostResponseBody.mHostPosting.mSellerPayout.mAmount);
      }

      if (hostResponseBody.mHostPosting.mSellerFee != null) {
        resaleSellerFees =
            Float.parseFloat(hostResponseBody.mHostPosting.mSellerFee.mAmount);
      }

      if (hostResponseBody.mHostPosting.mBuyerCost != null) {
        resaleBuyerCost =
            Float.parseFloat(hostResponseBody.mHostPosting.mBuyerCost.mAmount);
      }

      // Buyer fees are derived, not read. A buyer cost of 110, a payout of 90 and a seller fee of
      // 8 give 12. A missing part counts as 0, so without a seller fee the same numbers give 20.
      resaleBuyerFees = resaleBuyerCost - resaleSellerPayout - resaleSellerFees;
    }
    bundle.putFloat("resale_buyer_fees", resaleBuyerFees);
    bundle.putFloat("resale_seller_payout", resaleSellerPayout);
    bundle.putFloat("resale_seller_fees", resaleSellerFees);
    return bundle;
  }
}
