/*
 * Holds member data parsed from a JSON response. Gson fills each nullable field from the JSON key
 * named in its @SerializedName, so the Java field names need not match the keys. fromJson is the
 * single entry point that builds an instance from a string.
 */
package com.dranotix.presencesdk.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class TmxGetMemberResponseBody {
    private static final String TAG = TmxGetMemberResponseBody.class.getSimpleName();
    /**
     * The JSON key is umember_token, and the field is filled only under that exact key.
     */
    @SerializedName("umember_token")
    @Nullable
    String mMemberToken;

    @SerializedName("member_id")
    @Nullable
    String mMemberId;

    @SerializedName("client_id")
    @Nullable
    String mClientId;

    @SerializedName("client_cert_id")
    @Nullable
    String mClientCertId;

    @SerializedName("username")
    @Nullable
    String mUserName;

    /**
     * Convert a json string to TmxGetMemberResponseBody object
     * @param response a serialized json string
     * @return a TmxGetMemberResponseBody object if success; null otherwise
     */
    static TmxGetMemberResponseBody fromJson(@NonNull String response) {
        Gson gson = new GsonBuilder().create();
        // Fields whose keys are absent from the JSON stay null, so callers must check each one.
        return gson.fromJson(response, TmxGetMemberResponseBody.class);
    }
}
