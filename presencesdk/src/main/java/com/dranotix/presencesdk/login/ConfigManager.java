/*
 * Holds the SDK's remote login and feature configuration as one process-wide instance.
 * getApigeeKeys stores the consumer key and display name and asks a ConfigRepoManager, built over
 * a cached local repo and a network repo, for the config body. A body that passes checkCreds is
 * applied through processApigeeResponse into this object's fields and the login configuration
 * manager, and registered weak listeners then hear the outcome. forceRefreshApigeeConfig and
 * getCachedApigeeDataAndSet apply a fresh or on-disk body through the same path, while
 * checkApigeeKeys only validates a key for one caller-supplied listener. forceRefreshApigeeConfig
 * depends on getApigeeKeys having run first, because it reuses the consumer key stored there.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.dranotix.presencesdk.PresenceSDK;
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
import com.dranotix.presencesdk.util.JsonReader;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigManager {
    private final static String TAG = "ConfigManager";
    /**
     * Single shared instance; it is created lazily in getInstance and is never cleared in this
     * class.
     */
    private static ConfigManager mInstance;

    /**
     * Set once in the constructor to a ConfigRepoManager over a local and a remote repo; every key
     * request in this class goes through it.
     */
    private ConfigRepo mConfigRepo;

    /**
     * Static, so the device ID is shared across the process; it stays null until the ID callback
     * in getApigeeKeys fires, and getAdvertiserId falls back to a freshly derived ID until then.
     */
    private static String mDeviceId;
    private TmxLoginConfigManager mLoginConfigManager;
    private LocalizationFacade mLocalizationFacade;
    /**
     * Listeners are held as weak references so that registering does not keep them alive; the
     * copy-on-write list lets notifyPresenceSdkConfigResult iterate while others register or
     * unregister.
     */
    private List<WeakReference<PresenceSdkConfigListener>> mConfigListeners = new CopyOnWriteArrayList<>();

    private final Context mContext;
    private JsonReader jsonReader;
    private String mTeamDisplayName;
    private String mTeamDisplayLogoURL;

    /**
     * Default typeface name, replaced only when a processed body carries a non-empty one.
     */
    public String mTypeFace = "presence_sdk_averta";
    /**
     * Starts enabled, and processApigeeResponse only overwrites it when the body has a value, so
     * an empty value keeps whatever was last set.
     */
    public boolean mIsAnalyticsEnabled = true;
    public boolean mPrefetchEnabled;
    public boolean mBarcodeV2Enabled;
    public boolean mUseNewAccountManger;

    public boolean mDualLoginIdentityEnabled;
    public boolean mHostLoginIdentityEnabled;
    public boolean mArchticsLoginIdentityEnabled;
    public boolean mHostLoginModernAccountsEnabled;
    /**
     * Public switch read in processApigeeResponse; when set and CommonUtils.checkIfTmApp passes,
     * host modern accounts is forced on whatever the body says.
     */
    public boolean forceHostModernAccounts = false;
    public boolean mMfaHostEnabled;
    public boolean mMfaArchticsEnabled;
    public String mModernAccountsScope;
    public String mModernAccountsRedirectScheme;
    public String mModernAccountsClientId;
    public String mModernAccountsVisualPresets;
    public String mModernAccountsIntSiteToken;
    public String mModernAccountsIntegratorId;
    public String mModernAccountsPlacementId;
    public String mMfaAndroidClientId;
    public boolean mArchticsLoginModernAccountsEnabled;
    public String mArchticsModernAccountsClientId;
    public String mArchticsModernAccountsVisualPresets;
    public String mArchticsModernAccountsScope;
    public String mArchticsModernAccountsIntSiteToken;
    public String mArchticsModernAccountsIntegratorId;
    public String mArchticsModernAccountsPlacementId;
    private boolean mAccountSwitchEnabled;

    private String mDualLoginParamTitle;
    private String mDualLoginParamSubTitle;
    private String mDualLoginParamLogo;
    private boolean fanWalletEnabled;
    private boolean mUseResaleSdk;
    private boolean mTransferTipEnabled;
    private boolean mResaleTipEnabled;
    /**
     * Caller-supplied extra query parameters per login backend, merged with generated ones in the
     * matching getter; the setters keep these maps non-null.
     */
    private Map<String, String> mHostLoginQueryParams = new HashMap<>();
    private Map<String, String> mArchticsLoginQueryParams = new HashMap<>();
    private String mConsumerKey;

    /**
     * Quick-login preferences default to on and are changed only through their setters, while
     * mDisableQuickLogin comes from the config body.
     */
    private boolean mQuickLogin = true;
    private boolean mAutoQuickLogin = true;
    private boolean mDisableQuickLogin;

    private PresenceSDK.HostEnvironment mHostEnvironment;

    private boolean mVenueNextDisabled;
    private boolean mExternalModulesEnabled;
    /**
     * Fallback locale until a body with a non-empty locale is processed.
     */
    private String mLocale = "en-US";

    /**
     * Banner colors start from SDK color resources in the constructor and are replaced only by
     * valid color strings from the body.
     */
    @ColorInt
    private int addToPhoneBannerBackgroundColor;
    @ColorInt
    private int addToPhoneBannerStrokeColor;

    /**
     * All-null settings mean no SportsXR configuration; setSportsXRConfiguration replaces this on
     * every processed body.
     */
    private SportsXRServiceSettings mSportsXRServiceSettings = new SportsXRServiceSettings(null, null, null, null, null);

    /**
     * True once a usable config has been reported; set by notifyPresenceSdkConfigResult and by a
     * successful forced refresh.
     */
    private AtomicBoolean mApigeeEntryPresent = new AtomicBoolean(false);


    /**
     * Builds both config repos before anything can request keys: a local repo backed by object
     * storage and a remote repo given the request queue, a unique user ID, the app label and the
     * app version name.
     */
    private ConfigManager(Context context) {
        mContext = context;
        mLoginConfigManager = new TmxLoginConfigManager(context);
        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<>(mContext);
        ConfigRepo localRepo = new LocalConfigRepo(cacheFile);
        TmxNetworkRequestQueue tmxNetworkRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        String uniqueUserId = DeviceIdUtils.getUniqueUserId(mContext);
        String appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        // Empty string stays as the version if the package lookup below throws, so the remote repo
        // always gets a version value.
        String appVersion = "";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to retrieve app version name. Exception = " + ex.getMessage());
        }

        ConfigRepo remoteRepo = new RemoteConfigRepo(mContext, tmxNetworkRequestQueue, uniqueUserId, appName, appVersion);
        // The manager combines the local and remote repos; the local one is handed the same kind
        // of storage that getCachedApigeeDataAndSet later reads.
        mConfigRepo = new ConfigRepoManager(mContext, localRepo, remoteRepo);

        mLocalizationFacade = new LocalizationFacade(mContext);
        
        // Resources.getColor without a theme gives the plain resource colors used as banner
        // defaults.
        addToPhoneBannerBackgroundColor = context.getResources().getColor(R.color.presence_sdk_add_to_phone_banner_background_default);
        addToPhoneBannerStrokeColor = context.getResources().getColor(R.color.presence_sdk_add_to_phone_banner_stroke_default);

        // The JSON reader exists only when the host app's package name equals this one fixed name;
        // otherwise it stays null, and processApigeeResponse reads it only under the same package
        // check.
        if (mContext.getApplicationInfo().packageName.equals("com.dranotix.android_presencesdk.devapp"))
            jsonReader = new JsonReader(context);
    }

    /**
     * Synchronized so concurrent first calls create one instance; the application context is
     * stored so the singleton does not hold an Activity, and the context passed on later calls is
     * ignored.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Returns the ID delivered by the ID callback in getApigeeKeys once it has arrived, and
     * otherwise recomputes the unique user ID from DeviceIdUtils on each call.
     */
    public String getAdvertiserId() {
        if (mDeviceId != null) {
            return mDeviceId;
        } else {
            return DeviceIdUtils.getUniqueUserId(mContext);
        }
    }

    /**
     * Package-private; null until getApigeeKeys has run, and setSportsXRConfiguration uses it as
     * the SportsXR host consumer key.
     */
    String getRequestedConsumerKey() {
        return mConsumerKey;
    }

    /**
     * The weak-reference helper stores the listener, so callers must keep their own strong
     * reference for it to be notified.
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
     * Main entry point: it records the key, display name and account-manager flag, sets the key on
     * the repo before requesting keys, and starts a device ID lookup if none is known yet. Results
     * arrive asynchronously through the callback, not as a return value.
     */
    public void getApigeeKeys(final String consumerKey, final String displayName, boolean useNewAccountManger) {
        Log.d(TAG, "getApigeeKeys() called with: consumerKey = [" + consumerKey + "], displayName = [" + displayName + "], useNewAccountManger = [" + useNewAccountManger + "]");
        mTeamDisplayName = displayName;
        mConsumerKey = consumerKey;
        mUseNewAccountManger = useNewAccountManger;
        mConfigRepo.setConsumerKey(consumerKey);
        mConfigRepo.getApigeeKeys(new ConfigResponseCallback() {
            @Override
            public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                // Three outcomes: a valid body is applied and reported ready; an invalid or null
                // body is still reported ready without being applied; only onError reports
                // failure.
                if (tmxGetApigeeResponseBody != null) {
                    if (checkCreds(tmxGetApigeeResponseBody)) {
                        processApigeeResponse(tmxGetApigeeResponseBody, displayName);
                        // Applying must come before notifying so that listeners see the new values
                        // when onPresenceSdkConfigSuccessful runs.
                        notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.EMPTY_MESSAGE, "apigee comes, date is Okay!");
                    } else {
                        // isReady is true here, so listeners get onPresenceSdkConfigSuccessful and
                        // the MISSING_DATA value reaches only the log.
                        notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.MISSING_DATA, "apigee comes, data credCheck is failed, got from cache");
                    }
                } else {
                    notifyPresenceSdkConfigResult(true, ConfigRepoManager.ApigeeError.EMPTY_RESPONSE, "apigee comes, data credCheck is failed, got from cache");
                }
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError() called");
                // Failure sets mApigeeEntryPresent to false and passes the SERVER_ERROR message to
                // every live listener.
                notifyPresenceSdkConfigResult(false, ConfigRepoManager.ApigeeError.SERVER_ERROR, "apigee failed");
            }
        });

        // Runs at most until an ID has been stored; each call made while mDeviceId is still null
        // starts another lookup on a new single-thread executor.
        if (mDeviceId == null) {
            IdEncryptionRepo idEncryptionRepo = new IdEncryptionRepoImpl(
                    mContext,
                    DeviceIdUtils.getUniqueUserId(mContext),
                    TmxNetworkRequestQueue.getInstance(mContext),
                    Executors.newSingleThreadExecutor());
            // Connectivity is sampled once here and passed along, so the repo decides from this
            // snapshot whether it can go online.
            boolean isConnected = TmxNetworkUtil.isDeviceConnected(mContext);
            idEncryptionRepo.getDeviceId(isConnected, new IdEncryptionRepoImpl.Callback() {
                @Override
                public void onAdvertiserIdRetrieved(String advertisingId) {
                    Log.d(TAG, "onAdvertiserIdRetrieved() called with: advertisingId = [" + advertisingId + "]");
                    // Both callbacks write the static field, so whichever ID arrives first is what
                    // getAdvertiserId returns from then on.
                    mDeviceId = advertisingId;
                }

                @Override
                public void onFallbackToDeviceId(String uuid) {
                    Log.d(TAG, "onFallbackToDeviceId() called with: uuid = [" + uuid + "]");
                    mDeviceId = uuid;
                }
            });
        }
    }

    /**
     * Copies one config body into this instance, the login configuration manager and several
     * static helpers. Fields fall into three groups: flags parsed with Boolean.parseBoolean and
     * reset to a fixed default when empty, strings kept from the previous body when empty, and
     * values that fall back to a constant. Re-running with another body therefore overwrites flags
     * but can leave stale strings in place.
     */
    private void processApigeeResponse(TmxGetApigeeResponseBody mTmxGetApigeeResponseBody, String displayName) {
        // In that fixed package, the display name "Local JSON Config" swaps the incoming body for
        // one parsed from a bundled raw asset before anything is applied.
        if (mContext.getApplicationInfo().packageName.equals("com.dranotix.android_presencesdk.devapp") &&
                displayName.equals("Local JSON Config"))
            mTmxGetApigeeResponseBody = TmxGetApigeeResponseBody.fromJson(jsonReader.loadJSONFromAsset(R.raw.local_apigee_config));
        Log.d(TAG, "processApigeeResponse() called with: apigeeResponseBody = [" + mTmxGetApigeeResponseBody + "], displayName = [" + displayName + "]");

        //localization
        if (TextUtils.isEmpty(mTmxGetApigeeResponseBody.mLocale)) {
            LocaleHelper.saveForcedLocale(mContext, null);
        } else if ("en-AU".equalsIgnoreCase(mTmxGetApigeeResponseBody.mLocale)) {
            LocaleHelper.saveForcedLocale(mContext, mTmxGetApigeeResponseBody.mLocale);
        }
        mLocalizationFacade.buildLocalization();

        // The brand logo URL is stored under the team consumer key, so each key has its own logo.
        BrandLogoHelper.setBrandLogoUrl(mContext, mTmxGetApigeeResponseBody.mTeamConsumerKey, mTmxGetApigeeResponseBody.mBrandLogoUrl);

        // host login configuration
        TMLoginConfiguration tmLoginHostConfig = new TMLoginConfiguration(
                mTmxGetApigeeResponseBody.mHostConsumerKey,
                mTmxGetApigeeResponseBody.mHostConsumerSecret,
                mTmxGetApigeeResponseBody.mHostRedirectUrl,
                mTmxGetApigeeResponseBody.mUwdKey,
                mTmxGetApigeeResponseBody.mLaunchURL,
                mTmxGetApigeeResponseBody.mWebviewURL
        );
        // Host login uses the host key, secret, redirect, UWD key, launch URL and webview URL;
        // setSportsXRConfiguration below may replace it.
        mLoginConfigManager.setHostLoginConfiguration(tmLoginHostConfig);

        // team login configuration
        TMLoginConfiguration tmLoginTeamConfig = new TMLoginConfiguration(
                mTmxGetApigeeResponseBody.mTeamConsumerKey,
                mTmxGetApigeeResponseBody.mTeamConsumerSecret,
                mTmxGetApigeeResponseBody.mTeamRedirectUrl,
                mTmxGetApigeeResponseBody.mUwdKey,
                mTmxGetApigeeResponseBody.mTeamApiKey,
                displayName,
                mTmxGetApigeeResponseBody.mTeamVenueId,
                mTmxGetApigeeResponseBody.mTeamAttractionId
        );
        // Team login also gets the display name, venue and attraction IDs, so the display name
        // passed in affects the stored configuration.
        mLoginConfigManager.setArchticsLoginConfiguration(tmLoginTeamConfig);

        // SportsXR login configuration
        setSportsXRConfiguration(mTmxGetApigeeResponseBody);

        // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives true
        // while "yes" or "1" give false.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mEnableBarcodeV2))
            mBarcodeV2Enabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mEnableBarcodeV2);
        else
            mBarcodeV2Enabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mTypeFace))
            mTypeFace = mTmxGetApigeeResponseBody.mTypeFace;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mDualLoginIdentityEnabled))
            mDualLoginIdentityEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mDualLoginIdentityEnabled);
        else
            mDualLoginIdentityEnabled = false;

        // Unlike the other login flags, host identity login defaults to enabled when the body
        // leaves it empty.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mHostLoginIdentityEnabled))
            mHostLoginIdentityEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mHostLoginIdentityEnabled);
        else
            mHostLoginIdentityEnabled = true;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsLoginIdentityEnabled))
            mArchticsLoginIdentityEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mArchticsLoginIdentityEnabled);
        else
            mArchticsLoginIdentityEnabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mHostLoginModernAccountsEnabled))
            mHostLoginModernAccountsEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mHostLoginModernAccountsEnabled);
        else
            mHostLoginModernAccountsEnabled = false;

        // Checked after the parse above so the override wins; for example, a body value of "false"
        // still ends as true when the force switch is set in a matching app.
        if (forceHostModernAccounts && CommonUtils.checkIfTmApp(mContext))
            mHostLoginModernAccountsEnabled = true;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsLoginModernAccountsEnabled))
            mArchticsLoginModernAccountsEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mArchticsLoginModernAccountsEnabled);
        else
            mArchticsLoginModernAccountsEnabled = false;

        // An empty redirect scheme falls back to the global constant instead of keeping the
        // previous value.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsRedirectScheme))
            mModernAccountsRedirectScheme = mTmxGetApigeeResponseBody.mModernAccountsRedirectScheme;
        else
            mModernAccountsRedirectScheme = TmxGlobalConstants.MODERN_ACCOUNTS_REDIRECT_SCHEME;

        // These string fields keep their previous value, null on first run, when the body leaves
        // them empty.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsScope))
            mModernAccountsScope = mTmxGetApigeeResponseBody.mModernAccountsScope;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsClientId))
            mModernAccountsClientId = mTmxGetApigeeResponseBody.mModernAccountsClientId;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsClientId))
            mArchticsModernAccountsClientId = mTmxGetApigeeResponseBody.mArchticsModernAccountsClientId;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsVisualPresets))
            mModernAccountsVisualPresets = mTmxGetApigeeResponseBody.mModernAccountsVisualPresets;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsVisualPresets))
            mArchticsModernAccountsVisualPresets = mTmxGetApigeeResponseBody.mArchticsModernAccountsVisualPresets;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsScope))
            mArchticsModernAccountsScope = mTmxGetApigeeResponseBody.mArchticsModernAccountsScope;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsIntSiteToken))
            mArchticsModernAccountsIntSiteToken = mTmxGetApigeeResponseBody.mArchticsModernAccountsIntSiteToken;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsIntegratorId))
            mArchticsModernAccountsIntegratorId = mTmxGetApigeeResponseBody.mArchticsModernAccountsIntegratorId;

        // Placement IDs are the only strings here with literal fallbacks: "teamOnlyLogin" for team
        // and "hostOnlyLogin" for host.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mArchticsModernAccountsPlacementId))
            mArchticsModernAccountsPlacementId = mTmxGetApigeeResponseBody.mArchticsModernAccountsPlacementId;
        else
            mArchticsModernAccountsPlacementId = "teamOnlyLogin";

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsIntSiteToken))
            mModernAccountsIntSiteToken = mTmxGetApigeeResponseBody.mModernAccountsIntSiteToken;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsIntegratorId))
            mModernAccountsIntegratorId = mTmxGetApigeeResponseBody.mModernAccountsIntegratorId;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mModernAccountsPlacementId))
            mModernAccountsPlacementId = mTmxGetApigeeResponseBody.mModernAccountsPlacementId;
        else
            mModernAccountsPlacementId = "hostOnlyLogin";

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mMfaHostEnabled))
            mMfaHostEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mMfaHostEnabled);
        else
            mMfaHostEnabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mMfaArchticsEnabled))
            mMfaArchticsEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mMfaArchticsEnabled);
        else
            mMfaArchticsEnabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mMfaAndroidClientId))
            mMfaAndroidClientId = mTmxGetApigeeResponseBody.mMfaAndroidClientId;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mPrefetchEnabled))
            mPrefetchEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mPrefetchEnabled);
        else
            mPrefetchEnabled = false;

        // No else branch: an empty analytics value keeps the current setting, which starts as
        // true.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mAnalyticsEnabled))
            mIsAnalyticsEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mAnalyticsEnabled);

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mAnalyticsBatchSize)) {
            try {
                // For example, "25" sets a batch size of 25 on the analytics proxy, while "abc"
                // throws, is logged, and leaves the batch size as it was.
                int batchSizeParameter = Integer.parseInt(mTmxGetApigeeResponseBody.mAnalyticsBatchSize);
                TmxProxyAnalyticsApi.getInstance(mContext).setBatchSize(batchSizeParameter);
            } catch (NumberFormatException ex) {
                Log.e(TAG, "parsing apigee parameter 'mAnalyticsBatchSize'", ex);
            }
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mAccountSwitchEnabled))
            mAccountSwitchEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mAccountSwitchEnabled);
        else
            mAccountSwitchEnabled = false;

        // This writes a static constant, so a time pool from the body changes the NTP host for the
        // whole process.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mTimePool)) {
            TmxConstants.sNtpHost = mTmxGetApigeeResponseBody.mTimePool;
        }

        // The display logo URL is only replaced, never cleared, so a body without a logo keeps the
        // previous one.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mBrandLogoUrl)) {
            mTeamDisplayLogoURL = mTmxGetApigeeResponseBody.mBrandLogoUrl;
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mDualLoginParamTitle)) {
            mDualLoginParamTitle = mTmxGetApigeeResponseBody.mDualLoginParamTitle;
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mDualLoginParamSubTitle)) {
            mDualLoginParamSubTitle = mTmxGetApigeeResponseBody.mDualLoginParamSubTitle;
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mDualLoginParamLogo)) {
            mDualLoginParamLogo = mTmxGetApigeeResponseBody.mDualLoginParamLogo;
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mFanWalletEnabled))
            fanWalletEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mFanWalletEnabled);
        else
            fanWalletEnabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mUseResaleSdk))
            mUseResaleSdk = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mUseResaleSdk);
        else
            mUseResaleSdk = false;

        // Transfer and resale tips default to shown when the body leaves the value empty.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mTransferTipEnabled))
            mTransferTipEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mTransferTipEnabled);
        else
            mTransferTipEnabled = true;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mResaleTipEnabled))
            mResaleTipEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mResaleTipEnabled);
        else
            mResaleTipEnabled = true;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mDisableQuickLogin))
            mDisableQuickLogin = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mDisableQuickLogin);
        else
            mDisableQuickLogin = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mVenueNextDisabled))
            mVenueNextDisabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mVenueNextDisabled);
        else
            mVenueNextDisabled = false;

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mExternalModulesEnabled))
            mExternalModulesEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mExternalModulesEnabled);
        else
            mExternalModulesEnabled = false;

        // Same locale string as the forced-locale step above, but stored for getLocale; an empty
        // value keeps the previous locale, "en-US" at first.
        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mLocale)) {
            mLocale = mTmxGetApigeeResponseBody.mLocale;
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mFanEducationBackgroundColor)) {
            String fanBannerBackgroundColorStr = mTmxGetApigeeResponseBody.mFanEducationBackgroundColor;
            // A missing leading hash is added, so "FF0000" becomes "#FF0000" before parsing.
            if (!fanBannerBackgroundColorStr.startsWith("#")) {
                fanBannerBackgroundColorStr = "#" + fanBannerBackgroundColorStr;
            }
            try {
                // Color.parseColor throws IllegalArgumentException on bad input such as "#GG0000";
                // the catch logs it and keeps the earlier color.
                addToPhoneBannerBackgroundColor = Color.parseColor(fanBannerBackgroundColorStr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "apigee::fanEducationBackgroundColor value is incorrect");
            }
        }

        if (!TextUtils.isEmpty(mTmxGetApigeeResponseBody.mFanEducationTintColor)) {
            String fanBannerStrokeColorStr = mTmxGetApigeeResponseBody.mFanEducationTintColor;
            if (!fanBannerStrokeColorStr.startsWith("#")) {
                fanBannerStrokeColorStr = "#" + fanBannerStrokeColorStr;
            }
            try {
                addToPhoneBannerStrokeColor = Color.parseColor(fanBannerStrokeColorStr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "apigee::fanEducationTintColor value is incorrect");
            }
        }
        // Boolean.parseBoolean returns false for null, so a body without a game-day value turns
        // game day off.
        final boolean gameDayEnabled = Boolean.parseBoolean(mTmxGetApigeeResponseBody.mGameDayEnabled);
        GameDayHelper.setGameDayEnabled(gameDayEnabled, mContext);
        // The helper decides whether the URL is stored or cleared; this class passes the raw body
        // value through.
        GameDayHelper.setGameDayUrlIfValidOrNull(mTmxGetApigeeResponseBody.mGameDayUrl, mContext);
    }

    /**
     * Re-requests config using the consumer key saved by getApigeeKeys; with no saved key it only
     * logs an error.
     */
    public void forceRefreshApigeeConfig() {
        Log.d(TAG, "forceRefreshApigeeConfig() called");
        if (!TextUtils.isEmpty(mConsumerKey)) {
            // The repo key is set again because checkApigeeKeys may have pointed the shared repo
            // at another key in the meantime.
            mConfigRepo.setConsumerKey(mConsumerKey);
            mConfigRepo.refreshApigeeKeys(new ConfigResponseCallback() {
                @Override
                public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                    Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                    // A non-null body is applied without checkCreds, and registered listeners are
                    // not notified; an error leaves all current values in place.
                    if (tmxGetApigeeResponseBody != null) {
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
     * Check if apigee keys are working / valid
     *
     * @param consumerKey    is the consumer key that needs to be verified
     * @param configListener config listener where we respond back to sdk customer
     */
    @Deprecated
    public void checkApigeeKeys(final String consumerKey, final PresenceSdkConfigListener configListener) {
        Log.d(TAG, "checkApigeeKeys() deprecated method called!");
        // Delegates with the stored application context, so the result is the same as calling the
        // private overload.
        checkApigeeKeys(mContext, consumerKey, configListener);
    }

    /**
     * Check if apigee keys are working / valid / exists.
     *
     * @param context        is the current context in use
     * @param consumerKey    is the consumer key that needs to be verified
     * @param configListener config listener where we respond back to sdk customer
     */
    private void checkApigeeKeys(@NonNull final Context context, final String consumerKey, final PresenceSdkConfigListener configListener) {
        Log.d(TAG, "checkApigeeKeys() called with: context = [" + context + "], consumerKey = [" + consumerKey + "], configListener = [" + configListener + "]");

        // The application context is used inside the async callback, so the callback does not hold
        // the caller's context.
        final Context appContext = context.getApplicationContext();

        // When offline, the listener is failed at once with ERROR_OFFLINE and the repo is not
        // touched.
        if (!TmxNetworkUtil.isDeviceConnected(appContext)) {
            configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.ERROR_OFFLINE.getMessage());
            return;
        }

        // This changes the consumer key on the shared repo, which later requests keep using until
        // another call sets it.
        mConfigRepo.setConsumerKey(consumerKey);
        mConfigRepo.checkApigeeKeys(new ConfigResponseCallback() {
            @Override
            public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                // Results go only to the listener passed in, not to registered listeners, and a
                // valid body is not applied through processApigeeResponse.
                if (null == tmxGetApigeeResponseBody) {
                    configListener.onPresenceSdkConfigFailed(ConfigRepoManager.ApigeeError.EMPTY_RESPONSE.getMessage());
                } else if (checkCreds(tmxGetApigeeResponseBody)) {
                    // Only the locale and brand logo are saved from a valid body; login
                    // configurations and flags stay as they are.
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

    private void setSportsXRConfiguration(TmxGetApigeeResponseBody apigeeResponseBody) {
        if (TextUtils.isEmpty(apigeeResponseBody.mSportXRConsumerKey)) {
            mSportsXRServiceSettings = new SportsXRServiceSettings(null, null, null, null, null);
        } else {
            mSportsXRServiceSettings = new SportsXRServiceSettings(
                    apigeeResponseBody.mSportXRConsumerKey,
                    apigeeResponseBody.mSportXRTenantId,
                    apigeeResponseBody.mSportXRRedirectScheme + "://login",
                    apigeeResponseBody.mSportXRScope,
                    TmxGlobalConstants.SPORTSXR_IDENTITY_URL
            );

            mLoginConfigManager.setHostLoginConfiguration(
                    new TMLoginConfiguration(getRequestedConsumerKey(), "",
                            apigeeResponseBody.mSportXRRedirectScheme + "://login", ""));
        }
    }

    /**
     * Loads the config body cached for a consumer key and applies it if checkCreds passes; the
     * return value says whether anything was applied. It notifies no listeners and leaves
     * mApigeeEntryPresent unchanged.
     */
    boolean getCachedApigeeDataAndSet(String displayName, String requestedConsumerKey) {
        Log.d(TAG, "getCachedApigeeDataAndSet() called with: displayName = [" + displayName + "], requestedConsumerKey = [" + requestedConsumerKey + "]");
        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<>(mContext);

        // The file name is the prefix, the key and ".ser" joined, so the key "abc" reads
        // "ApigeeConfigabc.ser"; a null key is formatted as "null".
        String cacheFileName = String.format("%s%s%s", "ApigeeConfig", requestedConsumerKey, ".ser");
        TmxGetApigeeResponseBody cachedBody = cacheFile.getLatestKnownDataFromLocalFile(cacheFileName);
        if (null == cachedBody) {
            Log.e(TAG, "Failed to retrieve cached apigee config keys from data store file.");
            return false;
        }

        if (checkCreds(cachedBody)) {
            // The cached locale is saved unconditionally first, and processApigeeResponse may then
            // clear or keep it by its own locale rules.
            LocaleHelper.saveForcedLocale(mContext, cachedBody.mLocale);
            processApigeeResponse(cachedBody, displayName);
            return true;
        } else {
            Log.e(TAG, "Failed to validate cached apigee config keys retrieved from previously stored data file.");
            return false;
        }
    }

    /**
     * Valid when either credential set is complete; example: all host and SportsXR fields empty
     * but all four team fields filled returns true, and the reverse also returns true.
     */
    private boolean checkCreds(TmxGetApigeeResponseBody apigeeResponseBody) {
        Log.d(TAG, "checkCreds() called with: apigeeResponseBody = [" + apigeeResponseBody + "]");
        boolean hostResult = true;

        // Each host check passes if the host field or its paired SportsXR field is non-empty, so a
        // SportsXR-only body with key, redirect scheme and tenant ID passes all four.
        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerKey) && TextUtils.isEmpty(apigeeResponseBody.mSportXRConsumerKey)) {
            Log.e(TAG, "Host consumer key is empty.");
            hostResult = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerSecret) && TextUtils.isEmpty(apigeeResponseBody.mSportXRConsumerKey)) {
            Log.e(TAG, "Host consumer secret is empty.");
            hostResult = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mHostRedirectUrl) && TextUtils.isEmpty(apigeeResponseBody.mSportXRRedirectScheme)) {
            Log.e(TAG, "Host redirect url is empty.");
            hostResult = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mUwdKey) && TextUtils.isEmpty(apigeeResponseBody.mSportXRTenantId)) {
            Log.e(TAG, "Host uwd key is empty.");
            hostResult = false;
        }

        boolean archticsResult = true;

        // The team side has no alternates, and all four team fields must be non-empty for
        // archticsResult to stay true.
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
     * These synchronized getters read from the login configuration manager, so they reflect the
     * last applied body or SportsXR override.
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

    public String getTeamDisplayName() {
        return mTeamDisplayName;
    }

    public String getTeamDisplayLogoURL() {
        return mTeamDisplayLogoURL;
    }

    /**
     * Sets the ready flag and then calls each live listener; isReady selects success or failure,
     * and the error message is used only on failure.
     */
    private synchronized void notifyPresenceSdkConfigResult(boolean isReady, ConfigRepoManager.ApigeeError apigeeError, String from) {
        Log.d(TAG, "notifyPresenceSdkConfigResult() called with: isReady = [" + isReady + "], apigeeError = [" + apigeeError + "], from = [" + from + "]");
        mApigeeEntryPresent.set(isReady);
        for (final WeakReference<PresenceSdkConfigListener> configListener : mConfigListeners) {
            // Listeners that have been garbage collected are logged and skipped, and their entries
            // stay in the list.
            final PresenceSdkConfigListener listener = null != configListener ? configListener.get() : null;
            if (null != listener) {
                if (isReady) {
                    listener.onPresenceSdkConfigSuccessful();
                } else {
                    listener.onPresenceSdkConfigFailed(apigeeError.getMessage());
                }
            } else {
                Log.e(TAG, "should notify but ref is null");
            }
        }
    }

    /**
     * HOST and ARCHTICS load their stored configuration; any other value returns null, so callers
     * must handle null.
     */
    public synchronized TMLoginConfiguration getLoginConfiguration(@NonNull TMLoginApi.BackendName backendName) {
        Log.d(TAG, "getLoginConfiguration() called with: backendName = [" + backendName + "]");
        if (TMLoginApi.BackendName.HOST == backendName)
            return mLoginConfigManager.loadLoginConfiguration(TMLoginApi.BackendName.HOST);
        else if (TMLoginApi.BackendName.ARCHTICS == backendName)
            return mLoginConfigManager.loadLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
        else {
            Log.e(TAG, "There is no login configuration object.");
            return null;
        }
    }

    public boolean isAccountSwitchEnabled() {
        return mAccountSwitchEnabled;
    }

    public String getClientId(TMLoginApi.BackendName backendName) {
        return mLoginConfigManager.getClientId(backendName);
    }

    String getDualLoginParamLogo() {
        return mDualLoginParamLogo;
    }

    public boolean isFanWalletEnabled() {
        return fanWalletEnabled;
    }

    public boolean isUseResaleSdk() {
        return mUseResaleSdk;
    }

    public boolean isTransferTipEnabled() {
        return mTransferTipEnabled;
    }

    public boolean isResaleTipEnabled() {
        return mResaleTipEnabled;
    }

    String getDualLoginParamTitle() {
        return mDualLoginParamTitle;
    }

    String getDualLoginParamSubTitle() {
        return mDualLoginParamSubTitle;
    }

    public int getAddToPhoneBannerBackgroundColor() {
        return addToPhoneBannerBackgroundColor;
    }

    public int getAddToPhoneBannerStrokeColor() {
        return addToPhoneBannerStrokeColor;
    }

    Map<String, String> getHostLoginQueryParams() {
        // The facade gets this singleton, the web locale and the backend, and merges the
        // caller-supplied map into the generated parameters; a new facade is built on each call.
        LoginQueryParametersFacade loginQueryParametersFacade = new LoginQueryParametersFacade(ConfigManager.getInstance(mContext),
                LocaleHelper.getLocaleForWeb(mContext),
                TMLoginApi.BackendName.HOST);
        return loginQueryParametersFacade.mergeParameters(mHostLoginQueryParams);
    }

    public void setHostLoginQueryParams(Map<String, String> hostLoginQueryParams) {
        // Null is stored as an empty map so the getter always has a map to merge; a non-null map
        // is kept by reference, so later changes by the caller show through.
        if (hostLoginQueryParams == null)
            hostLoginQueryParams = new HashMap<>();

        mHostLoginQueryParams = hostLoginQueryParams;
    }

    Map<String, String> getArchticsLoginQueryParams() {
        LoginQueryParametersFacade loginQueryParametersFacade = new LoginQueryParametersFacade(ConfigManager.getInstance(mContext),
                LocaleHelper.getLocaleForWeb(mContext),
                TMLoginApi.BackendName.ARCHTICS);
        return loginQueryParametersFacade.mergeParameters(mArchticsLoginQueryParams);
    }

    public void setArchticsLoginQueryParams(Map<String, String> archticsLoginQueryParams) {
        // Same null handling and by-reference storage as the host setter, for the team backend.
        if (archticsLoginQueryParams == null)
            archticsLoginQueryParams = new HashMap<>();

        mArchticsLoginQueryParams = archticsLoginQueryParams;
    }

    /**
     * Caller-set preference only; config processing never changes it.
     */
    public void setQuickLogin(boolean quickLogin) {
        mQuickLogin = quickLogin;
    }

    public boolean getQuickLogin() {
        return mQuickLogin;
    }

    public void setAutoQuickLogin(boolean autoQuickLogin) {
        mAutoQuickLogin = autoQuickLogin;
    }

    public PresenceSDK.HostEnvironment getHostEnvironment() {
        return mHostEnvironment;
    }

    public void setHostEnvironment(PresenceSDK.HostEnvironment hostEnvironment) {
        this.mHostEnvironment = hostEnvironment;
    }

    public boolean getAutoQuickLogin() {
        return mAutoQuickLogin;
    }

    /**
     * Comes from the config body and defaults to false when the body leaves it empty, independent
     * of the two caller-set quick-login flags.
     */
    public boolean getDisableQuickLogin() {
        return mDisableQuickLogin;
    }

    public boolean getVenueNextDisabled() {
        return mVenueNextDisabled;
    }

    public boolean getExternalModulesEnabled() {
        return mExternalModulesEnabled;
    }

    public String getLocale(){
        return mLocale;
    }

    /**
     * Holds all-null settings until a body with a SportsXR key has been processed.
     */
    public SportsXRServiceSettings getSportsXRServiceSettings() {
        return mSportsXRServiceSettings;
    }
}
