/*
 * Request body for starting a host resale, turned into JSON by a default Gson in toJson. The
 * payout price and the three lists are created at declaration. Event id and clawback instrument id
 * start null and are left out of the JSON until set. Each seat item carries its own section, row,
 * seat, barcode and prices.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class TmxInitiateResaleHostPostBody {

    @SerializedName("event_id")
    @Nullable
    public String mEventId;
    @SerializedName("payout_price")
    @Nullable
    Price mPayoutPrice = new Price();
    @SerializedName("seat_posting_ids")
    @Nullable
    List<String> mSeatPostingIds = new ArrayList<>();

    @SerializedName("clawback_instrument_id")
    @Nullable
    String mClawbackInstrumentId;

    /**
     * The JSON key is written with the brackets included, exactly as given.
     */
    @SerializedName("order_id[]")
    @Nullable
    List<String> mOrderIds = new ArrayList<>();

    @SerializedName("items")
    List<SeatItem> mSeatItems = new ArrayList<>();




    public static class Price {
        @SerializedName("amount")
        @Nullable
        public String mAmount;
        @SerializedName("currency")
        @Nullable
        public String mCurrency;
    }

    public static class SeatItem {
        @SerializedName("seat_posting_id")
        String mSeatPostingId;

        @SerializedName("section")
        String mSection;

        @SerializedName("row")
        String mRow;

        @SerializedName("seat")
        String mSeat;

        @SerializedName("barcode")
        String mBarcode;

        @SerializedName("isGA")
        boolean mIsGA;

        /**
         * Not created by default, unlike the body's payout price, so each item omits these prices
         * unless they are assigned.
         */
        @SerializedName("originalFaceValue")
        Price mOriginalFaceValue;

        @SerializedName("lastSoldValue")
        Price mLastSoldValue;

    }



    TmxInitiateResaleHostPostBody() {}

    @Nullable
    public static String toJson(final TmxInitiateResaleHostPostBody pInitiateResaleHostPostBody) {
        Gson gson = new Gson();
        return gson.toJson(pInitiateResaleHostPostBody);
    }
}
