/*
 * Holds the SDK-wide login and feature configuration in one process-wide instance and fills it
 * from a config response chosen by consumer key. getApigeeKeys stores the caller's key and display
 * name and asks a ConfigRepoManager, which combines a cached local repo and a network repo, for
 * config. A valid response then goes through checkCreds and processApigeeResponse, which copy it
 * into public fields, private flags, the login configuration manager and several global helpers,
 * and weakly held listeners are told the result. forceRefreshApigeeConfig and
 * getCachedApigeeDataAndSet reuse the same processing without notifying listeners, while
 * checkApigeeKeys only validates a key for a single caller. getApigeeKeys also starts a device id
 * lookup while none is stored, and getAdvertiserId serves the result.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.device.IdEncryptionRepo;
import com.dranotix.presencesdk.device.IdEncryptionRepoImpl;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.localization.LocalizationFacade;
import com.dranotix.presencesdk.login.apigee.ConfigRepo;
import com.dranotix.presencesdk.login.apigee.ConfigRepoManager;
import com.dranotix.presencesdk.login.apigee.ConfigResponseCallback;
import com.dranotix.presencesdk.login.apigee.LocalConfigRepo;
import com.dranotix.presencesdk.login.apigee.RemoteConfigRepo;
import com.dranotix.presencesdk.login.apigee.TmxGetApigeeResponseBody;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.login.config.TmxLoginConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most fields are written by processApigeeResponse on whichever thread the repo callback runs on.
 * Many are public and can be read directly, so a new setting needs both a field here and a parse
 * step there.
 */
public final class ConfigManager {

    private static final String TAG = "ConfigManager";

    /**
     * Font name used until a response carries a non-empty typeface; an empty value in a later
     * response never clears it.
     */
    public String mTypeFace = "presence_sdk_averta";
    /**
     * Unlike most flags here, an empty analytics value in the response keeps the current value
     * instead of resetting it, so this stays true unless a response explicitly sets it false.
     */
    public boolean mIsAnalyticsEnabled = true; //default is true

    public boolean mPrefetchEnabled = false;
    public boolean mBarcodeV2Enabled = false;
    public boolean mUseNewAccountManger = false;
    public boolean mDualLoginIdentityEnabled = false;
    public boolean mHostLoginIdentityEnabled = false;
    public boolean mArchticsLoginIdentityEnabled = false;

    public boolean mHostLoginModernAccountsEnabled = false;
    public boolean mMfaHostEnabled = false;
    public boolean mMfaArchticsEnabled = false;
    /**
     * The modern accounts strings in this group and the next are only overwritten by non-empty
     * response values, so a value from an earlier response survives a later response that omits
     * it; mModernAccountsRedirectScheme is the exception and falls back to a constant.
     */
    public String mModernAccountsScope;
    public String mModernAccountsRedirectScheme;
    public String mModernAccountsClientId;
    public String mModernAccountsVisualPresets;
    public String mModernAccountsIntSiteToken;
    public String mModernAccountsIntegratorId;
    public String mModernAccountsPlacementId;
    public String mMfaAndroidClientId;

    public boolean mArchticsLoginModernAccountsEnabled = false;
    public String mArchticsModernAccountsClientId;
    public String mArchticsModernAccountsVisualPresets;
    public String mArchticsModernAccountsScope;
    public String mArchticsModernAccountsIntSiteToken;
    public String mArchticsModernAccountsIntegratorId;
    public String mArchticsModernAccountsPlacementId;
    /**
     * Consumer key from the last getApigeeKeys call; forceRefreshApigeeConfig refuses to run while
     * it is null or empty.
     */
    private String mConsumerKey;
    /**
     * Repo shared by every fetch path. Its consumer key is mutable state, so each caller sets it
     * right before requesting.
     */
    private ConfigRepo mConfigRepo;
    private TmxLoginConfigManager mLoginConfigManager;
    private final Context mContext;
    private LocalizationFacade mLocalizationFacade;

    private String mTeamDisplayName;
    private String mTeamDisplayLogoURL;
    /**
     * Listeners are held weakly, so registration alone does not keep them alive. The copy-on-write
     * list lets notifyPresenceSdkConfigResult iterate while other threads register or unregister.
     */
    private List<WeakReference<PresenceSdkConfigListener>> mConfigListeners = new CopyOnWriteArrayList<>();
    private static ConfigManager mInstance;
    /**
     * Holds the isReady value of the last notification, and becomes true after a successful forced
     * refresh; read without locking through isApigeeEntryPresent.
     */
    private AtomicBoolean mApigeeEntryPresent = new AtomicBoolean(false);
    private boolean mAccountSwitchEnabled;

