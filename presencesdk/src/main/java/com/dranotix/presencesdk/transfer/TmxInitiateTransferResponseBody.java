/*
 * Holds the JSON reply to an initiate-transfer request and converts it with a fresh default Gson
 * in fromJson and toJson.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class TmxInitiateTransferResponseBody {

    @SerializedName("transfer_url")
    @Nullable
    private String transferUrl;

    @Nullable
    public TmxInitiateTransferPostBody.TransferRecipient recipient;

    @Nullable
    public String note;

    public TransferRecipientType transferType;

    /**
     * With no no-arg constructor, Gson creates instances without calling this.
     */
    private TmxInitiateTransferResponseBody(@Nullable String transferUrl) {
        this.transferUrl = transferUrl;
    }

    @Nullable
    public String getTransferUrl() {
        return transferUrl;
    }

    /**
     * Returns null when response is null.
     */
    @Nullable
    public static TmxInitiateTransferResponseBody fromJson(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, TmxInitiateTransferResponseBody.class);
    }

    public static String toJson(TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody) {
        Gson gson = new Gson();
        // Passing null yields the text "null"; null fields such as an unset transferUrl are left
        // out.
        return gson.toJson(tmxInitiateTransferResponseBody);
    }
}
