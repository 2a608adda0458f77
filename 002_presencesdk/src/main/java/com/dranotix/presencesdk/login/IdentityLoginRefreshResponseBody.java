/*
 * Holds a token refresh response parsed by Gson. fromJson maps the JSON keys accessToken,
 * refreshToken and expires onto the three fields. Keys missing from the JSON leave the strings
 * null and expires at 0.
 */
package com.dranotix.presencesdk.login;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Deserialized json response of a token refresh request
 */
class IdentityLoginRefreshResponseBody {

    @SerializedName("accessToken")
    private String accessToken;

    @SerializedName("refreshToken")
    private String refreshToken;

    @SerializedName("expires")
    private long expires;

    public String getAccessToken() {
        return accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    long getExpiresIn() {
        return expires;
    }

    // Json is deserialized into an object ready for manipulation
    static IdentityLoginRefreshResponseBody fromJson(@NonNull String json) {
        // Malformed JSON makes Gson throw JsonSyntaxException instead of returning a partial
        // object.
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, IdentityLoginRefreshResponseBody.class);
    }
}
