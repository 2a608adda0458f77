/*
 * Holds the JSON body for a resale price update, serialized by Gson under the @SerializedName
 * keys. The constructor fills in the event id and the payout currency and amount. It also sets an
 * expiration offset of 61, allows splits, and starts with an empty seat description list. The
 * payout method "bank_account" and the pricing model "fixed" come from field initializers. toJson
 * serializes a given body, with Event, PayoutPrice and SeatDescription becoming nested JSON
 * objects.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class TmxResalePriceUpdateArchticsRequestBody {
    private static final String TAG = TmxResalePriceUpdateArchticsRequestBody.class.getSimpleName();

    @SerializedName("event")
    @Nullable
    private Event mEvent;

    @SerializedName("payout_price")
    @Nullable
    PayoutPrice mPayoutPrice;

    @SerializedName("payout_method")
    @Nullable
    String mPayoutMethod = "bank_account";

    @SerializedName("pricing_model")
    @Nullable
    private String mPriceModel = "fixed";

    @SerializedName("expiration_offset")
    private int mExpirationOffset;

    @SerializedName("is_allow_splits")
    boolean mIsAllowSplits;

    @SerializedName("seat_descriptions")
    @Nullable
    List<SeatDescription> mSeatDescriptions;

    TmxResalePriceUpdateArchticsRequestBody(@Nullable String currency, @Nullable String amount, @Nullable String eventId) {
        mEvent = new Event(eventId);
        mExpirationOffset = 61;
        mPayoutPrice = new PayoutPrice(currency, amount);
        mIsAllowSplits = true;
        mSeatDescriptions = new ArrayList<>();
    }

    public static String toJson(@NonNull TmxResalePriceUpdateArchticsRequestBody tmxUpdateResaleArchticsPostBody) {
        return new Gson().toJson(tmxUpdateResaleArchticsPostBody);
    }

    /**
     * Data class Event contained event details.
     */
    static final class Event {
        @SerializedName("event_id")
        @Nullable
        private String mEventId;

        Event(@Nullable String eventId) {
            mEventId = eventId;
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

        void setAmount(String amount) {
            this.mAmount = amount;
        }

        void setCurrency(String currency) {
            this.mCurrency = currency;
        }

        /**
         * Leaves both fields null until the setters fill them, and Gson leaves null fields out of
         * the JSON by default.
         */
        PayoutPrice() {
        }

        PayoutPrice(@Nullable String currency, @Nullable String amount) {
            mCurrency = currency;
            mAmount = amount;
        }
    }

    static final class SeatDescription {
        @SerializedName("is_required")
        boolean mIsRequired;

        @SerializedName("description")
        @Nullable
        String mDescription;

        /**
         * Copies the description text and the required flag from a posting item's seat description
         * into this request-side form.
         */
        SeatDescription(TmxPostingDetailsResponseBody.TmxPostingItem.SeatDescription seatDescription) {
            this.mDescription = seatDescription.description;
            this.mIsRequired = seatDescription.isRequired;
        }
    }
}
