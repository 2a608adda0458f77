/*
 * Holds the fields Gson reads from an account service JSON reply, each mapped by its JSON name.
 */
package com.dranotix.presencesdk.login;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class ModernAccountResponse {
    @SerializedName("accessToken")
    private String mAccessToken;
    @SerializedName("expiresAt")
    private long mExpiresAt;
    @SerializedName("refreshToken")
    private String mRefreshToken;
    @SerializedName("idToken")
    private String mIdToken;
    @SerializedName("hmacUserId")
    private String mHmacUserId;
    @SerializedName("doNotSell")
    private boolean mDoNotSell;

    /**
     * Creates a new Gson on each call. Fields missing from the JSON keep their defaults: null for
     * strings, 0 for the long and false for the boolean.
     */
    static ModernAccountResponse fromJson(@NonNull final String response){
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, ModernAccountResponse.class);
    }
    String getAccessToken() { return mAccessToken; }
    /**
     * Returns the value read from expiresAt. ModernAccountApi multiplies it by 1000 and halves it
     * to compute the stored expiry time.
     */
    long getExpiresIn() { return mExpiresAt; }
    String getRefreshToken() { return mRefreshToken; }
    String getHmacId() { return mHmacUserId; }
    String getIdToken() { return mIdToken; }
    boolean isDoNotSell() { return mDoNotSell; }

}
