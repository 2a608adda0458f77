/*
 * Turns a JSON body with "id" and "value" keys into two strings, which package code reads back
 * through its getters.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class TmxGetCertificateResponseBody {
    @SerializedName("id")
    @Nullable
    private String mId;

    @SerializedName("value")
    @Nullable
    private String mCertificate;

    @Nullable
    public static final TmxGetCertificateResponseBody fromJson(String jsonString) {
        Gson gson = new GsonBuilder().create();
        // Gson returns null for a null or empty string and throws on malformed JSON, so callers
        // get null, a filled object, or an exception.
        return gson.fromJson(jsonString, TmxGetCertificateResponseBody.class);
    }

    String getId() {
        return mId;
    }

    String getCertificate() {
        return mCertificate;
    }

}
