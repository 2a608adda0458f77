/*
 * Holds a set of remote configuration values read from JSON, where fromJson runs Gson over the
 * text and fills the public String fields, each matched to its JSON key by the @SerializedName
 * annotation rather than by the field name. Every field is a String, including flags and counts,
 * so code reading them must parse the text itself. Keys missing from the JSON leave their field
 * null, and JSON keys with no matching field are skipped. Serializable with a fixed
 * serialVersionUID, so the object can go through Java serialization while later field changes stay
 * stream compatible.
 */
package com.dranotix.presencesdk.login.apigee;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @exclude
 */
public final class TmxGetApigeeResponseBody implements Serializable {

    //Static variable to prevent the class version mismatch issue
    static final long serialVersionUID = 483512842284924276L;
    /**
     * Team and host values sit in separate key, secret and redirect fields, so each backend's
     * settings are read independently.
     */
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
     * Flags stay text: Gson turns a JSON true into the string "true", so a check must compare
     * strings or parse, and null means the key was absent.
     */
    @SerializedName("prefetchEnabled")
    public String mPrefetchEnabled;
    @SerializedName("analyticsEnabled")
    public String mAnalyticsEnabled;
    /**
     * A JSON number is kept as text too, for example 50 arrives as "50", so the reader must parse
     * it and handle null or non-numeric input.
     */
    @SerializedName("analyticsBatchSize")
    public String mAnalyticsBatchSize;
    @SerializedName("enableBarcodeV2")
    public String mEnableBarcodeV2;
    @SerializedName("timePool")
    public String mTimePool;
    // Game day feature
    @SerializedName("gameDayEnabled")
    public String mGameDayEnabled;
    @SerializedName("gameDayRedirectURL")
    public String mGameDayUrl;
    @SerializedName("accountSwitchEnabled")
    public String mAccountSwitchEnabled;
    // Branding
    @SerializedName("brandLogo")
    public String mBrandLogoUrl;
    @SerializedName("typeFace")
    public String mTypeFace;
    @SerializedName("locale")
    public String mLocale;
    // Dual Identity Login Param
    @SerializedName("dualLoginIdentityEnabled")
    public String mDualLoginIdentityEnabled;
    // Dual Identity Host Config
    @SerializedName("hostLoginIdentityEnabled")
    public String mHostLoginIdentityEnabled;
    // Dual Identity Archtics Config
    @SerializedName("archticsLoginIdentityEnabled")
    public String mArchticsLoginIdentityEnabled;
    // Modern accounts for host in ticketmaster
    @SerializedName("hostLoginModernAccountsEnabled")
    public String mHostLoginModernAccountsEnabled;
    // Modern accounts for archtics in ticketmaster
    @SerializedName("archticsLoginModernAccountsEnabled")
    public String mArchticsLoginModernAccountsEnabled;
    // Redirect scheme for ModernAccounts
    @SerializedName("modernAccountsRedirectScheme")
    public String mModernAccountsRedirectScheme;
    // Enable Multi-Factor Authentication (MFA)
    @SerializedName("mfaHostEnabled")
    public String mMfaHostEnabled;
    @SerializedName("mfaArchticsEnabled")
    public String mMfaArchticsEnabled;
    @SerializedName("mfaAndroidClientId")
    public String mMfaAndroidClientId;
    // Host AIMS configs
    @SerializedName("modernAccountsScope")
    public String mModernAccountsScope;
    @SerializedName("modernAccountsClientId")
    public String mModernAccountsClientId;
    // Archtics AIMS configs
    @SerializedName("archticsModernAccountsClientId")
    public String mArchticsModernAccountsClientId;
    @SerializedName("modernAccountsVisualPresets")
    public String mModernAccountsVisualPresets;
    @SerializedName("archticsModernAccountsVisualPresets")
    public String mArchticsModernAccountsVisualPresets;
    @SerializedName("archticsModernAccountsScope")
    public String mArchticsModernAccountsScope;

    /**
     * Archtics settings mirror the host ones: each archticsModernAccounts key here has a
     * same-named modernAccounts counterpart below, and both sets must be changed together to keep
     * them parallel.
     */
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
    // Param that drives title in dual login view
    @SerializedName("f_ui.loginTitle")
    public String mDualLoginParamTitle;
    // Param that drives subtitle in dual login view
    @SerializedName("f_ui.loginSubtitle")
    public String mDualLoginParamSubTitle;
    // Param that drives logo in dual login view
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
     * The JSON key is usesResaleSdk while the field name differs, which works only because the
     * annotation string, not the field name, picks the key.
     */
    @SerializedName("usesResaleSdk")
    public String mUseResaleSdk;
    @SerializedName("disableQuickLogin")
    public String mDisableQuickLogin;


    /**
     * Builds a new Gson on each call; a null input returns null, and malformed JSON throws
     * JsonSyntaxException instead of returning a partly filled object.
     */
    public static TmxGetApigeeResponseBody fromJson(String jsonString) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonString, TmxGetApigeeResponseBody.class);
    }
}
