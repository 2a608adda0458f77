package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

/**
 * Ticket Event Error Information Response body
 */
public class TmxEventTicketErrorResponseBody {

    public static final String TAG = TmxEventTicketErrorResponseBody.class.getSimpleName();

    /**
     * Stays null when the JSON has no "alert_messages" key.
     */
    @SerializedName("alert_messages")
    @Nullable
    List<TmxAlertMessageResponseObject> alertMessages;

    /**
     * Returns the alert messages, may be null
     * @return alertMessages
     */
    public List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    /**
     * Gets an instance of {@see TmxEventTicketErrorResponseBody} from JSON string
     * @param info {@see String} JSON info
     * @return the parsed body, or null if parsing fails
     */
    @Nullable
    public static TmxEventTicketErrorResponseBody fromJson(String info) {
        // Any parse exception is logged together with the raw input, and null is returned. Gson
        // also returns null for null or empty input, so callers must check for null.
        Gson gson = new GsonBuilder().create();
        TmxEventTicketErrorResponseBody result = null;
        try {
            result = gson.fromJson(info, TmxEventTicketErrorResponseBody.class);
        } catch (Exception exception) {
            Log.e(TAG, "Error parsing JSON TmxEventTicketErrorResponseBody:" + info + " => " + exception.getMessage());
        }
        return result;
    }
}
