/*
 * Holds one configuration set as Gson maps it from the server's JSON, and is also the object that
 * the local cache serializes to disk. Every field is a String, including flags, colours and
 * counts, so callers parse values such as "true" or a batch size themselves. A key missing from
 * the JSON leaves its field null, and JSON keys without a matching SerializedName are ignored.
 * Gson fills the public fields directly through reflection, so renaming a Java field is harmless,
 * but changing an annotation value breaks the mapping.
 */
package com.dranotix.presencesdk.login.apigee;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class that will hold the configuration for one team/host, this object will be populated by GSON
 * from the apigee response keys named in the {@link SerializedName} annotations.
 */
public final class TmxGetApigeeResponseBody implements Serializable {

    /**
     * Must stay fixed so that cache files written earlier still deserialize; changing it makes
     * Java serialization reject those files.
     */
    static final long serialVersionUID = 483512842284924276L;

    @SerializedName("teamConsumerSecret")
    public String mTeamConsumerSecret;

    @SerializedName("teamConsumerKey")
    public String mTeamConsumerKey;

    @SerializedName("teamRedirectURL")
    public String mTeamRedirectUrl;

    @SerializedName("teamApiKey")
    public String mTeamApiKey;

    @SerializedName("teamVenueId")
    public String mTeamVenueId;

    @SerializedName("teamAttractionId")
    public String mTeamAttractionId;

    @SerializedName("hostConsumerSecret")
    public String mHostConsumerSecret;

    @SerializedName("hostConsumerKey")
    public String mHostConsumerKey;

    @SerializedName("hostRedirectURL")
    public String mHostRedirectUrl;

    @SerializedName("uwdKey")
    public String mUwdKey;

    /**
     * Flag kept as raw text; any conversion to a boolean happens where it is read.
     */
    @SerializedName("prefetchEnabled")
    public String mPrefetchEnabled;

    @SerializedName("analyticsEnabled")
    public String mAnalyticsEnabled;

    /**
     * Number kept as text, so a non-numeric value passes through here and only fails wherever it
     * is parsed.
     */
    @SerializedName("analyticsBatchSize")
    public String mAnalyticsBatchSize;

    @SerializedName("enableBarcodeV2")
    public String mEnableBarcodeV2;

    @SerializedName("timePool")
    public String mTimePool;

    @SerializedName("gameDayEnabled")
    public String mGameDayEnabled;

    @SerializedName("gameDayRedirectURL")
    public String mGameDayUrl;

    @SerializedName("accountSwitchEnabled")
    public String mAccountSwitchEnabled;

    @SerializedName("brandLogo")
    public String mBrandLogoUrl;

    @SerializedName("typeFace")
    public String mTypeFace;

    @SerializedName("locale")
    public String mLocale;

    @SerializedName("dualLoginIdentityEnabled")
    public String mDualLoginIdentityEnabled;

    @SerializedName("hostLoginIdentityEnabled")
    public String mHostLoginIdentityEnabled;

    @SerializedName("archticsLoginIdentityEnabled")
    public String mArchticsLoginIdentityEnabled;

    @SerializedName("hostLoginModernAccountsEnabled")
    public String mHostLoginModernAccountsEnabled;

    @SerializedName("archticsLoginModernAccountsEnabled")
    public String mArchticsLoginModernAccountsEnabled;

    @SerializedName("modernAccountsRedirectScheme")
    public String mModernAccountsRedirectScheme;

    @SerializedName("mfaHostEnabled")
    public String mMfaHostEnabled;

    @SerializedName("mfaArchticsEnabled")
    public String mMfaArchticsEnabled;

    @SerializedName("mfaAndroidClientId")
    public String mMfaAndroidClientId;

    @SerializedName("modernAccountsScope")
    public String mModernAccountsScope;

    @SerializedName("modernAccountsClientId")
    public String mModernAccountsClientId;

    @SerializedName("archticsModernAccountsClientId")
    public String mArchticsModernAccountsClientId;

    @SerializedName("modernAccountsVisualPresets")
    public String mModernAccountsVisualPresets;

    @SerializedName("archticsModernAccountsVisualPresets")
    public String mArchticsModernAccountsVisualPresets;

    @SerializedName("archticsModernAccountsScope")
    public String mArchticsModernAccountsScope;

    @SerializedName("archticsModernAccountsIntSiteToken")
    public String mArchticsModernAccountsIntSiteToken;

    @SerializedName("archticsModernAccountsIntegratorId")
    public String mArchticsModernAccountsIntegratorId;

    @SerializedName("archticsModernAccountsPlacementId")
    public String mArchticsModernAccountsPlacementId;

    @SerializedName("modernAccountsIntSiteToken")
    public String mModernAccountsIntSiteToken;

    @SerializedName("modernAccountsIntegratorId")
    public String mModernAccountsIntegratorId;

    @SerializedName("modernAccountsPlacementId")
    public String mModernAccountsPlacementId;

    @SerializedName("launchURL")
    public String mLaunchURL;

    @SerializedName("webviewURL")
    public String mWebviewURL;

    /**
     * The dot is part of the key name: Gson matches a top-level JSON key spelled exactly
     * "f_ui.loginTitle", not a nested object.
     */
    @SerializedName("f_ui.loginTitle")
    public String mDualLoginParamTitle;

    @SerializedName("f_ui.loginSubtitle")
    public String mDualLoginParamSubTitle;

    @SerializedName("f_ui.loginTitleLogo")
    public String mDualLoginParamLogo;

    @SerializedName("fanWalletEnabled")
    public String mFanWalletEnabled;

    @SerializedName("fanEducationBackgroundColor")
    public String mFanEducationBackgroundColor;

    @SerializedName("fanEducationTintColor")
    public String mFanEducationTintColor;

    @SerializedName("transferTipEnabled")
    public String mTransferTipEnabled;

    @SerializedName("resaleTipEnabled")
    public String mResaleTipEnabled;

    /**
     * A no-argument constructor lets Gson and callers create an instance with every field left
     * null.
     */
    @SuppressWarnings("WeakerAccess")
    public TmxGetApigeeResponseBody() {
    }

    /**
     * Builds a fresh Gson for each call; blank or null-literal input yields null, which callers
     * treat as a failed response.
     */
    public static TmxGetApigeeResponseBody fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, TmxGetApigeeResponseBody.class);
    }
}
