/*
 * Builds the JSON body for a host resale price update, which holds a single payout_price object.
 * That object starts with a null currency and amount until its package-visible fields are
 * assigned, and Gson omits fields that are still null.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

class TmxResalePriceUpdateHostRequestBody {

    @SerializedName("payout_price")
    @Nullable
    PayoutPrice mPayoutPrice;

    TmxResalePriceUpdateHostRequestBody() {
        mPayoutPrice = new PayoutPrice();
    }

    public static String toJson(@NonNull TmxResalePriceUpdateHostRequestBody tmxUpdateResaleHostPostBody) {
        return new Gson().toJson(tmxUpdateResaleHostPostBody);
    }

    static class PayoutPrice {
        @SerializedName("currency")
        @Nullable
        String mCurrency;

        @SerializedName("amount")
        @Nullable
        String mAmount;
    }
}
