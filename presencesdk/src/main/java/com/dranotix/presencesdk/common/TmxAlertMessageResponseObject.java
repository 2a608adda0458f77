package com.dranotix.presencesdk.common;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class reflects the structure of an alert message (aka notify message).
 */
public class TmxAlertMessageResponseObject implements Serializable {

    private static final String TAG = TmxAlertMessageResponseObject.class.getSimpleName();
    /**
     * Changing this id breaks reading back instances that were serialized under the old id.
     */
    static final long serialVersionUID = 38512842938575L;
    /**
     * A short title for the message.
     */
    @SerializedName("title")
    public String title;
    /**
     * The main content for the message.
     */
    @SerializedName("body")
    public String body;
    /**
     * A list of actions that may be performed based on the alert.
     */
    @SerializedName("actions")
    public List<Action> actions = new ArrayList<>();
    /**
     * Meta data of the alert.
     */
    @SerializedName("meta")
    public Meta meta;

    @Nullable
    public static TmxAlertMessageResponseObject fromJson(String json) {
        // A default GsonBuilder behaves the same as new Gson().
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, TmxAlertMessageResponseObject.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson: " + e.getMessage());
            // Unlike ErrorResponse, malformed JSON yields an empty object with null title, body
            // and meta and an empty action list, not null.
            return new TmxAlertMessageResponseObject();
        }
    }

    /**
     * An action that may be performed as a result of the described
     * alert event.
     */
    public class Action implements Serializable {

        static final long serialVersionUID = 613932842904931L;
        /**
         * The action's human readable title to be displayed.
         */
        @SerializedName("title")
        public String actionTitle;
        /**
         * The type of action, used to identify how to operate
         * in response to this action.
         */
        @SerializedName("type")
        public String actionType;
    }

    /**
     * Meta data of the alert.
     */
    public class Meta implements Serializable {
        static final long serialVersionUID = 613932842984381L;
        /**
         * Trigger point of this notification.
         */
        @SerializedName("trigger_point")
        public String triggerPoint;
    }
}
