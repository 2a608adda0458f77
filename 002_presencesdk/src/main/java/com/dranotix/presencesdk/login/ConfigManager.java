/*
 * Fetches login credentials for two backends, host and archtics, from a remote keys endpoint for a
 * given consumer key, and falls back to a per-key cache file when it cannot use the server's
 * answer. The process keeps a single instance, built on the application context, and its
 * constructor restores both login configurations from their storage files. getApigeeKeys sends a
 * GET request. Its response handler validates the body with checkCreds, then setApigeeConfigKeys
 * builds, stores and persists both configurations and applies SDK-wide settings. Registered
 * listeners learn of success or failure through notifyPresenceSdkConfigResult. Offline, failed,
 * empty, unparsable or incomplete responses all go through getCachedApigeeDataAndSet, and the
 * getters then serve client IDs, secrets and API keys.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Config keys manager.
 * Provides interface to get access to client ID, secret, archtics API key and other config keys.
 */
public final class ConfigManager
{

    /**
     * Always the application context, because getInstance passes getApplicationContext(). The
     * static singleton therefore never holds an Activity, which is why the StaticFieldLeak warning
     * is suppressed.
     */
    private Context mContext;

    private final static String TAG = "ConfigManager";

    /**
     * checkIfTmApp compares the running package against these three names. When one matches,
     * checkCreds accepts a response that lacks the team (archtics) credentials.
     */
    private static final String TM_APP_PACKAGE_NAME = "com.dranotix.mobile.android.na";
    private final static String LN_APP_PACKAGE_NAME_STAGING = "com.livenation.mobile.android.na.staging";
    private final static String LN_APP_PACKAGE_NAME_PROD = "com.livenation.mobile.android.na";

    /**
     * The prefix and extension of the two login configuration files. The backend name's string
     * form goes between them, and storeLoginConfiguration and loadLoginConfiguration must build
     * the name the same way.
     */
    private static final String LOGIN_CONFIGURATION_STORAGE = "login_configuration";
    private static final String LOGIN_CONFIGURATION_STORAGE_EXT = ".dat";

    /**
     * SharedPreferences file and key holding the device ID that getUniqueUserId generates once and
     * sends in the request header.
     */
    private static final String UUID_STORAGE = "presence_sdk_uuid_storage";
    private static final String UUID_VALUE = "uuid_value";

    /**
     * Created lazily under the class lock in getInstance and never reset, so every caller shares
     * one set of configurations and listeners.
     */
    @SuppressLint("StaticFieldLeak")
    private static ConfigManager mInstance;

    // Sports team name.
    private String mTeamDisplayName;

    // Team display logo URL.
    private String mTeamDisplayLogoURL;

    /**
     * Restored from disk in the constructor, so these can be non-null before any request has
     * finished. They are replaced only through the two setter methods, which also write them back
     * to disk.
     */
    private TMLoginConfiguration mHostLoginConfiguration;
    private TMLoginConfiguration mArchticsLoginConfiguraiton;

    /**
     * Holds the last isReady value passed to notifyPresenceSdkConfigResult, so it can turn false
     * again after a later failure.
     */
    private AtomicBoolean mApigeeEntryPresent = new AtomicBoolean(false);   //apigee entry has been already retrieved.
    private AtomicBoolean mFetchingApigeeData = new AtomicBoolean(false);   //apigee is fetching at the moment!
    private boolean accountSwitchEnabled = false;

    private static String barcodeV2HowToURL = "https://help.dranotix.com/s/article/MobileEntry";


    /**
     * Static and shared by all callers. It gates getClientId. A server response sets it even when
     * the body is empty or invalid. The offline and error paths set it only when the cache was
     * applied. Nothing here clears it.
     */
    private static boolean mApigeeDataIsActual = false;

    //ConfigListener should be notified when config key or failure happens.
    private List<WeakReference<PresenceSdkConfigListener>> mConfigListeners = new CopyOnWriteArrayList<>();

    /**
     * The consumer key from the latest getApigeeKeys call. It is recorded before the context and
     * network checks, so it is set even when no request goes out.
     */
    private String requestedConsumerKey;

    /**
     * A single attempt with up to 60000 ms to answer. Zero retries and a 0.0 backoff multiplier
     * mean the request is never resent.
     */
    private static final int APIGEE_TIMEOUT_VALUE = 60000;      //1 minutes
    private static final int APIGEE_RETRY_COUNT = 0;      //no additional retries.

