package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * This class manages the two sets of access tokens, etc. used to communicate with the host and Archtics servers: (1) host auth token, and (2) tmx-archtics auth token.
 * <p>
 * This class is modeled as a singleton.
 */
public final class TokenManager {
    private static final String TAG = TokenManager.class.getSimpleName();
    public static final String TOKENS_TAG="RefreshTokenTAG";
    /**
     * 15 * 60 * 1000 = 900000 ms. A token must stay valid at least this long past now to be
     * returned by getGuaranteeAccessToken.
     */
    private static final long EXPIRE_FORWARD_TIME = 15 * 60 * 1000;

    private static final String HOST_ACCESS_TOKEN = "host_access_token";

    private static final String ARCHTICS_ACCESS_TOKEN = "archtics_access_token";

    /**
     * These key strings are what is already stored on devices. Changing their spelling would stop
     * existing refresh tokens from being found.
     */
    private static final String HOST_REFRESH_TOKEN = "host_referesh_token";

    private static final String ARCHTICS_REFRESH_TOKEN = "archtics_referesh_token";

    private static final String HOST_ACCESS_TOKEN_EXPIRATION = "host_access_token_expiration";

    private static final String ARCHTICS_ACCESS_TOKEN_EXPIRATION = "archtics_access_token_expiration";

    private static final String HMAC_ID_FILE = "host_hmac_id_file.dat";
    private static final String HMAC_ID_PREF = "host_hmac_id_pref";
    private static final String ARCHTICS_HMAC_ID_PREF = "archtics_hmac_id_pref";

    private static final String ID_TOKEN_FILE = "host_id_token_file.dat";
    private static final String ID_TOKEN_PREF = "host_id_token_pref";
    private static final String ARCHTICS_ID_TOKEN_PREF = "archtics_id_token_pref";

    private static final String LEGACY_CCPA_CONFIG_FILE = "host_ccpa_config_file.dat";
    private static final String CCPA_CONFIG_FILE = "psdk_ccpa_config_file.dat";
    private static final String HOST_DO_NOT_SELL_PREF = "host_do_not_sell_pref";
    private static final String ARCHTICS_DO_NOT_SELL_PREF = "archtics_do_not_sell_pref";

    static final String AUTH_TOKENS_SHARED_PREFERENCES_FILE = "authorization_tokens_shared_preferences_file";

    private static TokenManager mInstance;

    private Context mContext;
    private String mTeamDisplayName = "";
    /**
     * Adds and checks are done inside synchronized (this) in refreshAccessToken.
     */
    private Set<TMLoginApi.BackendName> tokensRefreshPending = new HashSet<>();

    private String hostHmacId = "";
    private String archticsHmacId = "";

    private String hostIdToken = "";
    private String archticsIdToken = "";

    private boolean hostDoNotSell;
    private boolean archticsDoNotSell;

    private QuickLoginResolver quickLoginResolver;

    /**
     * A constructor.
     * <p>
     * This singleton class is instantiated only through the {@link #getInstance(Context)} method.
     *
     * @param context An Android context from which the stored tokens and settings are read.
     */
    private TokenManager(Context context) {
        // Only the application context is kept, because this singleton lives for the whole process
        // and would otherwise hold on to an Activity.
        mContext = context.getApplicationContext();
        SharedPreferences prefsHmac = mContext.getSharedPreferences(
                HMAC_ID_FILE, Context.MODE_PRIVATE);
        // HMAC IDs are loaded only for TM or LN apps. Otherwise they stay empty in memory even if
        // values are stored.
        hostHmacId = (CommonUtils.checkIfTmApp(mContext) || CommonUtils.checkIfLnApp(mContext)) ?
                prefsHmac.getString(HMAC_ID_PREF, "") : "";
        archticsHmacId = (CommonUtils.checkIfTmApp(mContext) || CommonUtils.checkIfLnApp(mContext)) ?
                prefsHmac.getString(ARCHTICS_HMAC_ID_PREF, "") : "";

        // The legacy CCPA file is deleted on every construction. Do-not-sell values are read only
        // from CCPA_CONFIG_FILE, so nothing is carried over from the legacy file.
        PresenceSdkFileUtils.deleteSharedPreferencesFile(
                context, LEGACY_CCPA_CONFIG_FILE);

        SharedPreferences prefsCcpa = mContext.getSharedPreferences(
                CCPA_CONFIG_FILE, Context.MODE_PRIVATE);
        hostDoNotSell = prefsCcpa.getBoolean(
                HOST_DO_NOT_SELL_PREF, false);
        archticsDoNotSell = prefsCcpa.getBoolean(
                ARCHTICS_DO_NOT_SELL_PREF, false);

        // This decides, in refreshAccessToken, whether a host refresh with an MA token uses the
        // Archtics-style request.
        quickLoginResolver = new QuickLoginResolver(mContext);
    }

