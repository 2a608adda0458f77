/*
 * Builds the JSON body that sets a resale price for an Archtics listing, serialized by Gson under
 * the names in the SerializedName annotations. The constructor fills in the event id, the payout
 * currency and amount, an expiration offset of 61, splits allowed and an empty seat-description
 * list. Payout method "bank_account" and pricing model "fixed" are field defaults. Nested types
 * map the event, payout price and seat-description objects. toJson turns an instance into a string
 * for the request.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class TmxResalePriceUpdateArchticsRequestBody {

    private static final String TAG = TmxResalePriceUpdateArchticsRequestBody.class.getSimpleName();
    @SerializedName("event")
    @Nullable
    private Event mEvent;

    @SerializedName("expiration_offset")
    private int mExpirationOffset;

    @SerializedName("payout_price")
    @Nullable
    PayoutPrice mPayoutPrice;

    @SerializedName("payout_method")
    @Nullable
    String mPayoutMethod = "bank_account";

    @SuppressWarnings("unused")
    @SerializedName("pricing_model")
    @Nullable
    private String mPriceModel = "fixed";

    /**
     * The constructor always sets this to true, so splits are sent as allowed unless a caller
     * changes the field.
     */
    @SerializedName("is_allow_splits")
    boolean mIsAllowSplits;

    @SerializedName("seat_descriptions")
    @Nullable
    List<SeatDescription> mSeatDescriptions;

    TmxResalePriceUpdateArchticsRequestBody(@Nullable String currency,
                                            @Nullable String amount,
                                            @Nullable String eventId) {
        mEvent = new Event(eventId);
        mExpirationOffset = 61;
        mPayoutPrice = new PayoutPrice(currency, amount);
        mIsAllowSplits = true;
        mSeatDescriptions = new ArrayList<>();
    }

    public static String toJson(@NonNull TmxResalePriceUpdateArchticsRequestBody tmxUpdateResaleArchticsPostBody) {
        return new Gson().toJson(tmxUpdateResaleArchticsPostBody);
    }

    static final class Event {

        private static final String TAG = Event.class.getSimpleName();
        @SerializedName("event_id")
        @Nullable
        private String mEventId;

        Event(@Nullable String eventId) {
            this.mEventId = eventId;
        }
    }

    static final class PayoutPrice {

        private static final String TAG = PayoutPrice.class.getSimpleName();
        @SerializedName("currency")
        @Nullable
        private String mCurrency;

        @SerializedName("amount")
        @Nullable
        private String mAmount;


        /**
         * These setters let a PayoutPrice built with the no-argument constructor be filled in
         * later.
         */
        void setAmount(String amount) {
            this.mAmount = amount;
        }

        void setCurrency(String currency) {
            this.mCurrency = currency;
        }

        PayoutPrice() {
            //Empty model constructor
        }


        PayoutPrice(@Nullable String currency, @Nullable String amount) {
            this.mCurrency = currency;
            this.mAmount = amount;
        }
    }

    static final class SeatDescription {

        private static final String TAG = SeatDescription.class.getSimpleName();
        @SerializedName("description")
        @Nullable
        String mDescription;

        @SerializedName("is_required")
        boolean mIsRequired;

        /**
         * Copies the description text and required flag from one seat description of a
         * posting-details response.
         */
        SeatDescription(TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription seatDescriptionResponse) {
            this.mDescription = seatDescriptionResponse.description;
            this.mIsRequired = seatDescriptionResponse.isRequired;
        }
    }
}
