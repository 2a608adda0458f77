package com.dranotix.presencesdk.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * This class is used to serialize the json response from the getmember API.
 * <p>
 * Each field has annotation @SerializedName("field-name"), indicating that the expected json response
 * (beginning with "{") has the field name on the left hand side followed by the key value.
 */
public class TmxGetMemberResponseBody
{

    private static final String TAG = TmxGetMemberResponseBody.class.getSimpleName();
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
    @SerializedName("umember_token")
    @Nullable
    String mMemberToken;

    /**
     * Keys absent from the reply leave their fields null. A body that is only a JSON null returns
     * null, and malformed JSON makes Gson throw.
     */
    static TmxGetMemberResponseBody fromJson(@NonNull String response)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxGetMemberResponseBody.class);
    }
}
