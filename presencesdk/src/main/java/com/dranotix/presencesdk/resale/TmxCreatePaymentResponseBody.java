/*
 * Parses the create-payment response JSON with Gson and exposes its wallet_item_id; fromJson may
 * return null, and the id may be absent.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class TmxCreatePaymentResponseBody {
    @SerializedName("wallet_item_id")
    @Nullable
    private String mWalletItemId;

    @Nullable
    static TmxCreatePaymentResponseBody fromJson(final String response) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxCreatePaymentResponseBody.class);
    }

    String getWalletItemId() {
        return mWalletItemId;
    }
}
