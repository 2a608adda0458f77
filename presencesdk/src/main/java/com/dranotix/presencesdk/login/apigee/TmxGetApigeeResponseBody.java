/*
 * Holds the config values returned by the keys endpoint, filled by Gson from the JSON body in
 * fromJson and handed to ConfigResponseCallback.onSuccess by the repositories. Each field is a
 * public String mapped to its JSON key through @SerializedName. That includes flags such as
 * prefetchEnabled and counts such as analyticsBatchSize, so readers parse those values themselves.
 * A key missing from the JSON leaves its field null. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.dranotix.presencesdk.login.apigee;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class TmxGetApigeeResponseBody implements Serializable {
    /**
     * Keeping this value fixed lets Java deserialize instances written by an earlier build as long
     * as the fields stay compatible; changing it makes older serialized data fail to load with
     * InvalidClassException.
     */
    @SuppressWarnings("WeakerAccess")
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
     * Gson reads a JSON boolean or number into this String field as its text, so true arrives as
     * the string true; a nested object or array here would make parsing fail.
     */
    @SerializedName("prefetchEnabled")
    public String mPrefetchEnabled;
    @SerializedName("analyticsEnabled")
    public String mAnalyticsEnabled;
    /**
     * Kept as text like the flags, so a caller needing a number must parse it and handle a missing
     * or non-numeric value.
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
     * Gson matches this whole name, dot included, against a top-level key; it does not look inside
     * a nested f_ui object.
     */
    @SerializedName("f_ui.loginTitle")
    public String mDualLoginParamTitle;
    @SerializedName("f_ui.loginSubtitle")
    public String mDualLoginParamSubTitle;
    @SerializedName("f_ui.loginTitleLogo")
    public String mDualLoginParamLogo;
    @SerializedName("fanWalletEnabled")
    public String mFanWalletEnabled;
    /**
     * Whether host tickets are posted and edited through the resale SDK's screens.
     */
    @SerializedName("usesResaleSdk")
    public String mUseResaleSdk;
    @SerializedName("fanEducationBackgroundColor")
    public String mFanEducationBackgroundColor;
    @SerializedName("fanEducationTintColor")
    public String mFanEducationTintColor;
    @SerializedName("transferTipEnabled")
    public String mTransferTipEnabled;
    @SerializedName("resaleTipEnabled")
    public String mResaleTipEnabled;
    @SerializedName("disableQuickLogin")
    public String mDisableQuickLogin;
    @SerializedName("venueNextDisabled")
    public String mVenueNextDisabled;
    @SerializedName("sportXRConsumerKey")
    public String mSportXRConsumerKey;
    @SerializedName("sportXRTenantId")
    public String mSportXRTenantId;
    @SerializedName("sportXRRedirectScheme")
    public String mSportXRRedirectScheme;
    @SerializedName("sportXRScope")
    public String mSportXRScope;
    @SerializedName("externalModulesEnabled")
    public String mExternalModulesEnabled;

    /**
     * Returns null when response is empty or is the JSON literal null, and ignores unknown keys in
     * the body. A body that is not valid JSON for this class raises a JsonSyntaxException rather
     * than returning null.
     */
    public static TmxGetApigeeResponseBody fromJson(String response) {
        // A new Gson instance with default settings is built on every call, so only the
        // @SerializedName names decide the key mapping.
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxGetApigeeResponseBody.class);
    }
}
