/*
 * Gson model for the error JSON of an add-payment call; fromJson returns null when parsing throws,
 * and every field is bound by its @SerializedName key.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class TmxAddPaymentErrorResponseBody {
    @SerializedName("error")
    @Nullable
    Error mError;

    @Nullable
    static TmxAddPaymentErrorResponseBody fromJson(String jsonString) {
        Gson gson = new GsonBuilder().create();
        try {
            // Any exception, such as malformed JSON, yields null instead of propagating.
            return gson.fromJson(jsonString, TmxAddPaymentErrorResponseBody.class);
        }catch (Exception e) {
            return null;
        }
    }

    static class Error {

        @SerializedName("code")
        int mCode;

        @SerializedName("http_code")
        int mHttpCode;

        @SerializedName("unique_id")
        @Nullable
        String mUniqueId;

        @SerializedName("message")
        @Nullable
        String mMessage;

        @SerializedName("validation_errors")
        @Nullable
        List<Validation> mValidationErrors = new ArrayList<>();

        static class Validation {
            @SerializedName("field")
            @Nullable
            String mField;

            @SerializedName("message")
            @Nullable
            String mMessage;
        }

        @SerializedName("information_code")
        @Nullable
        String mInformationCode;

        @SerializedName("severity")
        @Nullable
        String mSeverity;

        @SerializedName("user_resolution")
        @Nullable
        String mUserResolution;

        @SerializedName("timestamp")
        @Nullable
        String mTimeStamp;

        @SerializedName("hostname")
        @Nullable
        String mHostName;
    }
}
