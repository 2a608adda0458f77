/*
 * Parses a JSON body with Gson into an object holding only the secret_key string.
 */
package com.dranotix.presencesdk.eventlist;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

class TmxMemberSecretResponseBody {
    @SerializedName("secret_key")
    String mSecretKey;

    static TmxMemberSecretResponseBody fromJson(String json) {
        return new Gson().fromJson(json, TmxMemberSecretResponseBody.class);
    }
}