    /**
     * Login identity switches, public and read directly by other code. They keep these defaults,
     * dual off and host and archtics on, until a response or cache carries a non-empty value.
     * Boolean.valueOf turns any text other than "true" (ignoring case) into false.
     */
    public boolean mDualLoginIdentityEnabled = false;
    public boolean mHostLoginIdentityEnabled = true;
    public boolean mArchticsLoginIdentityEnabled = true;

    //Log tag for config listener events.
    public static final String CONFIG_LISTENERS_TAG = "eventListeners";

    /**
     * Synchronized so that concurrent first calls cannot build two instances. The context argument
     * is used only on the first call, and later calls ignore it.
     */
    public static synchronized ConfigManager getInstance(Context context)
    {
        if (null == mInstance)
        {
            mInstance = new ConfigManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Loading reads files through the context, so mContext must be assigned before the two load
     * calls.
     */
    private ConfigManager(Context context)
    {
        mContext = context;
        mHostLoginConfiguration = loadLoginConfiguration(TMLoginApi.BackendName.HOST);
        mArchticsLoginConfiguraiton = loadLoginConfiguration(BackendName.ARCHTICS);

    }

    String getRequestedConsumerKey() {
        return requestedConsumerKey;
    }

    /**
     * Reads the static readiness flag described on its field, without touching any instance state.
     */
    public static boolean isApigeeDataComes(){
        return mApigeeDataIsActual;
    }


    /**
     * Listeners are held through weak references, so a listener that is only referenced here can
     * be collected and then silently stops receiving results.
     */
    public void registerConfigListener(PresenceSdkConfigListener configListener)
    {
        Log.d(CONFIG_LISTENERS_TAG, "configListener registered");
        CommonUtils.registerListenerWeakReference(mConfigListeners, configListener);
    }


    public void unregisterConfigListener(PresenceSdkConfigListener configListener)
    {
        Log.d(CONFIG_LISTENERS_TAG, "configListener UNregistered");
        CommonUtils.unregisterListenerWeakReference(mConfigListeners, configListener);
    }


    /**
     * Checking apigee data is in  process.
     * @return true while apigee data is being fetched.
     */
    public boolean fetchingApigeeDataInProgress() {
        return mFetchingApigeeData.get();
    }

    /**
     * Checking apigee data is present.
     * @return true if apigee data has been retrieved.
     */
     public boolean isApigeeEntryPresent() {
        return mApigeeEntryPresent.get();
    }

    /**
     * Triggers a request for getting config keys from apigee server.
     *
     * @param consumerKey consumer key to read config from data store storage.
     * @param displayName sports team name.
     */
    public void getApigeeKeys(String consumerKey, final String displayName)
    {
        // Both values are recorded before any check, so getTeamDisplayName reflects this call even
        // if it returns early.
        mTeamDisplayName = displayName;
        requestedConsumerKey = consumerKey;

        if (null == mContext)
        {
            Log.e(TAG, "Context object is null.");
            return;
        }

        // The offline path applies the cache and marks the data actual only when a valid cache
        // was applied.
        if (!TmxNetworkUtil.isDeviceConnected(mContext))
        {
            // Offline, only the cache can answer. The static readiness flag is raised only when
            // the cache held a complete set of credentials and was applied.
            boolean configResult =  getCachedApigeeDataAndSet(displayName, consumerKey);
            if (configResult)       /*Actual only when data exists in cache.*/
                mApigeeDataIsActual = true;
            notifyPresenceSdkConfigResult(configResult, "Device offline","getApigeeKeys(), device is not connected");
            return;
        }


        // The consumer key goes into the query string as the apikey parameter without encoding.
        // For example, "abc" produces "…/keys?apikey=abc".
        String apigeeUrl = String.format("%s?%s=%s", "https://app.dranotix.com/presence-sdk/keys", "apikey", consumerKey);

        Log.d(TAG, "apigee REQUESTED for consumerKey="+consumerKey);

        // The anonymous subclass overrides getHeaders to add the device ID and User-Agent. Both
        // callbacks reuse displayName and consumerKey from this call for the cache fallback.
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.GET, apigeeUrl, "", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, "apigee onRESPONSE");
                // The in-progress flag is cleared first, so every return branch below leaves it
                // false.
                mFetchingApigeeData.set(false);
                // Raised for any answer from the server, before the body is checked. Even an empty
                // response lets getClientId return whatever configuration is currently held.
                mApigeeDataIsActual = true;

                if (TextUtils.isEmpty(response))
                {
                    Log.d(TAG, "apigee empty response");
                    boolean configResult =  getCachedApigeeDataAndSet(displayName, consumerKey);
                    notifyPresenceSdkConfigResult(configResult, "Empty server response for config keys","apigee comes, empty response, cached data success:" +configResult);
                    return;
                }
                Log.d(TAG, "apigee ANSWERED");
                // A null result means the JSON could not be turned into a response body. Locale,
                // brand logo and game day settings are applied only after this check passes.
                TmxGetApigeeResponseBody apigeeResponseBody = TmxGetApigeeResponseBody.fromJson(response);
                if (null == apigeeResponseBody)
                {
                    // An unparsable body falls back to the cache and listeners are notified of
                    // the result.
                    boolean configResult =  getCachedApigeeDataAndSet(displayName, consumerKey);
                    notifyPresenceSdkConfigResult(configResult, "Unparsable server response for config keys","apigee comes, unparsable response, cached data success:" +configResult);
                    return;
                }

                LocaleHelper.saveForcedLocale(mContext, apigeeResponseBody.locale);

                // Store brand logo url by consumer key.
                BrandLogoHelper.setBrandLogoUrl(mContext, apigeeResponseBody.mTeamConsumerKey, apigeeResponseBody.brandLogoUrl);

                // Apply game day settings.
                processGameDayData(apigeeResponseBody);

                // Locale, brand logo and game day settings above are applied even if this
                // credential check fails. Only the login configurations and the flags below depend
                // on it.
                if (checkCreds(apigeeResponseBody, displayName))
                {
                    setApigeeConfigKeys(apigeeResponseBody, displayName);

                    // Prefetch is only ever disabled here, and only by the exact text "false". A
                    // missing or other value leaves the current SDK setting unchanged.
                    if (!TextUtils.isEmpty(apigeeResponseBody.prefetchEnabled) && apigeeResponseBody.prefetchEnabled.equals("false")) {
                        PresenceSDK.getPresenceSDK(mContext).setPrefetchDisabled(true);
                    }

                    // setApigeeConfigKeys has just set barcode V2 from Boolean.valueOf of the same
                    // field, so this branch only confirms the enabled case.
                    if(!TextUtils.isEmpty(apigeeResponseBody.mEnableBarcodeV2) && apigeeResponseBody.mEnableBarcodeV2.equals("true")){
                        PresenceSDK.getPresenceSDK(mContext).setEnabledBarcodeV2(true);
                    }

                    if(!TextUtils.isEmpty(apigeeResponseBody.typeFace)){
                        PresenceSDK.getPresenceSDK(mContext).setTypeFace(apigeeResponseBody.typeFace);
                    }

                    // Only ever set to true. Once enabled by a response, a later response cannot
                    // turn account switching off.
                    if(!TextUtils.isEmpty(apigeeResponseBody.accountSwitchEnabled) && apigeeResponseBody.accountSwitchEnabled.equals("true")){
                        accountSwitchEnabled = true;
                    }

                    if(!TextUtils.isEmpty(apigeeResponseBody.barcodeV2HowToURL)){
                        barcodeV2HowToURL = apigeeResponseBody.barcodeV2HowToURL;
                    }

                    if(!TextUtils.isEmpty(apigeeResponseBody.brandLogoUrl)){
                        mTeamDisplayLogoURL = apigeeResponseBody.brandLogoUrl;
                    }

                    //get group login settings from apigee keys
                    if(!TextUtils.isEmpty(apigeeResponseBody.dualLoginIdentityEnabled)){
                        mDualLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.dualLoginIdentityEnabled);
                    }
                    if(!TextUtils.isEmpty(apigeeResponseBody.hostLoginIdentityEnabled)){
                        mHostLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.hostLoginIdentityEnabled);
                    }
                    if(!TextUtils.isEmpty(apigeeResponseBody.archticsLoginIdentityEnabled)){
                        mArchticsLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.archticsLoginIdentityEnabled);
                    }

