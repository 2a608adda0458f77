/*
 * Builds the JSON request body for starting a resale listing through the host path: the event, the
 * seat postings and order ids being sold, the payout price and an optional clawback instrument.
 * Callers set the public fields, then serialize with toJson.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class TmxInitiateResaleHostPostBody {
    @SerializedName("event_id")
    @Nullable
    public String mEventId;

    @SerializedName("seat_posting_ids")
    @Nullable
    public List<String> mSeatPostingIds = new ArrayList<>();

    /**
     * The JSON key is literally "order_id[]", brackets included, exactly as written here.
     */
    @SerializedName("order_id[]")
    @Nullable
    public List<String> mOrderIds = new ArrayList<>();

    @SerializedName("payout_price")
    @Nullable
    public PayoutPrice mPayoutPrice = new PayoutPrice();

    /**
     * Stays null unless it is set, so Gson's default output leaves "clawback_instrument_id" out.
     */
    @SerializedName("clawback_instrument_id")
    @Nullable
    public String mClawbackInstrumentId;

    @Nullable
    public static String toJson(TmxInitiateResaleHostPostBody tmxInitiateResaleArcthicsPostBody) {
        return new Gson().toJson(tmxInitiateResaleArcthicsPostBody);
    }

    public static class PayoutPrice {
        @SerializedName("amount")
        @Nullable
        public String mAmount;

        @SerializedName("currency")
        @Nullable
        public String mCurrency;
    }
}
