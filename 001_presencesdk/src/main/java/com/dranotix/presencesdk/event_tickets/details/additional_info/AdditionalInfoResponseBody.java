/*
 * Parses a JSON array of per-ticket additional info with Gson and indexes it by ticket ID, so that
 * each ticket's price codes can be looked up. The fields map to the JSON keys ticket_id, event_id
 * and price_codes, and any of them reads as null when absent.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Response body of the additional info of a ticket {@link com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket}
 * Supports gson serialization.
 */
@VisibleForTesting
class AdditionalInfoResponseBody {

    @SerializedName("ticket_id")
    @Nullable
    private String mTicketId;
    @SerializedName("event_id")
    @Nullable
    private String mEventId;
    @SerializedName("price_codes")
    @Nullable
    private List<String> mPriceCodes;

    @Nullable
    static List<AdditionalInfoResponseBody> fromJson(String response) throws JsonSyntaxException {
        if (response == null) {
            return null;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List element type, which Gson needs
        // in order to build AdditionalInfoResponseBody items rather than plain maps.
        Type type = new TypeToken<List<AdditionalInfoResponseBody>>() {}.getType();
        return gson.fromJson(response, type);
    }

    static HashMap<String, AdditionalInfoResponseBody> toMap(List<AdditionalInfoResponseBody> additionalInfo) {
        HashMap<String, AdditionalInfoResponseBody> map = new HashMap<>();
        // When two entries share a ticket ID the later one wins. An entry without a ticket ID is
        // stored under the null key, which HashMap allows.
        for (AdditionalInfoResponseBody additionalInfoResponseBody : additionalInfo) {
            map.put(additionalInfoResponseBody.getTicketId(), additionalInfoResponseBody);
        }

        return map;
    }

    @Nullable
    String getTicketId() {
        return mTicketId;
    }

    @Nullable
    String getEventId() {
        return mEventId;
    }

    @Nullable
    List<String> getPriceCodes() {
        return mPriceCodes;
    }
}