                    // Listeners are notified before the body is written to the cache file, so a
                    // listener that reads the cache right away may still find the previous
                    // contents.
                    notifyPresenceSdkConfigResult(true, "","apigee comes, date is OK!");
                    storeApigeeConfig(consumerKey, apigeeResponseBody);
                }
                else
                {
                    // The server's keys are incomplete, so previously cached keys are applied
                    // instead, and listeners see success only if that cache passes the same check.
                    boolean configResult =  getCachedApigeeDataAndSet(displayName, consumerKey);
                    notifyPresenceSdkConfigResult(configResult, "Some config keys are missing in server response.","apigee comes, data credCheck is failed, got from cache");
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d(TAG, "apigee response FAILED");
                // On a network or HTTP error the result depends only on the cache. The in-progress
                // flag is cleared after listeners have been notified.
                boolean configResult =  getCachedApigeeDataAndSet(displayName, consumerKey);
                if (configResult)       /*Actual only when data exists in cache.*/
                    mApigeeDataIsActual = true;
                notifyPresenceSdkConfigResult(configResult, "Server failure to config keys request.", "apigee failed");
                mFetchingApigeeData.set(false);
            }
        }, true)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Starts from the base request's headers and adds to them, so headers set by the
                // base class are kept.
                Map<String, String> params = super.getHeaders();

                // The same generated ID is sent on every request from this install, because
                // getUniqueUserId persists it after the first call.
                String uniqueUserId = getUniqueUserId(mContext);
                if (!TextUtils.isEmpty(uniqueUserId))
                {
                    params.put("X-Tmx-Device-ID", uniqueUserId);
                }

                // If the version lookup fails, appVersion stays "", giving a User-Agent such as
                // "MyApp/ " followed by the system agent. A missing http.agent property is
                // appended as the text "null".
                String appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
                String appVersion = "";
                try
                {
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException ex)
                {
                    Log.e(TAG, "Failed to retrieve app version name. Exception = " + ex.getMessage());
                }
                String userAgentString = appName + "/" + appVersion + " " + System.getProperty("http.agent"); // add on Android's User-Agent at the end.
                params.put("User-Agent", userAgentString);
                return params;
            }
        };

        if (null != request) {
            // Set before queueing, so fetchingApigeeDataInProgress reports true from the moment
            // the request can run until one of the callbacks clears it.
            mFetchingApigeeData.set(true);
            request.setRetryPolicy(new DefaultRetryPolicy(APIGEE_TIMEOUT_VALUE, APIGEE_RETRY_COUNT, 0.0f));
            TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
        }
    }

    /**
     * Writes the whole response body under the consumer key's cache name, so
     * getCachedApigeeDataAndSet can rebuild the configurations later for the same key.
     */
    private void storeApigeeConfig(String consumerKey, TmxGetApigeeResponseBody apigeeResponseBody) {
        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<TmxGetApigeeResponseBody>(mContext);
        if (null == cacheFile)
        {
            Log.e(TAG, "Failed to create data storage object for caching keys.");
            return;
        }
        String cacheFilename = makeApigeeCacheFilename(consumerKey);
        if (!cacheFile.storeLatestDataToLocalFile(apigeeResponseBody, cacheFilename))
        {
            Log.e(TAG, "Failed to cache apigee config keys into data store file.");
        }
    }

    /**
     * Triggers a request for getting config keys from apigee server
     */
    public void checkApigeeKeys(String consumerKey, final PresenceSdkConfigListener configListener)
    {
        // Unlike getApigeeKeys, this only validates what the server returns. It reports to the
        // single listener passed in, and it never stores login configurations, caches the body or
        // notifies the registered listeners.
        if (null == mContext)
        {
            Log.e(TAG, "Context object is null.");
            return;
        }

        // configListener is called without a null check here and in every callback, so callers
        // must pass a non-null listener.
        if (!TmxNetworkUtil.isDeviceConnected(mContext))
        {
            configListener.onPresenceSdkConfigFailed("Device offline");
            return;
        }

        String apigeeUrl = String.format("%s?%s=%s", "https://app.dranotix.com/presence-sdk/keys", "apikey", consumerKey);

        // No retry policy is set, so this request runs with whatever default the request class
        // applies rather than the 60-second single attempt above.
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.GET, apigeeUrl, "", false, false, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (TextUtils.isEmpty(response))
                {
                    configListener.onPresenceSdkConfigFailed("Empty server response for config keys");
                    return;
                }
                TmxGetApigeeResponseBody apigeeResponseBody = TmxGetApigeeResponseBody.fromJson(response);
                if (null == apigeeResponseBody)
                {
                    configListener.onPresenceSdkConfigFailed("Empty apigeeResponseBody");
                    return;
                }

                LocaleHelper.saveForcedLocale(mContext, apigeeResponseBody.locale);

                // Store brand logo url by consumer key.
                BrandLogoHelper.setBrandLogoUrl(mContext, apigeeResponseBody.mTeamConsumerKey, apigeeResponseBody.brandLogoUrl);

                // Apply game day settings.
                processGameDayData(apigeeResponseBody);

                // The display name only affects a log line in checkCreds, so any non-empty text
                // avoids the blank-name message without changing the result.
                if (checkCreds(apigeeResponseBody, "anyNonEmpty"))
                {
                    //credentials are Okay
                    configListener.onPresenceSdkConfigSuccessful();
                }
                else
                {
                    configListener.onPresenceSdkConfigFailed("Some config keys are mising in server response.");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                configListener.onPresenceSdkConfigFailed("Server failure to config keys request." + error);
            }
        });
            // Queued even though nothing above can return null, and the in-progress flag is not
            // touched, so fetchingApigeeDataInProgress ignores this check.
            TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
    }


    /**
     * Check apigee already cached data.
     * Returns true when cached apigee data exists, is valid and has been applied.
     * @param displayName displayName.
     * @param requestedConsumerKey requestedConsumerKey
     * @return if cached apigee data present.
     */
    public boolean getCachedApigeeDataAndSet(String displayName, String requestedConsumerKey)
    {
        // Returns false both when no cache file exists for the key and when the cached body lacks
        // required credentials. Only a body that passes checkCreds has its locale and
        // configurations applied.
        TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile = new TmxObjectDataStorage<TmxGetApigeeResponseBody>(mContext);
        TmxGetApigeeResponseBody cachedBody = cacheFile.getLatestKnownDataFromLocalFile(makeApigeeCacheFilename(requestedConsumerKey));
        if (null == cachedBody)
        {
            Log.e(TAG, "Failed to retrieve cached apigee config keys from data store file.");
            return false;
        }

        // Applying the cache also rewrites both login configuration files and the barcode,
        // typeface and identity settings, just as a fresh server response does.
        if (checkCreds(cachedBody, displayName))
        {
            LocaleHelper.saveForcedLocale(mContext, cachedBody.locale);

            setApigeeConfigKeys(cachedBody, displayName);
            return true;
        }
        else
        {
            Log.e(TAG, "Failed to validate cached apigee config keys retrieved from previously stored data file.");
            return false;
        }
    }

    /**
     * The key sits between a fixed prefix and suffix. "abc" gives "ApigeeConfigabc.ser", and a
     * null key gives "ApigeeConfignull.ser", because String.format renders null as "null".
     */
    private String makeApigeeCacheFilename(String requestedConsumerKey) {
        return String.format("%s%s%s", "ApigeeConfig", requestedConsumerKey, ".ser");
    }

    /**
     * The host configuration gets four fields. The team configuration also carries the archtics
     * API key, display name, venue ID and attraction ID. Both share the same UWD key. Synchronized
     * on the instance, like the getters that read these configurations.
     */
    private synchronized void setApigeeConfigKeys(TmxGetApigeeResponseBody apigeeResponseBody, String displayName) {
        //set Host keys object
        TMLoginConfiguration hostConfig = new TMLoginConfiguration(
                apigeeResponseBody.mHostConsumerKey,
                apigeeResponseBody.mHostConsumerSecret,
                apigeeResponseBody.mHostRedirectUrl,
                apigeeResponseBody.mUwdKey);
        setHostLoginConfiguration(hostConfig);


        //set Team keys object
        TMLoginConfiguration teamConfig = new TMLoginConfiguration(
                apigeeResponseBody.mTeamConsumerKey, //clientID
                apigeeResponseBody.mTeamConsumerSecret, //clientSecret
                apigeeResponseBody.mTeamRedirectUrl, //oAuthSuccessUri
                apigeeResponseBody.mUwdKey,
                apigeeResponseBody.mTeamApiKey, //archticsApiKey
                displayName,
                apigeeResponseBody.mTeamVenueId,
                apigeeResponseBody.mTeamAttractionId
        );
        setArchticsLoginConfiguration(teamConfig);

        // set Barcode V2 SDK Setting.
        if(mContext != null) {
            // Boolean.valueOf is false for a null or non-"true" value, so a response without this
            // field turns barcode V2 off.
            PresenceSDK.getPresenceSDK(mContext).setEnabledBarcodeV2(Boolean.valueOf(apigeeResponseBody.mEnableBarcodeV2));

            if(!TextUtils.isEmpty(apigeeResponseBody.typeFace)){
                PresenceSDK.getPresenceSDK(mContext).setTypeFace(apigeeResponseBody.typeFace);
            }

        }

        // Only non-empty values override the current switches, so a field missing from this body
        // keeps the value set earlier or the field default.
        if(!TextUtils.isEmpty(apigeeResponseBody.dualLoginIdentityEnabled)){
            mDualLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.dualLoginIdentityEnabled);
        }

        if(!TextUtils.isEmpty(apigeeResponseBody.hostLoginIdentityEnabled)){
            mHostLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.hostLoginIdentityEnabled);
        }

        if(!TextUtils.isEmpty(apigeeResponseBody.archticsLoginIdentityEnabled)){
            mArchticsLoginIdentityEnabled = Boolean.valueOf(apigeeResponseBody.archticsLoginIdentityEnabled);
        }

    }

    /**
     * Check that necessary credentials are collected.
     * @return true if ok.
     */
    private boolean checkCreds(TmxGetApigeeResponseBody apigeeResponseBody, String teamDisplayName)
    {
        // Host and team fields are tracked separately because the TM-app exemption below waives
        // only the team set. Every check runs, even after a failure, so each missing field is
        // logged.
        boolean resultHost = true;
        boolean resultArchtics = true;

        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerKey))
        {
            Log.e(TAG, "Host consumer key is empty.");
            resultHost = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mHostConsumerSecret))
        {
            Log.e(TAG, "Host consumer secret is empty.");
            resultHost = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mHostRedirectUrl))
        {
            Log.e(TAG, "Host redirect url is empty.");
            resultHost = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mUwdKey))
        {
            Log.e(TAG, "Host uwd key is empty.");
            resultHost = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mTeamConsumerKey))
        {
            Log.e(TAG, "Team consumer key is empty.");
            resultArchtics = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mTeamConsumerSecret))
        {
            Log.e(TAG, "Team consumer secret is empty.");
            resultArchtics = false;
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mTeamRedirectUrl))
        {
            Log.e(TAG, "Team redirect url is empty.");
            resultArchtics = false;
        }

        // The display name and the venue and attraction IDs are only logged. They never change the
        // result.
        if (TextUtils.isEmpty(teamDisplayName))
        {
            Log.i(TAG, "setTeamConfig: Sports Team name left blank");
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mTeamVenueId) && TextUtils.isEmpty(apigeeResponseBody.mTeamAttractionId))
        {
            Log.e(TAG, "setTeamConfig: both venue ID and attraction ID are empty or null.");
        }

        if (TextUtils.isEmpty(apigeeResponseBody.mTeamApiKey))
        {
            Log.e(TAG, "setTeamConfig: Archtics API key left blank");
            resultArchtics = false;
        }

        // All four host fields are always required. The team fields are required unless
        // checkIfTmApp matches. For example, complete host fields plus an empty team API key pass
        // only in one of the three listed packages.
        return (resultHost && (resultArchtics || checkIfTmApp()));
    }

    /**
     * Only a configuration whose backend is HOST is stored. An ARCHTICS one is logged and
     * rejected, and any other backend value is ignored without a log.
     */
    private synchronized void setHostLoginConfiguration(TMLoginConfiguration configuration)
    {
        if (null == configuration)
        {
            Log.e(TAG, "Host login config object is null.");
            return;
        }
        // A new instance is built from the argument before it is stored and persisted, so the
        // field does not hold the caller's reference.
        if (configuration.getBackendName() == BackendName.HOST) {
            mHostLoginConfiguration = new TMLoginConfiguration(configuration);
            storeLoginConfiguration(mHostLoginConfiguration);
        }
        else if (configuration.getBackendName() == BackendName.ARCHTICS)
        {
            Log.e(TAG, "Archtics config object cannot be used to config host.");
        }
    }

    /**
     * Mirror of setHostLoginConfiguration: only an ARCHTICS configuration is stored and persisted.
     */
    private synchronized void setArchticsLoginConfiguration(TMLoginConfiguration configuration)
    {
        if (null == configuration)
        {
            Log.e(TAG, "Archtics login config object is null.");
            return;
        }
        if (configuration.getBackendName() == BackendName.HOST)
        {
            Log.e(TAG, "Host config object cannot be used to config archtics.");
        }
        else if (configuration.getBackendName() == BackendName.ARCHTICS)
        {
            mArchticsLoginConfiguraiton = new TMLoginConfiguration(configuration);
            storeLoginConfiguration(mArchticsLoginConfiguraiton);
        }
    }

    /**
     * Storage failure is only logged. The in-memory configuration stays updated even if the file
     * write fails.
     */
    private void storeLoginConfiguration(TMLoginConfiguration loginConfiguration){

        if(loginConfiguration == null){
            return;
        }

        TmxObjectDataStorage<TMLoginConfiguration> dataStorage = new TmxObjectDataStorage<TMLoginConfiguration>(mContext);

        String fileName = LOGIN_CONFIGURATION_STORAGE + loginConfiguration.getBackendName() + LOGIN_CONFIGURATION_STORAGE_EXT;
        boolean res = dataStorage.storeLatestDataToLocalFile(loginConfiguration, fileName);

        if(!res){
            Log.e(TAG, "Cannot store loginConfiguration");
        }

    }

    /**
     * Returns whatever the storage layer gives for the file. The constructor stores that result
     * directly, so a missing file leaves the field as the storage call's result.
     */
    private TMLoginConfiguration loadLoginConfiguration(TMLoginApi.BackendName backendName){

        TmxObjectDataStorage<TMLoginConfiguration> dataStorage = new TmxObjectDataStorage<TMLoginConfiguration>(mContext);
        String fileName = LOGIN_CONFIGURATION_STORAGE + backendName + LOGIN_CONFIGURATION_STORAGE_EXT;
        return dataStorage.getLatestKnownDataFromLocalFile(fileName);
    }

    /**
     * Returns "" rather than null when no archtics configuration exists, so callers must treat an
     * empty key as not configured.
     */
    public synchronized String getArchticsApiKey()
    {
        if (null != mArchticsLoginConfiguraiton)
        {
            return mArchticsLoginConfiguraiton.mArchticsApiKey;
        }
        Log.e(TAG, "Archtics configuration object is null.");
        return "";
    }

    /**
     * Prefers the host configuration's UWD key and falls back to the archtics one, returning ""
     * only when both are missing or empty.
     */
    public synchronized String getUwdApiKey()
    {
        if (null != mHostLoginConfiguration && !TextUtils.isEmpty(mHostLoginConfiguration.mUwdApiKey))
        {
            return mHostLoginConfiguration.mUwdApiKey;
        }
        else if (null != mArchticsLoginConfiguraiton && !TextUtils.isEmpty(mArchticsLoginConfiguraiton.mUwdApiKey))
        {
            return mArchticsLoginConfiguraiton.mUwdApiKey;
        }
        Log.e(TAG, "Configuration object or UWD key is empty.");
        return "";
    }

    public String getTeamDisplayName()
    {
        return mTeamDisplayName;
    }

    public String getTeamDisplayLogoURL()
    {
        return mTeamDisplayLogoURL;
    }

    /**
     * Records the result in mApigeeEntryPresent, then calls one of the two callbacks on each
     * listener that is still reachable. Synchronized, so concurrent results are delivered one
     * batch at a time.
     */
    private synchronized void notifyPresenceSdkConfigResult(boolean isReady, String message, String from){
        Log.d(CONFIG_LISTENERS_TAG, "notifyPresenceSdkConfigResult:"+isReady+" reason:"+message+" From:"+from+" Subscribers:"+mConfigListeners.size());
        mApigeeEntryPresent.set(isReady);
        // CopyOnWriteArrayList iterates over a snapshot, so listeners registering or unregistering
        // from inside a callback do not disturb this loop. Cleared references are logged but not
        // removed.
        for (WeakReference<PresenceSdkConfigListener> configListener : mConfigListeners) {
            PresenceSdkConfigListener listener = (configListener != null) ? configListener.get() : null;
            if (listener != null) {
                if(isReady)
                 listener.onPresenceSdkConfigSuccessful();
                else
                 listener.onPresenceSdkConfigFailed(message);
            } else {
                Log.e(CONFIG_LISTENERS_TAG, "should notify but ref is null");
            }
        }
    }

    public TMLoginConfiguration getHostLoginConfiguration(){ return mHostLoginConfiguration; }

    public TMLoginConfiguration getArchticsLoginConfiguration(){ return mArchticsLoginConfiguraiton; }


    /**
     * Same lookup as getLoginConfiguration, but it logs when the selected configuration is null,
     * including a null backend name.
     */
    public synchronized TMLoginConfiguration getCurrentLoginConfiguration(TMLoginApi.BackendName backendName)
    {
        TMLoginConfiguration currentConfiguration = null;
        if (TMLoginApi.BackendName.HOST == backendName)
        {
            currentConfiguration =  mHostLoginConfiguration;
        }
        else if (TMLoginApi.BackendName.ARCHTICS == backendName)
        {
            currentConfiguration = mArchticsLoginConfiguraiton;
        }
        if (null == currentConfiguration)
        {
            String error = String.format("Configuration object is null for backend name : %s.", (backendName == null) ? "null" : backendName.toString());
            Log.e(TAG, error);
        }

        return currentConfiguration;
    }

    /**
     * Logs only when the backend name matches neither value. A known backend with no configuration
     * returns null silently.
     */
    public synchronized TMLoginConfiguration getLoginConfiguration(BackendName backendName)
    {

        if (BackendName.HOST == backendName) {
            return mHostLoginConfiguration;
        }
        else if (BackendName.ARCHTICS == backendName) {
            return mArchticsLoginConfiguraiton;
        }

        Log.e(TAG, "There is no login configuration object.");
        return null;
    }

    /**
     * To check if consumer application does host-only login.
     */
    public boolean isHostOnly()
    {
        // Depends on the in-memory state, which may come from files restored at startup rather
        // than from the current consumer key.
        return (null != mHostLoginConfiguration
                && null == mArchticsLoginConfiguraiton);
    }

    /**
     * Checks if ticketmaster/livenation app package name detected
     * @return true, if current package name matches TM pacakge name
     */
    public boolean checkIfTmApp()
    {
        // The package is compared ignoring case with each of the three names, and a match on any
        // one is enough.
        if (null == mContext)
        {
            Log.e(TAG, "Context object is null");
            return false;
        }

        // Note: equalsIgnoreCase doesn't throw.  If it is called on a null object it returns false.
        return TM_APP_PACKAGE_NAME.equalsIgnoreCase(mContext.getApplicationInfo().packageName) || LN_APP_PACKAGE_NAME_PROD.equalsIgnoreCase(mContext.getApplicationInfo().packageName) ||
                LN_APP_PACKAGE_NAME_STAGING.equalsIgnoreCase(mContext.getApplicationInfo().packageName);
    }

    public boolean isAccountSwitchEnabled() {
        return accountSwitchEnabled;
    }

    /**
     * Static, so it returns the most recent non-empty URL from any response, or the built-in
     * default until one arrives.
     */
    public static String getBarcodeV2HowToURL() {
        return barcodeV2HowToURL;
    }

    /**
     * Returns clientID, according to backendName.
     * @return the String with clientID, or empty string, if apigee data not come yet.
     */
    public String getClientId(BackendName backendName){
        // Returns "" until the static flag is up. After that, it returns "" for a null or unknown
        // backend, or when the matching configuration or its consumer key is missing.
        if(!mApigeeDataIsActual) {
            Log.e(TAG, "Client ID asked before apigee response comes!");
            return "";
        } else if (BackendName.HOST == backendName &&
                null != mHostLoginConfiguration && !TextUtils.isEmpty(mHostLoginConfiguration.mConsumerKey)) {
            return mHostLoginConfiguration.mConsumerKey;
        } else if (BackendName.ARCHTICS == backendName &&
                null != mArchticsLoginConfiguraiton && !TextUtils.isEmpty(mArchticsLoginConfiguraiton.mConsumerKey)) {
            return mArchticsLoginConfiguraiton.mConsumerKey;
        }
        return "";
    }

    /***
     * Return the client secret, according to backendName
     * @return the string or "" if no secret is configured for backendName
     */
    String getClientSecret(BackendName backendName){
        // Unlike getClientId, this does not wait for the readiness flag, so it can return a secret
        // restored from disk before any response has arrived.
        if (BackendName.HOST == backendName &&
                null != mHostLoginConfiguration && !TextUtils.isEmpty(mHostLoginConfiguration.mConsumerSecret)) {
            return mHostLoginConfiguration.mConsumerSecret;
        } else if (BackendName.ARCHTICS == backendName &&
                null != mArchticsLoginConfiguraiton && !TextUtils.isEmpty(mArchticsLoginConfiguraiton.mConsumerSecret)) {
            return mArchticsLoginConfiguraiton.mConsumerSecret;
        }
        return "";
    }

    private void processGameDayData(TmxGetApigeeResponseBody apigeeResponse) {
        // A missing flag counts as enabled. Otherwise only "true", ignoring case, enables it. For
        // example, "yes" or "1" disable game day.
        GameDayHelper.setGameDayEnabled(apigeeResponse.gameDayEnabled == null || Boolean.parseBoolean(apigeeResponse.gameDayEnabled), mContext);
        GameDayHelper.setGameDayUrlIfValidOrNull(apigeeResponse.gameDayUrl, mContext);
    }

    /**
     * Reads the stored ID and, if it is empty, creates a random UUID and saves it. apply() writes
     * in the background, but the value is returned at once and kept in the in-memory preferences.
     */
    private String getUniqueUserId(@NonNull Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(UUID_STORAGE, Context.MODE_PRIVATE);
        String uniqueUserId = preferences.getString(UUID_VALUE, "");
        if (TextUtils.isEmpty(uniqueUserId))
        {
            uniqueUserId = UUID.randomUUID().toString();
            preferences.edit().putString(UUID_VALUE, uniqueUserId).apply();
        }
        return uniqueUserId;
    }
}
