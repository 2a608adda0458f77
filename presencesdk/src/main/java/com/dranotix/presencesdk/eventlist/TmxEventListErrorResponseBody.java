package com.dranotix.presencesdk.eventlist;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;

import java.util.List;

/**
 * Gson mapping of the body of a failed events request: the alert messages the server sends to be
 * shown to the fan.
 */
public final class TmxEventListErrorResponseBody {

    @SerializedName("alert_messages")
    @Nullable
    List<TmxAlertMessageResponseObject> alertMessages;

    @Nullable
    public List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    /**
     * Null for an empty body, and for one that is not such JSON (an error page, plain text).
     */
    @Nullable
    public static TmxEventListErrorResponseBody fromJson(String json) {
        try {
            return new Gson().fromJson(json, TmxEventListErrorResponseBody.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
