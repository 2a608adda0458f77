package com.dranotix.presencesdk.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Gson mapping of the OAuth token response. String fields stay null when their key is absent.
 */
class TmxLoginResponseBody {

    @SerializedName("token_type")
    @Nullable
    String mTokenType;

    @SerializedName("access_token")
    @Nullable
    String mAccessToken;

    /**
     * A primitive long, so a missing expires_in reads as 0, not null.
     */
    @SerializedName("expires_in")
    long mExpiresIn;

    @SerializedName("refresh_token")
    @Nullable
    String mRefreshToken;

    @SerializedName("member_id")
    @Nullable
    String mMemberId;


    /**
     * Getter function.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Getter function.
     */
    public String getRefershToken() {
        return mRefreshToken;
    }

    /**
     * Getter function.
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    /**
     * Getter function.
     */
    public String getMemberId() {
        return mMemberId;
    }


    /**
     * Convert a json string to TmxLoginResponseBody object
     * @param response a serialized json string
     * @return a TmxLoginResponseBody object if success; null otherwise
     */
    static TmxLoginResponseBody fromJson(@NonNull String response) {
        Gson gson = new GsonBuilder().create();
        // Empty input yields null. Malformed JSON throws JsonSyntaxException.
        return gson.fromJson(response, TmxLoginResponseBody.class);
    }
}
