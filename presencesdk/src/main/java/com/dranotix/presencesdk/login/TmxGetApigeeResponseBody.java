/*
 * Carries team and host configuration values parsed from a JSON response, with Gson filling each
 * field from the key in its @SerializedName. Being Serializable, a parsed instance can be written
 * whole through Java serialization. fromJson builds it from a string.
 */
package com.dranotix.presencesdk.login;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TmxGetApigeeResponseBody implements Serializable {
    @SerializedName("teamConsumerSecret")
    String mTeamConsumerSecret;

    @SerializedName("teamConsumerKey")
    String mTeamConsumerKey;
    @SerializedName("teamRedirectURL")
    String mTeamRedirectUrl;
    @SerializedName("teamApiKey")
    String mTeamApiKey;
    @SerializedName("teamVenueId")
    String mTeamVenueId;
    @SerializedName("teamAttractionId")
    String mTeamAttractionId;
    @SerializedName("hostConsumerSecret")
    String mHostConsumerSecret;
    @SerializedName("hostConsumerKey")
    String mHostConsumerKey;
    @SerializedName("hostRedirectURL")
    String mHostRedirectUrl;
    @SerializedName("uwdKey")
    String mUwdKey;
    /**
     * Flags like this one are kept as strings, not booleans, so callers see the exact text the
     * server sent.
     */
    @SerializedName("prefetchEnabled")
    String prefetchEnabled;
    @SerializedName("enableBarcodeV2")
    String mEnableBarcodeV2;
    @SerializedName("gameDayEnabled")
    String gameDayEnabled;
    @SerializedName("gameDayRedirectURL")
    String gameDayUrl;
    @SerializedName("accountSwitchEnabled")
    String accountSwitchEnabled;
    @SerializedName("barcodeV2HowToURL")
    String barcodeV2HowToURL;
    @SerializedName("brandLogo")
    String brandLogoUrl;
    @SerializedName("typeFace")
    String typeFace;
    @SerializedName("locale")
    String locale;
    @SerializedName("dualLoginIdentityEnabled")
    String dualLoginIdentityEnabled;
    @SerializedName("hostLoginIdentityEnabled")
    String hostLoginIdentityEnabled;
    @SerializedName("archticsLoginIdentityEnabled")
    String archticsLoginIdentityEnabled;
    /**
     * A fixed serialVersionUID lets stored instances keep loading after compatible changes to the
     * fields.
     */
    static final long serialVersionUID = 483512842284924276L;

    /**
     * Keys missing from the JSON leave their fields null.
     */
    static TmxGetApigeeResponseBody fromJson(String response) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxGetApigeeResponseBody.class);
    }
}
