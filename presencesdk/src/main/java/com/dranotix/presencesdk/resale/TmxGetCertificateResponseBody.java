/*
 * Holds a certificate response parsed by Gson: the JSON "id" and "value" keys fill mId and
 * mCertificate, read back through the getters; fromJson builds a fresh Gson each call and may
 * return null.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class TmxGetCertificateResponseBody {
    @Nullable
    @SerializedName("id")
    private String mId;

    @Nullable
    @SerializedName("value")
    private String mCertificate;


    @Nullable
    public static final TmxGetCertificateResponseBody fromJson(@NonNull final String pJson) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(pJson, TmxGetCertificateResponseBody.class);
    }

    String getId() {
        return mId;
    }

    String getCertificate() {
        return mCertificate;
    }
}
