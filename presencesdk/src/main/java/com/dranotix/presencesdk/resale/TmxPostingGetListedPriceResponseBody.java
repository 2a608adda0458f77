/*
 * Gson model of the listed-price response. It holds the total, listing price, buyer fees and tax,
 * each as an amount and currency string pair. fromJson parses the text and returns null after
 * logging the raw JSON when parsing fails; getListedPrice gives package code the listing price.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.util.Log;

/**
 * POJO for Deserialization of GetResaleListPriceResponse.
 */

public class TmxPostingGetListedPriceResponseBody {
    private static final String TAG = TmxPostingGetListedPriceResponseBody.class.getSimpleName();

    @SerializedName("total")
    @Nullable
    Price mTotal;

    @SerializedName("listing_price")
    @Nullable
    private Price mListingPrice;

    @SerializedName("buyer_fees")
    @Nullable
    Price mBuyerFees;

    @SerializedName("tax")
    @Nullable
    Price mTax;

    Price getListedPrice() {
        return mListingPrice;
    }

    @Nullable
    public static TmxPostingGetListedPriceResponseBody fromJson(final String json) {
        final Gson gson = new GsonBuilder().create();
        TmxPostingGetListedPriceResponseBody res = null;
        try {
            res = gson.fromJson(json, TmxPostingGetListedPriceResponseBody.class);
        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e(TAG, "GetListedPriceResponseBody: JSON parsing exception:" + e.getMessage() + "  (" + json + ")");
        }
        // Also null when the input itself is null, since Gson returns null for a null string.
        return res;
    }

    static final class Price {
        @Nullable
        @SerializedName("amount")
        String mAmount;

        @Nullable
        @SerializedName("currency")
        String mCurrency;
    }
}