    /**
     * Retrieves the instance of this TokenManager.
     * If not already instanciated, this implementation instantiates an instance at runtime.
     *
     * @return An instance of this class
     */
    public static synchronized TokenManager getInstance(Context context) {
        // The first caller's context creates the instance, and contexts passed later are ignored.
        if (mInstance == null) {
            mInstance = new TokenManager(context.getApplicationContext());
        }
        return mInstance;
    }


    /**
     * Retrieves the stored access token for the given backend.
     * If the token has expired, a refresh is requested before the stored value is returned.
     *
     * @param backendName The backend to be accessed.
     * @return The stored access token, or an empty string if none is stored.
     */
    public String getAccessToken(TMLoginApi.BackendName backendName) {

        // A backend that is neither HOST nor ARCHTICS leaves the key empty.
        String tokenName = "";
        if (TMLoginApi.BackendName.HOST == backendName) {
            tokenName = HOST_ACCESS_TOKEN;
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            tokenName = ARCHTICS_ACCESS_TOKEN;
        }

        long expiredTime = readAuthTokenExpiration(backendName);
        if (isAccessTokenExpired(expiredTime)) {
            // refreshAccessToken only queues a network request, so this call still returns the
            // currently stored token, which may be the expired one.
            refreshAccessToken(backendName);
        }

        return readAuthToken(tokenName);
    }

    /**
     * Returns the stored access token without refreshing it.
     * If the token was expired or would expire in the next 15 minutes, it returns an empty string.
     *
     * @param backendName Backend, I.e. ARCHTICS or HOST
     * @return the access token, or an empty string if token was expired or would expire soon.
     */
    public String getGuaranteeAccessToken(TMLoginApi.BackendName backendName) {
        long expiredTime = readAuthTokenExpiration(backendName);
        if (isAccessTokenExpiredGuarantee(expiredTime)) {
            return "";
        }

        String tokenName = "";
        if (TMLoginApi.BackendName.HOST == backendName) {
            tokenName = HOST_ACCESS_TOKEN;
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            tokenName = ARCHTICS_ACCESS_TOKEN;
        }

        return readAuthToken(tokenName);
    }

    /**
     * An expiry of 0 or -1 never triggers a refresh. -1 is what readAuthTokenExpiration returns
     * when nothing is stored, and what resetAuthorizationValues writes.
     */
    boolean isAccessTokenExpired(long expiredTime) {
        long currentTime = System.currentTimeMillis();
        /* An expiry time of 0 or -1 is not treated as expired */
        boolean expired = expiredTime != 0 && expiredTime != -1 &&
                currentTime > expiredTime;
        Log.d(TAG, String.format("Access Token expired?: %s", expired ? "yes" : "no"));
        return expired;
    }

    private boolean isAccessTokenExpiredGuarantee(long expiredTime) {
        final long currentTime = System.currentTimeMillis();
        // Only -1 is exempt here, and an expiry of 0 counts as expired. For example, an expiry 10
        // minutes ahead gives now + 15 min > expiry, so the token is treated as expired and "" is
        // returned.
        final boolean expired = expiredTime != -1 &&
                currentTime + EXPIRE_FORWARD_TIME > expiredTime;
        Log.d(TAG, String.format("Access Token expired?: %s", expired ? "yes" : "no"));
        return expired;
    }

