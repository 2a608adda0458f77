/*
 * Turns a JSON array of per-ticket extra details (event id, ticket id, price codes) into objects
 * through Gson's field mapping. It then indexes them by ticket id so a caller can look up each
 * ticket's price codes. The fields are filled only by Gson and read through package-private
 * getters.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class AdditionalInfoResponseBody {
    @SerializedName("event_id") @Nullable private String mEventId;
    @SerializedName("ticket_id") @Nullable private String mTicketId;
    @SerializedName("price_codes") @Nullable private List<String> mPriceCodes;

    @Nullable
    static List<AdditionalInfoResponseBody> fromJson(String json) throws JsonSyntaxException {
        // A null input yields null rather than an empty list, so callers must check for it.
        if (json == null) {
            return null;
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<AdditionalInfoResponseBody>>(){}.getType();
        return gson.fromJson(json, listType);
    }

    static HashMap<String, AdditionalInfoResponseBody> toMap(List<AdditionalInfoResponseBody> list) {
        HashMap<String, AdditionalInfoResponseBody> map = new HashMap<>();

        for (AdditionalInfoResponseBody additionalInfo : list) {
            // Entries that share a ticket id overwrite one another, so the last one in the list
            // wins; a null ticket id becomes a null key.
            map.put(additionalInfo.getTicketId(), additionalInfo);
        }

        return map;
    }

    @Nullable String getTicketId() {
        return mTicketId;
    }

    @Nullable String getEventId() {
        return mEventId;
    }

    @Nullable List<String> getPriceCodes() {
        return mPriceCodes;
    }
}
