/*
 * Gson model of an error body holding a status code, a description and a list of errors, each with
 * a code, a description and field names. errorFromJson turns a JSON string into it.
 */
package com.dranotix.presencesdk.common;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ErrorResponse {

    private static final String TAG = ErrorResponse.class.getSimpleName();

    @SerializedName("status_code")
    public double statusCode;

    @SerializedName("description")
    public String description;

    /**
     * With no SerializedName, Gson matches the JSON key "errors" by the field name.
     */
    public List<Error> errors = new ArrayList<>();

    @Nullable
    public static ErrorResponse errorFromJson(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, ErrorResponse.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson: " + e.getMessage());
            return null;
        }
    }

    public static class Error {
        @SerializedName("error_code")
        public double errorCode;

        @SerializedName("description")
        public String description;

        @SerializedName("fields")
        public List<String> fields = new ArrayList<>();
    }
}