    /**
     * The listener is registered even when no new request is sent, for example when a refresh for
     * this backend is already pending or the configuration is missing.
     */
    public void refreshAccessToken(final TMLoginApi.BackendName backendName, final PresenceLoginListener listener) {
        if(listener!=null) TmxLoginNotifier.getInstance().registerLoginListener(listener);
        refreshAccessToken(backendName);
    }

    public void refreshAccessToken(final TMLoginApi.BackendName backendName) {

        ConfigManager configManager = ConfigManager.getInstance(mContext);

        // The login configuration may not be ready here, e.g. when it was reset.
        // In that case re-load the config from cache.
        if (null == configManager.getLoginConfiguration(TMLoginApi.BackendName.HOST) ||
                null == configManager.getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS)) {
            boolean configResult = configManager.getCachedApigeeDataAndSet(mTeamDisplayName, configManager.getRequestedConsumerKey());
            if(configResult){
                /* The configuration was restored from cache, so do the direct or inject login again. */
                TMLoginApi.getInstance(mContext).doDirectOrInjectLogin();
            }
        }

        String refreshToken = "";
        TMLoginConfiguration configuration = null;
        if (TMLoginApi.BackendName.HOST == backendName) {
            refreshToken = readAuthToken(HOST_REFRESH_TOKEN);
            configuration = configManager.getLoginConfiguration(TMLoginApi.BackendName.HOST);
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            refreshToken = readAuthToken(ARCHTICS_REFRESH_TOKEN);
            configuration = configManager.getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
        }

