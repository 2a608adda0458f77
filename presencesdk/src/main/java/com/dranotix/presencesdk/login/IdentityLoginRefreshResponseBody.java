/*
 * Holds a token refresh response parsed by Gson, mapping the JSON keys accessToken, refreshToken
 * and expires onto private fields.
 */
package com.dranotix.presencesdk.login;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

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

    /**
     * Gson returns null for an empty string; an absent expires key leaves the value 0.
     */
    static IdentityLoginRefreshResponseBody fromJson(@NonNull String refreshResponseJson) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(refreshResponseJson, IdentityLoginRefreshResponseBody.class);
    }
}