    private String mDualLoginParamLogo;
    private String mDualLoginParamTitle;
    private String mDualLoginParamSubTitle;
    private boolean fanWalletEnabled;
    private boolean mTransferTipEnabled;
    private boolean mResaleTipEnabled;
    private boolean mUseResaleSdk;

    /**
     * Defaults come from color resources in the constructor; a parseable response color replaces
     * them.
     */
    @ColorInt
    private int addToPhoneBannerBackgroundColor;
    @ColorInt
    private int addToPhoneBannerStrokeColor;
    private Map<String, String> mHostLoginQueryParams = new HashMap<>();
    private Map<String, String> mArchticsLoginQueryParams = new HashMap<>();
    /**
     * The quick login switches are set by the host app through setters, while mDisableQuickLogin
     * comes only from the config response.
     */
    private boolean mQuickLogin = true;
    private boolean mAutoQuickLogin = true;
    private boolean mDisableQuickLogin = false;
    /**
     * Static, so one stored id is shared by all calls; it is written asynchronously by the device
     * id callbacks in getApigeeKeys.
     */
    private static String mDeviceId;

    /**
     * Lazily creates the single instance under the class lock. Only the application context is
     * kept, so passing an Activity does not tie the singleton to that Activity's lifetime; later
     * calls ignore their context argument.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Builds the config repo chain: a local repo over an object file store, a remote repo that is
     * given the unique user id, app label and version name, and a ConfigRepoManager that combines
     * both.
     */
    private ConfigManager(Context context) {
        mContext = context;
        mLoginConfigManager = new TmxLoginConfigManager(context);

        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<>(mContext);
        ConfigRepo localRepo = new LocalConfigRepo(cacheFile);

        TmxNetworkRequestQueue tmxNetworkRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        String uniqueUserId = DeviceIdUtils.getUniqueUserId(mContext);
        String appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        // Stays empty when the package lookup fails, so construction continues with an empty
        // version instead of aborting.
        String appVersion = "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to retrieve app version name. Exception = " + ex.getMessage());
        }

        ConfigRepo remoteRepo = new RemoteConfigRepo(mContext, tmxNetworkRequestQueue, uniqueUserId, appName, appVersion);

        mConfigRepo = new ConfigRepoManager(mContext, localRepo, remoteRepo);

        mLocalizationFacade = new LocalizationFacade(mContext);
        addToPhoneBannerBackgroundColor = context.getResources().getColor(R.color.presence_sdk_add_to_phone_banner_background_default);
        addToPhoneBannerStrokeColor = context.getResources().getColor(R.color.presence_sdk_add_to_phone_banner_stroke_default);
    }

    /**
     * Returns the id stored by the device id lookup once it has finished. Before that, or if
     * getApigeeKeys never ran, each call computes the unique user id directly.
     */
    public String getAdvertiserId() {
        if (mDeviceId != null) {
            return mDeviceId;
        }
        return DeviceIdUtils.getUniqueUserId(mContext);
    }

    String getRequestedConsumerKey() {
        return mConsumerKey;
    }

    /**
     * Registering does not replay a past result. A listener added after a notification only hears
     * the next one, so isApigeeEntryPresent is the way to read the current state.
     */
    public void registerConfigListener(PresenceSdkConfigListener configListener) {
        Log.d(TAG, "configListener registered");
        CommonUtils.registerListenerWeakReference(mConfigListeners, configListener);
    }

    public void unregisterConfigListener(PresenceSdkConfigListener configListener) {
        Log.d(TAG, "configListener Unregistered");
        CommonUtils.unregisterListenerWeakReference(mConfigListeners, configListener);
    }

    public boolean isApigeeEntryPresent() {
        return mApigeeEntryPresent.get();
    }

    /**
     * Main entry point. It records the key, display name and account manager flag before the
     * request, so later refreshes and getters can use them even if the fetch fails. It then
     * fetches config, which reports to listeners through notifyPresenceSdkConfigResult, and starts
     * the device id lookup.
     */
    public void getApigeeKeys(final String consumerKey, final String displayName, final boolean useNewAccountManger) {
        Log.d(TAG, "getApigeeKeys() called with: consumerKey = [" + consumerKey + "], displayName = [" + displayName + "], useNewAccountManger = [" + useNewAccountManger + "]");
        mTeamDisplayName = displayName;
        mConsumerKey = consumerKey;
        mUseNewAccountManger = useNewAccountManger;

        // Must come before getApigeeKeys on the repo, because that call takes only a callback and
        // the repo works from the key it holds.
        mConfigRepo.setConsumerKey(consumerKey);
        mConfigRepo.getApigeeKeys(new ConfigResponseCallback() {
            @Override
            public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                // Any success callback reports isReady true, but only a body that passes
                // checkCreds is applied. A body that fails checkCreds is tagged MISSING_DATA and a
                // null body EMPTY_RESPONSE. Listeners still get onPresenceSdkConfigSuccessful in
                // both cases, and previously applied values stay in place.
                if (tmxGetApigeeResponseBody != null) {
                    if (checkCreds(tmxGetApigeeResponseBody)) {
                        processApigeeResponse(tmxGetApigeeResponseBody, displayName);
                        notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.EMPTY_MESSAGE, "apigee comes, date is Okay!");
                    } else {
                        notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.MISSING_DATA, "apigee comes, data credCheck is failed, got from cache");
                    }
                } else {
                    notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.EMPTY_RESPONSE, "apigee comes, data credCheck is failed, got from cache");
                }
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError() called");
                // Only a repo error reports failure: each listener receives the SERVER_ERROR
                // message and the entry-present flag is cleared.
                notifyPresenceSdkConfigResult(false, ConfigRepoManager.ApigeeError.SERVER_ERROR, "apigee failed");
            }
        });

        // Runs only while no device id is stored, and each call in that window builds a new repo
        // and a new single-thread executor. The current connectivity state is passed to
        // getDeviceId, and either callback writes the static mDeviceId.
        if (mDeviceId == null) {
            IdEncryptionRepo idEncryptionRepo = new IdEncryptionRepoImpl(mContext, DeviceIdUtils.getUniqueUserId(mContext),
                    TmxNetworkRequestQueue.getInstance(mContext), Executors.newSingleThreadExecutor());
            boolean isConnected = TmxNetworkUtil.isDeviceConnected(mContext);
            idEncryptionRepo.getDeviceId(isConnected, new IdEncryptionRepoImpl.Callback() {
                @Override
                public void onAdvertiserIdRetrieved(String advertisingId) {
                    Log.d(TAG, "onAdvertiserIdRetrieved() called with: advertisingId = [" + advertisingId + "]");
                    mDeviceId = advertisingId;
                }

                @Override
                public void onFallbackToDeviceId(String uuid) {
                    Log.d(TAG, "onFallbackToDeviceId() called with: uuid = [" + uuid + "]");
                    // The fallback uuid is stored exactly like an advertising id, so
                    // getAdvertiserId cannot tell them apart afterwards.
                    mDeviceId = uuid;
                }
            });
        }
    }

    /**
     * Copies one response into this instance and into global helpers; the live fetch, forced
     * refresh and cache paths all share it. Boolean values go through Boolean.parseBoolean, so
     * only a case-insensitive "true" enables a flag: "TRUE" gives true, while "yes" or "1" gives
     * false.
     */
    private void processApigeeResponse(TmxGetApigeeResponseBody apigeeResponseBody, String displayName) {
        Log.d(TAG, "processApigeeResponse() called with: apigeeResponseBody = [" + apigeeResponseBody + "], displayName = [" + displayName + "]");
        // An empty locale clears any forced locale, "en-AU" in any letter case is forced, and any
        // other value leaves the saved forced locale as it was. Localization is rebuilt afterwards
        // so strings follow the outcome.
        if (TextUtils.isEmpty(apigeeResponseBody.mLocale)) {
            LocaleHelper.saveForcedLocale(mContext, null);
        } else if ("en-AU".equalsIgnoreCase(apigeeResponseBody.mLocale)) {
            LocaleHelper.saveForcedLocale(mContext, apigeeResponseBody.mLocale);
        }
        mLocalizationFacade.buildLocalization();

        BrandLogoHelper.setBrandLogoUrl(mContext, apigeeResponseBody.mTeamConsumerKey, apigeeResponseBody.mBrandLogoUrl);

        // The host and team login configurations are both replaced on every call. checkCreds
        // passes when only one side is complete, so the other side can be stored with empty
        // values.
        TMLoginConfiguration hostConfig =
                new TMLoginConfiguration(apigeeResponseBody.mHostConsumerKey,
                        apigeeResponseBody.mHostConsumerSecret,
                        apigeeResponseBody.mHostRedirectUrl,
                        apigeeResponseBody.mUwdKey,
                        apigeeResponseBody.mLaunchURL,
                        apigeeResponseBody.mWebviewURL);
        mLoginConfigManager.setHostLoginConfiguration(hostConfig);
        // The team configuration also carries the display name passed in, which differs by path:
        // the getApigeeKeys argument, mTeamDisplayName on a refresh, or the value given by the
        // cache caller.
        TMLoginConfiguration teamConfig =
                new TMLoginConfiguration(apigeeResponseBody.mTeamConsumerKey,
                        apigeeResponseBody.mTeamConsumerSecret,
                        apigeeResponseBody.mTeamRedirectUrl,
                        apigeeResponseBody.mUwdKey,
                        apigeeResponseBody.mTeamApiKey,
                        displayName,
                        apigeeResponseBody.mTeamVenueId,
                        apigeeResponseBody.mTeamAttractionId);
        mLoginConfigManager.setArchticsLoginConfiguration(teamConfig);

        // Flag pattern used below: an empty value resets the flag to a fixed default. A later
        // response that omits a key therefore returns that feature to its default instead of
        // keeping the old value.
        if (!TextUtils.isEmpty(apigeeResponseBody.mEnableBarcodeV2)) {
            mBarcodeV2Enabled = Boolean.parseBoolean(apigeeResponseBody.mEnableBarcodeV2);
        } else {
            mBarcodeV2Enabled = false;
        }

        if (!TextUtils.isEmpty(apigeeResponseBody.mTypeFace)) {
            mTypeFace = apigeeResponseBody.mTypeFace;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mDualLoginIdentityEnabled)) {
            mDualLoginIdentityEnabled = Boolean.parseBoolean(apigeeResponseBody.mDualLoginIdentityEnabled);
        } else {
            mDualLoginIdentityEnabled = false;
        }
        // This flag and the transfer and resale tip flags further down default to true when the
        // response omits them; the other flags that follow this pattern default to false.
        if (!TextUtils.isEmpty(apigeeResponseBody.mHostLoginIdentityEnabled)) {
            mHostLoginIdentityEnabled = Boolean.parseBoolean(apigeeResponseBody.mHostLoginIdentityEnabled);
        } else {
            mHostLoginIdentityEnabled = true;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsLoginIdentityEnabled)) {
            mArchticsLoginIdentityEnabled = Boolean.parseBoolean(apigeeResponseBody.mArchticsLoginIdentityEnabled);
        } else {
            mArchticsLoginIdentityEnabled = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mHostLoginModernAccountsEnabled)) {
            mHostLoginModernAccountsEnabled = Boolean.parseBoolean(apigeeResponseBody.mHostLoginModernAccountsEnabled);
        } else {
            mHostLoginModernAccountsEnabled = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsLoginModernAccountsEnabled)) {
            mArchticsLoginModernAccountsEnabled = Boolean.parseBoolean(apigeeResponseBody.mArchticsLoginModernAccountsEnabled);
        } else {
            mArchticsLoginModernAccountsEnabled = false;
        }
        // From here on, optional strings are only overwritten when non-empty. The redirect scheme
        // alone falls back to TmxGlobalConstants.MODERN_ACCOUNTS_REDIRECT_SCHEME when missing.
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsRedirectScheme)) {
            mModernAccountsRedirectScheme = apigeeResponseBody.mModernAccountsRedirectScheme;
        } else {
            mModernAccountsRedirectScheme = TmxGlobalConstants.MODERN_ACCOUNTS_REDIRECT_SCHEME;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsScope)) {
            mModernAccountsScope = apigeeResponseBody.mModernAccountsScope;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsClientId)) {
            mModernAccountsClientId = apigeeResponseBody.mModernAccountsClientId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsClientId)) {
            mArchticsModernAccountsClientId = apigeeResponseBody.mArchticsModernAccountsClientId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsVisualPresets)) {
            mModernAccountsVisualPresets = apigeeResponseBody.mModernAccountsVisualPresets;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsVisualPresets)) {
            mArchticsModernAccountsVisualPresets = apigeeResponseBody.mArchticsModernAccountsVisualPresets;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsScope)) {
            mArchticsModernAccountsScope = apigeeResponseBody.mArchticsModernAccountsScope;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsIntSiteToken)) {
            mArchticsModernAccountsIntSiteToken = apigeeResponseBody.mArchticsModernAccountsIntSiteToken;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsIntegratorId)) {
            mArchticsModernAccountsIntegratorId = apigeeResponseBody.mArchticsModernAccountsIntegratorId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mArchticsModernAccountsPlacementId)) {
            mArchticsModernAccountsPlacementId = apigeeResponseBody.mArchticsModernAccountsPlacementId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsIntSiteToken)) {
            mModernAccountsIntSiteToken = apigeeResponseBody.mModernAccountsIntSiteToken;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsIntegratorId)) {
            mModernAccountsIntegratorId = apigeeResponseBody.mModernAccountsIntegratorId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mModernAccountsPlacementId)) {
            mModernAccountsPlacementId = apigeeResponseBody.mModernAccountsPlacementId;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mMfaHostEnabled)) {
            mMfaHostEnabled = Boolean.parseBoolean(apigeeResponseBody.mMfaHostEnabled);
        } else {
            mMfaHostEnabled = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mMfaArchticsEnabled)) {
            mMfaArchticsEnabled = Boolean.parseBoolean(apigeeResponseBody.mMfaArchticsEnabled);
        } else {
            mMfaArchticsEnabled = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mMfaAndroidClientId)) {
            mMfaAndroidClientId = apigeeResponseBody.mMfaAndroidClientId;
        }

        if (!TextUtils.isEmpty(apigeeResponseBody.mPrefetchEnabled)) {
            mPrefetchEnabled = Boolean.parseBoolean(apigeeResponseBody.mPrefetchEnabled);
        } else {
            mPrefetchEnabled = false;
        }

        if (!TextUtils.isEmpty(apigeeResponseBody.mAnalyticsEnabled)) {
            mIsAnalyticsEnabled = Boolean.parseBoolean(apigeeResponseBody.mAnalyticsEnabled);
        }

        // A non-numeric batch size such as "ten" is logged and ignored, which leaves the analytics
        // batch size as it was. A numeric one is passed on with no range check here.
        if (!TextUtils.isEmpty(apigeeResponseBody.mAnalyticsBatchSize)) {
            try {
                int batchSize = Integer.parseInt(apigeeResponseBody.mAnalyticsBatchSize);
                TmxProxyAnalyticsApi.getInstance(mContext).setBatchSize(batchSize);
            } catch (NumberFormatException ex) {
                Log.e(TAG, "parsing apigee parameter \'mAnalyticsBatchSize\'", ex);
            }
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mAccountSwitchEnabled)) {
            mAccountSwitchEnabled = Boolean.parseBoolean(apigeeResponseBody.mAccountSwitchEnabled);
        } else {
            mAccountSwitchEnabled = false;
        }
        // Writes a static host name, so the new time pool applies process-wide and persists until
        // another response replaces it.
        if (!TextUtils.isEmpty(apigeeResponseBody.mTimePool)) {
            TmxConstants.sNtpHost = apigeeResponseBody.mTimePool;
        }

        // Separate from the BrandLogoHelper call above, which receives the URL even when it is
        // empty; this field changes only for a non-empty URL.
        if (!TextUtils.isEmpty(apigeeResponseBody.mBrandLogoUrl)) {
            mTeamDisplayLogoURL = apigeeResponseBody.mBrandLogoUrl;
        }

        if (!TextUtils.isEmpty(apigeeResponseBody.mDualLoginParamTitle)) {
            mDualLoginParamTitle = apigeeResponseBody.mDualLoginParamTitle;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mDualLoginParamSubTitle)) {
            mDualLoginParamSubTitle = apigeeResponseBody.mDualLoginParamSubTitle;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mDualLoginParamLogo)) {
            mDualLoginParamLogo = apigeeResponseBody.mDualLoginParamLogo;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mFanWalletEnabled)) {
            fanWalletEnabled = Boolean.parseBoolean(apigeeResponseBody.mFanWalletEnabled);
        } else {
            fanWalletEnabled = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mTransferTipEnabled)) {
            this.mTransferTipEnabled = Boolean.parseBoolean(apigeeResponseBody.mTransferTipEnabled);
        } else {
            this.mTransferTipEnabled = true;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mResaleTipEnabled)) {
            this.mResaleTipEnabled = Boolean.parseBoolean(apigeeResponseBody.mResaleTipEnabled);
        } else {
            this.mResaleTipEnabled = true;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mUseResaleSdk)) {
            this.mUseResaleSdk = Boolean.parseBoolean(apigeeResponseBody.mUseResaleSdk);
        } else {
            this.mUseResaleSdk = false;
        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mDisableQuickLogin)) {
            this.mDisableQuickLogin = Boolean.parseBoolean(apigeeResponseBody.mDisableQuickLogin);
        } else {
            this.mDisableQuickLogin = false;
        }
        // Colors may arrive with or without a leading '#': "FF0000" becomes "#FF0000" and parses
        // to opaque red. Color.parseColor throws IllegalArgumentException on unknown input, and
        // the previous color is then kept.
        if (!TextUtils.isEmpty(apigeeResponseBody.mFanEducationBackgroundColor)) {
            String fanBannerBackgroundColorStr = apigeeResponseBody.mFanEducationBackgroundColor;
            if (!fanBannerBackgroundColorStr.startsWith("#")) {
                fanBannerBackgroundColorStr = "#" + fanBannerBackgroundColorStr;
            }
            try {
                addToPhoneBannerBackgroundColor = Color.parseColor(fanBannerBackgroundColorStr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "apigee::fanEducationBackgroundColor value is incorrect");
            }

        }
        if (!TextUtils.isEmpty(apigeeResponseBody.mFanEducationTintColor)) {
            String fanBannerStrokeColorStr = apigeeResponseBody.mFanEducationTintColor;
            if (!fanBannerStrokeColorStr.startsWith("#")) {
                fanBannerStrokeColorStr = "#" + fanBannerStrokeColorStr;
            }
            try {
                addToPhoneBannerStrokeColor = Color.parseColor(fanBannerStrokeColorStr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "apigee::fanEducationTintColor value is incorrect");
            }

        }

        // Game day is on when the value is absent (null) or parses as true. An empty string parses
        // to false, unlike the TextUtils.isEmpty checks elsewhere in this method. The URL is
        // handed to GameDayHelper, which applies its own validity check.
        boolean gameDayEnabled = apigeeResponseBody.mGameDayEnabled == null || Boolean.parseBoolean(apigeeResponseBody.mGameDayEnabled);
        GameDayHelper.setGameDayEnabled(gameDayEnabled, mContext);
        GameDayHelper.setGameDayUrlIfValidOrNull(apigeeResponseBody.mGameDayUrl, mContext);

    }

    /**
     * Re-fetches through refreshApigeeKeys with the key from the last getApigeeKeys call. Any
     * non-null body is applied without checkCreds and without notifying listeners, and errors are
     * only logged.
     */
    public void forceRefreshApigeeConfig() {
        Log.d(TAG, "forceRefreshApigeeConfig() called");
        if (!TextUtils.isEmpty(mConsumerKey)) {
            // Resets the repo key, because checkApigeeKeys may have switched the shared repo to a
            // different consumer key in the meantime.
            mConfigRepo.setConsumerKey(mConsumerKey);
            mConfigRepo.refreshApigeeKeys(
                    new ConfigResponseCallback() {
                        @Override
                        public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                            Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                            if (null != tmxGetApigeeResponseBody) {
                                // Marks config as present before applying it; unlike the
                                // notifyPresenceSdkConfigResult path, no listener is told.
                                mApigeeEntryPresent.set(true);
                                processApigeeResponse(tmxGetApigeeResponseBody, mTeamDisplayName);
                            }
                        }

                        @Override
                        public void onError() {
                            Log.e(TAG, "onError(): called");
                        }
                    });
        } else {
            Log.e(TAG, "forceRefreshApigeeConfig() failed no consumer key set");
        }
    }

    /**
     * Keeps the old signature that takes no Context, and delegates using the stored application
     * context.
     */
    @Deprecated
    public void checkApigeeKeys(String consumerKey, final PresenceSdkConfigListener configListener) {
        Log.d(TAG, "checkApigeeKeys() deprecated method called!");
        checkApigeeKeys(mContext, consumerKey, configListener);
    }

    /**
     * Validates a consumer key for one listener without applying the response to this instance,
     * apart from saving its locale and brand logo. The listener is called directly and is never
     * registered.
     */
    private void checkApigeeKeys(@NonNull Context context, String consumerKey, final PresenceSdkConfigListener configListener) {
        Log.d(TAG, "checkApigeeKeys() called with: context = [" + context + "], consumerKey = [" + consumerKey + "], configListener = [" + configListener + "]");
        final Context appContext = context.getApplicationContext();
        // Offline, this fails right away with the ERROR_OFFLINE message, synchronously and before
        // the repo key is changed.
        if (!TmxNetworkUtil.isDeviceConnected(appContext)) {
            configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.ERROR_OFFLINE.getMessage());
            return;
        }
        // Changes the shared repo key without touching mConsumerKey, which is why
        // forceRefreshApigeeConfig sets the key again before fetching.
        mConfigRepo.setConsumerKey(consumerKey);
        mConfigRepo.checkApigeeKeys(
                new ConfigResponseCallback() {
                    @Override
                    public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                        Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                        if (null == tmxGetApigeeResponseBody) {
                            configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.EMPTY_RESPONSE.getMessage());
                        } else if (checkCreds(tmxGetApigeeResponseBody)) {
                            // Saves any locale as given, unlike processApigeeResponse, which
                            // forces only "en-AU" and clears on empty.
                            LocaleHelper.saveForcedLocale(appContext, tmxGetApigeeResponseBody.mLocale);
                            BrandLogoHelper.setBrandLogoUrl(appContext, tmxGetApigeeResponseBody.mTeamConsumerKey, tmxGetApigeeResponseBody.mBrandLogoUrl);
                            configListener.onPresenceSdkConfigSuccessful();
                        } else {
                            configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.MISSING_DATA.getMessage());
                        }

                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "onError() called");
                        configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.SERVER_ERROR.getMessage());
                    }
                });
    }

    /**
     * Applies the cached response for a consumer key straight from the object file store,
     * bypassing the repo. Returns true only when a body exists and passes checkCreds. Listeners
     * are not notified and the entry-present flag is left unchanged.
     */
    boolean getCachedApigeeDataAndSet(String displayName, String requestedConsumerKey) {
        Log.d(TAG, "getCachedApigeeDataAndSet() called with: displayName = [" + displayName + "], requestedConsumerKey = [" + requestedConsumerKey + "]");
        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<>(mContext);
        // The name joins prefix, key and suffix: key "abc" gives "ApigeeConfigabc.ser", and a null
        // key gives "ApigeeConfignull.ser".
        String cacheFileName = String.format("%s%s%s", "ApigeeConfig", requestedConsumerKey, ".ser");
        TmxGetApigeeResponseBody cachedBody = cacheFile.getLatestKnownDataFromLocalFile(cacheFileName);

        if (null == cachedBody) {
            Log.e(TAG, "Failed to retrieve cached apigee config keys from data store file.");
            return false;
        }
        if (checkCreds(cachedBody)) {
            // Saves the cached locale first, and processApigeeResponse then overwrites it only
            // when it is empty or "en-AU". A cached "fr-FR", for example, ends up forced on this
            // path, while a live response would leave the earlier setting.
            LocaleHelper.saveForcedLocale(mContext, cachedBody.mLocale);
            processApigeeResponse(cachedBody, displayName);
            return true;
        }
        Log.e(TAG, "Failed to validate cached apigee config keys retrieved from previously stored data file.");
        return false;
    }


    /**
     * Passes when either side is complete. The host side needs consumer key, secret, redirect URL
     * and uwd key; the team side needs consumer key, secret, redirect URL and API key. Example:
     * all four host values set but the team API key empty gives true || false = true. With no
     * early return, every empty value gets logged.
     */
    private boolean checkCreds(TmxGetApigeeResponseBody apigeeResponseBody) {
        Log.d(TAG, "checkCreds() called with: apigeeResponseBody = [" + apigeeResponseBody + "]");
        boolean hostResult = true;
        boolean archticsResult = true;

        // vet host (primary eco system) configurations
        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerKey)) {
            Log.e(TAG, "Host consumer key is empty.");
            hostResult = false;
        }
        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerSecret)) {
            Log.e(TAG, "Host consumer secret is empty.");
            hostResult = false;
        }
        if (TextUtils.isEmpty(apigeeResponseBody.mHostRedirectUrl)) {
            Log.e(TAG, "Host redirect url is empty.");
            hostResult = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mUwdKey)) {
            Log.e(TAG, "Host uwd key is empty.");
            hostResult = false;
        }

        // vet team (secondary eco system) configurations
        if (TextUtils.isEmpty(apigeeResponseBody.mTeamConsumerKey)) {
            Log.e(TAG, "Team consumer key is empty.");
            archticsResult = false;
        }
        if (TextUtils.isEmpty(apigeeResponseBody.mTeamConsumerSecret)) {
            Log.e(TAG, "Team consumer secret is empty.");
            archticsResult = false;
        }
        if (TextUtils.isEmpty(apigeeResponseBody.mTeamRedirectUrl)) {
            Log.e(TAG, "Team redirect url is empty.");
            archticsResult = false;
        }
        if (TextUtils.isEmpty(apigeeResponseBody.mTeamApiKey)) {
            Log.e(TAG, "setTeamConfig: Archtics API key left blank");
            archticsResult = false;
        }
        return (hostResult || archticsResult);
    }

    /**
     * These key getters delegate to the login configuration manager that processApigeeResponse
     * fills. The lock on this instance serializes them with the other synchronized methods here.
     */
    public synchronized String getArchticsApiKey() {
        return mLoginConfigManager.getArchticsApiKey();
    }

    public synchronized String getUwdApiKey() {
        return mLoginConfigManager.getUwdApiKey();
    }

    public synchronized String getConsumerApiKey() {
        return mLoginConfigManager.getConsumerApiKey();
    }

    /**
     * Set from the getApigeeKeys argument before the fetch runs, so it is available even when the
     * fetch fails.
     */
    public String getTeamDisplayName() {
        return mTeamDisplayName;
    }

    /**
     * Stays null until a response with a non-empty brand logo URL has been applied.
     */
    public String getTeamDisplayLogoURL() {
        return mTeamDisplayLogoURL;
    }

    /**
     * Sets the entry-present flag before the loop, so a listener that reads isApigeeEntryPresent
     * inside its callback sees the new state. Cleared weak references are only logged and stay in
     * the list.
     */
    private synchronized void notifyPresenceSdkConfigResult(boolean isReady, ConfigRepoManager.ApigeeError apigeeError, String from) {
        Log.d(TAG, "notifyPresenceSdkConfigResult() called with: isReady = [" + isReady + "], apigeeError = [" + apigeeError + "], from = [" + from + "]");
        mApigeeEntryPresent.set(isReady);

        for (WeakReference<PresenceSdkConfigListener> configListener : mConfigListeners) {
            if (configListener != null && configListener.get() != null) {
                if (isReady) {
                    configListener.get().onPresenceSdkConfigSuccessful();
                } else {
                    configListener.get().onPresenceSdkConfigFailed(apigeeError.getMessage());
                }
            } else {
                Log.e(TAG, "should notify but ref is null");
            }
        }
    }

    /**
     * Returns the stored configuration for HOST or ARCHTICS, and null for any other backend value.
     */
    public synchronized TMLoginConfiguration getLoginConfiguration(@NonNull TMLoginApi.BackendName backendName) {
        Log.d(TAG, "getLoginConfiguration() called with: backendName = [" + backendName + "]");
        if (TMLoginApi.BackendName.HOST == backendName) {
            return mLoginConfigManager.loadLoginConfiguration(TMLoginApi.BackendName.HOST);
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            return mLoginConfigManager.loadLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
        }
        Log.e(TAG, "There is no login configuration object.");
        return null;
    }

    public boolean isAccountSwitchEnabled() {
        return this.mAccountSwitchEnabled;
    }

    /**
     * Looks up the client id for the given backend in the login configuration manager.
     */
    public String getClientId(TMLoginApi.BackendName backendName) {
        return mLoginConfigManager.getClientId(backendName);
    }

    /**
     * The dual login title, subtitle and logo stay null until a response supplies them, and then
     * keep their last non-empty values.
     */
    String getDualLoginParamLogo() {
        return mDualLoginParamLogo;
    }

    /**
     * False before any response is applied, and reset to false by any applied response that omits
     * the value.
     */
    public boolean isFanWalletEnabled() {
        return fanWalletEnabled;
    }


    /**
     * The field starts false, but the first applied response that omits the value sets it to true;
     * the resale tip flag behaves the same way.
     */
    public boolean isTransferTipEnabled()  {
        return mTransferTipEnabled;
    }

    public boolean isResaleTipEnabled()  {
        return mResaleTipEnabled;
    }

    String getDualLoginParamTitle() {
        return mDualLoginParamTitle;
    }

    String getDualLoginParamSubTitle() {
        return mDualLoginParamSubTitle;
    }

    public boolean isUseResaleSdk() {
        return mUseResaleSdk;
    }

    /**
     * Returned as a packed ARGB int: either the resource default or the last successfully parsed
     * response color.
     */
    public int getAddToPhoneBannerBackgroundColor() {
        return addToPhoneBannerBackgroundColor;
    }

    public int getAddToPhoneBannerStrokeColor() {
        return addToPhoneBannerStrokeColor;
    }

    /**
     * Builds a new facade on each call, so the current web locale is used, then merges the host
     * parameters set by the caller via mergeParameters.
     */
    Map<String, String> getHostLoginQueryParams() {
        LoginQueryParametersFacade loginQueryParametersFacade = new LoginQueryParametersFacade(ConfigManager.getInstance(mContext), LocaleHelper.getLocaleForWeb(mContext), TMLoginApi.BackendName.HOST);
        return loginQueryParametersFacade.mergeParameters(mHostLoginQueryParams);
    }

    /**
     * A null map is replaced by an empty one, so the getter never merges null. The given map is
     * stored as is, so later changes made by the caller show up in the next merge.
     */
    public void setHostLoginQueryParams(Map<String, String> hostLoginQueryParams) {
        if (hostLoginQueryParams == null)
            hostLoginQueryParams = new HashMap<>();
        this.mHostLoginQueryParams = hostLoginQueryParams;
    }

    /**
     * Same as the host variant, but for the ARCHTICS backend and its own parameter map.
     */
    Map<String, String> getArchticsLoginQueryParams() {
        LoginQueryParametersFacade loginQueryParametersFacade = new LoginQueryParametersFacade(ConfigManager.getInstance(mContext), LocaleHelper.getLocaleForWeb(mContext), TMLoginApi.BackendName.ARCHTICS);
        return loginQueryParametersFacade.mergeParameters(mArchticsLoginQueryParams);
    }

    public void setArchticsLoginQueryParams(Map<String, String> archticsLoginQueryParams) {
        if (archticsLoginQueryParams == null)
            archticsLoginQueryParams = new HashMap<>();
        this.mArchticsLoginQueryParams = archticsLoginQueryParams;
    }

    /**
     * Set only by the host app; config response processing never changes this value, which
     * defaults to true.
     */
    public void setQuickLogin(boolean quickLogin){
        this.mQuickLogin=quickLogin;
    }

    public boolean getQuickLogin(){
        return this.mQuickLogin;
    }

    public void setAutoQuickLogin(boolean autoQuickLogin){
        this.mAutoQuickLogin=autoQuickLogin;
    }

    public boolean getAutoQuickLogin(){
        return this.mAutoQuickLogin;
    }

    /**
     * Reflects the config response only; setQuickLogin and setAutoQuickLogin do not change it.
     */
    public boolean getDisableQuickLogin() {
        return mDisableQuickLogin;
    }
}