        // This returns before the backend is marked pending, so a later refresh can still be
        // attempted.
        if (null == configuration) {
            Log.e(TAG, "LoginConfiguration object is null for backend " + backendName);
            Log.i(TAG, "Bailing out without making network call to refresh access token.");
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, backendName);
            return;
        }

        // The check and the add happen under one lock, so concurrent callers for the same backend
        // send only one request. The entry stays until tokensRefreshFinished removes it, and until
        // then every further refresh for that backend returns here.
        synchronized (this) {
            if (tokensRefreshPending.contains(backendName)) {
                Log.d(TAG, "Token Refresh(" + backendName + ") requested but it is already pending");
                return;
            }

            tokensRefreshPending.add(backendName);
        }

        Log.d(TOKENS_TAG,"requesting access token " + backendName);

        Request tmxLoginVolleyRequest;
        SharedPreferences maSharedPreferences = mContext.getSharedPreferences("MA_PREFERENCE", Context.MODE_PRIVATE);
        boolean isTokenFromMA = maSharedPreferences.getBoolean("TOKEN_IS_FROM_MA", false);
        SportsXRRepository sportsXRRepository = new SportsXRRepository(mContext);
        SportsXRServiceSettings sportsXRServiceSettings = ConfigManager.getInstance(mContext).getSportsXRServiceSettings();
        SportsXRRequestResolver sportsXRRequestResolver = new SportsXRRequestResolver(
                sportsXRRepository, sportsXRServiceSettings);
        if (backendName == TMLoginApi.BackendName.HOST) {
            // The resolver sends its own refresh, so no request is built or queued here.
            if (sportsXRRepository.isTokenFromSportsXR()) {
                sportsXRRequestResolver.refreshToken(refreshToken);
                return;
            } else if (isTokenFromMA) {
                // For a quick-login with Modern Accounts, the request is built for the ARCHTICS
                // backend, but it still carries the host refresh token.
                if (quickLoginResolver.isQuickLoginAndModernAccounts()) {
                    tmxLoginVolleyRequest = refreshTokenModernAccountsArchitcs(refreshToken);
                } else {
                    tmxLoginVolleyRequest = ModernAccountApi.createRefreshRequest(
                            mContext,
                            refreshToken,
                            TMLoginApi.BackendName.HOST,
                            new ModernAccountApi.ResponseListener(
                                    mContext,
                                    null,
                                    ModernAccountApi.RequestType.REFRESH,
                                    TMLoginApi.BackendName.HOST),
                            new ModernAccountApi.ErrorListener(
                                    mContext,
                                    null,
                                    ModernAccountApi.RequestType.REFRESH,
                                    TMLoginApi.BackendName.HOST));
                }
            } else {
                tmxLoginVolleyRequest = HostLoginVolleyRequest.newInstance(
                        refreshToken,
                        new HostLoginVolleyRequest.TmxLoginVolleyResponseListener(
                                mContext,
                                TMLoginApi.BackendName.HOST
                        ),
                        new HostLoginVolleyRequest.TmxLoginVolleyErrorListener(
                                mContext,
                                TMLoginApi.BackendName.HOST
                        )
                );
            }
        } else {
            // The same MA flag decides the path for Archtics as for host, and there is no SportsXR
            // branch.
            if (isTokenFromMA) {
                tmxLoginVolleyRequest = refreshTokenModernAccountsArchitcs(refreshToken);
            } else {
                tmxLoginVolleyRequest = TmxLoginVolleyRequest.newInstance(
                        TmxLoginVolleyRequest.GrantType.REFRESH_TOKEN,
                        refreshToken,
                        configuration,
                        new TmxLoginVolleyRequest.TmxLoginVolleyResponseListener(
                                mContext,
                                TMLoginApi.BackendName.ARCHTICS
                        ),
                        new TmxLoginVolleyRequest.TmxLoginVolleyErrorListener(
                                mContext,
                                TMLoginApi.BackendName.ARCHTICS
                        )
                );
            }
        }

        // Each attempt times out after 30000 ms and is retried once. A multiplier of 0 keeps the
        // timeout fixed, so the refresh can take about 60 s in total.
        tmxLoginVolleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS,
                TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES,
                TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER)
        );

        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(tmxLoginVolleyRequest);
        Log.d("FederatedLoginAPI","Refresh token request sent");
    }

    private Request refreshTokenModernAccountsArchitcs(String refreshToken) {
        return ModernAccountApi.createRefreshRequest(
                mContext,
                refreshToken,
                TMLoginApi.BackendName.ARCHTICS,
                new ModernAccountApi.ResponseListener(
                        mContext,
                        null,
                        ModernAccountApi.RequestType.REFRESH,
                        TMLoginApi.BackendName.ARCHTICS),
                new ModernAccountApi.ErrorListener(
                        mContext,
                        null,
                        ModernAccountApi.RequestType.REFRESH,
                        TMLoginApi.BackendName.ARCHTICS));
    }

    /**
     * Retrieves the stored host HMAC ID.
     * An empty string is returned unless the app is a TM or LN app.
     *
     * @return The stored host HMAC ID.
     */
    public String getHmacId() {
        // The app type is checked again on each read, so a non-TM, non-LN app gets "" even after
        // setHostHmacId.
        if (!CommonUtils.checkIfTmApp(mContext) && !CommonUtils.checkIfLnApp(mContext)) {
            return "";
        }
        return hostHmacId;
    }

    public String getArchticsHmacId() {
        if (!CommonUtils.checkIfTmApp(mContext) && !CommonUtils.checkIfLnApp(mContext)) {
            return "";
        }
        return archticsHmacId;
    }

    /**
     * Return the host Identification Token, loading it from storage if not yet set.
     */
    public String getIdToken() {
        // The token is loaded lazily from ID_TOKEN_FILE. While the stored value is empty, it is
        // re-read on every call.
        if (hostIdToken == null || hostIdToken.equals("")) {
            SharedPreferences prefsIdToken = mContext.getSharedPreferences(
                    ID_TOKEN_FILE, Context.MODE_PRIVATE);
            hostIdToken = prefsIdToken.getString(
                    ID_TOKEN_PREF, "");
        }
        return hostIdToken;
    }

    public String getArchticsIdToken() {
        if (archticsIdToken == null || archticsIdToken.equals("")) {
            SharedPreferences prefsIdToken = mContext.getSharedPreferences(
                    ID_TOKEN_FILE, Context.MODE_PRIVATE);
            archticsIdToken = prefsIdToken.getString(
                    ARCHTICS_ID_TOKEN_PREF, "");
        }
        return archticsIdToken;
    }

    void setHostHmacId(String macId) {
        // The field is updated first, so getters see the new value before apply() finishes
        // writing.
        hostHmacId = macId;

        SharedPreferences prefsHmac = mContext.getSharedPreferences(
                HMAC_ID_FILE, Context.MODE_PRIVATE);
        prefsHmac.edit().putString(HMAC_ID_PREF, macId).apply();
    }

    void setArchticsHmacId(String hmacId) {
        archticsHmacId = hmacId;

        SharedPreferences prefsHmac = mContext.getSharedPreferences(
                HMAC_ID_FILE, Context.MODE_PRIVATE);
        prefsHmac.edit().putString(ARCHTICS_HMAC_ID_PREF, hmacId).apply();
    }

    void setHostIdToken(String idToken) {
        hostIdToken = idToken;

        SharedPreferences prefsIdToken = mContext.getSharedPreferences(
                ID_TOKEN_FILE, Context.MODE_PRIVATE);
        prefsIdToken.edit().putString(ID_TOKEN_PREF, hostIdToken).apply();
    }

    void setArchticsIdToken(String idToken) {
        archticsIdToken = idToken;

        SharedPreferences prefsIdToken = mContext.getSharedPreferences(
                ID_TOKEN_FILE, Context.MODE_PRIVATE);
        prefsIdToken.edit().putString(ARCHTICS_ID_TOKEN_PREF, idToken).apply();
    }

    /**
     * Returns true if the user is "do not sell" for the Archtics backend.
     *
     * @return true for "do not sell"
     */
    public boolean getArchticsDoNotSell() {
        return archticsDoNotSell;
    }

    void setArchticsDoNotSell(boolean doNotSell) {
        archticsDoNotSell = doNotSell;

        SharedPreferences prefsCcpa = mContext.getSharedPreferences(
                CCPA_CONFIG_FILE, Context.MODE_PRIVATE);
        prefsCcpa.edit().putBoolean(ARCHTICS_DO_NOT_SELL_PREF, doNotSell).apply();
    }

    /**
     * Returns true if the user is "do not sell" for the host backend.
     *
     * @return true for "do not sell"
     */
    public boolean getHostDoNotSell() {
        return hostDoNotSell;
    }

    void setHostDoNotSell(boolean doNotSell) {
        hostDoNotSell = doNotSell;

        SharedPreferences prefsCcpa = mContext.getSharedPreferences(
                CCPA_CONFIG_FILE, Context.MODE_PRIVATE);
        prefsCcpa.edit().putBoolean(HOST_DO_NOT_SELL_PREF, doNotSell).apply();
    }

    /**
     * This method gets called when valid access token and refresh token are available.
     *
     * @param backendName          An identifier for a backend server.
     * @param accessToken          The access token to be stored.
     * @param refreshToken         The refresh token to be stored; an empty value keeps the stored one.
     * @param accessTokenExpiry    Access token expire epoch time.
     * @param registeredCustomerId The archtics customer ID.
     */
    synchronized void writeAuthorizationTokens(
            TMLoginApi.BackendName backendName,
            String accessToken,
            String refreshToken,
            long accessTokenExpiry,
            String registeredCustomerId) {
        // This returns without writing anything when there is no context.
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }

        Log.d(TAG, "writeAuthorizationTokens " + backendName);
        SharedPreferences.Editor editor = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        String tAccessTokenTag = "";
        String tRefreshTokenTag = "";
        String tTokenExpiry = "";
        if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            tAccessTokenTag = ARCHTICS_ACCESS_TOKEN;
            tRefreshTokenTag = ARCHTICS_REFRESH_TOKEN;
            tTokenExpiry = ARCHTICS_ACCESS_TOKEN_EXPIRATION;

            // The Archtics customer ID is stored only for the ARCHTICS backend, in the same file
            // as the tokens.
            editor.putString("archtics_member_id", registeredCustomerId);
        } else if (TMLoginApi.BackendName.HOST == backendName) {
            tAccessTokenTag = HOST_ACCESS_TOKEN;
            tRefreshTokenTag = HOST_REFRESH_TOKEN;
            tTokenExpiry = HOST_ACCESS_TOKEN_EXPIRATION;
        }

        /* If refresh token is not received, do not update old stored refresh token */
        if (!TextUtils.isEmpty(refreshToken))
            editor.putString(tRefreshTokenTag, refreshToken);


        editor.putString(tAccessTokenTag, accessToken);
        editor.putLong(tTokenExpiry, accessTokenExpiry);

        // apply() updates the in-memory preferences at once and writes to disk later, so
        // readAuthToken sees the new values right away.
        editor.apply();
    }

    /**
     * This is static and takes a context, so it can clear tokens without an instance. Writing an
     * expiry of -1 means neither expiry check will ask for a refresh of the emptied token.
     */
    static synchronized void resetAuthorizationValues(@NonNull Context context, TMLoginApi.BackendName backendName) {
        Log.d(TAG, "voidAuthorization() called with: context = [" + context + "], backendName = [" + backendName + "]");
        SharedPreferences.Editor editor = context.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        String tAccessTokenTag = "";
        String tRefreshTokenTag = "";
        String tTokenExpiry = "";

        if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            tAccessTokenTag = ARCHTICS_ACCESS_TOKEN;
            tRefreshTokenTag = ARCHTICS_REFRESH_TOKEN;
            tTokenExpiry = ARCHTICS_ACCESS_TOKEN_EXPIRATION;

            // The member ID is cleared only for ARCHTICS, which matches writeAuthorizationTokens
            // storing it only for that backend.
            editor.putString("archtics_member_id", "");
        } else if (TMLoginApi.BackendName.HOST == backendName) {
            tAccessTokenTag = HOST_ACCESS_TOKEN;
            tRefreshTokenTag = HOST_REFRESH_TOKEN;
            tTokenExpiry = HOST_ACCESS_TOKEN_EXPIRATION;
        }

        editor.putString(tRefreshTokenTag, "");
        editor.putString(tAccessTokenTag, "");
        editor.putLong(tTokenExpiry, -1);
        editor.apply();
    }

    /**
     * Return a stored token.
     *
     * @param tokenName The preference key of the token to read.
     * @return The stored token, or an empty string if none is stored or the context is missing.
     */
    synchronized String readAuthToken(String tokenName) {

        // All three branches read the same file, so only the key decides which value is returned.
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return "";
        }

        if (tokenName.equals(HOST_ACCESS_TOKEN)) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
            return sharedPreferences.getString(tokenName, "");

        } else if (tokenName.equals(ARCHTICS_ACCESS_TOKEN)) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
            return sharedPreferences.getString(tokenName, "");

        } else {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
            return sharedPreferences.getString(tokenName, "");
        }
    }

    /**
     * Return token expiration time.
     *
     * @param backendName A server back end.
     * @return Epoch (UTC) expiration time for the access token of the backend, or -1 for error or backendName mismatch.
     */
    synchronized long readAuthTokenExpiration(TMLoginApi.BackendName backendName) {

        // -1 here also means "not expired" to isAccessTokenExpired, so a missing context never
        // triggers a refresh.
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return -1;
        }

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (TMLoginApi.BackendName.HOST == backendName) {
            return sharedPreferences.getLong(HOST_ACCESS_TOKEN_EXPIRATION, -1);
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName) {
            return sharedPreferences.getLong(ARCHTICS_ACCESS_TOKEN_EXPIRATION, -1);
        }
        return -1;
    }

    void tokensRefreshFinished(TMLoginApi.BackendName backendName) {
        synchronized (this) {
            tokensRefreshPending.remove(backendName);
        }
    }

}
