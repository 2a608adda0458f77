/*
 * Builds the JSON body for a host resale price update; it holds only a payout price, whose amount
 * and currency stay null until a caller sets them. With Gson's default settings, null fields are
 * left out of the JSON that toJson produces.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

class TmxResalePriceUpdateHostRequestBody {
    private static final String TAG = TmxResalePriceUpdateHostRequestBody.class.getSimpleName();

    @SerializedName("payout_price")
    @Nullable
    PayoutPrice mPayoutPrice;

    TmxResalePriceUpdateHostRequestBody() {
        mPayoutPrice = new PayoutPrice();
    }

    public static class PayoutPrice {
        @SerializedName("amount")
        @Nullable
        String mAmount;

        @SerializedName("currency")
        @Nullable
        String mCurrency;
    }

    public static String toJson(@NonNull TmxResalePriceUpdateHostRequestBody tmxUpdateResaleHostPostBody) {
        return new Gson().toJson(tmxUpdateResaleHostPostBody);
    }
}
