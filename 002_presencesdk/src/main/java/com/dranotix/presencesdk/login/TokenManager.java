/*
 * Keeps the access and refresh tokens for the HOST and ARCHTICS backends, plus a host HMAC id, in
 * private SharedPreferences files, and caches each backend's access token and expiry in memory
 * under a per-backend lock. Callers share one process-wide instance from getInstance, built on the
 * application context. getAccessToken checks the stored expiry and, when it has passed while the
 * device is online, queues a Volley refresh request before returning the token it holds. The
 * response and error listeners built here receive the result. A set of backends with a refresh in
 * flight, guarded by the instance monitor, allows at most one queued refresh per backend until
 * tokensRefreshFinished removes it.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.GuardedBy;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class TokenManager {

    private static final String TAG = TokenManager.class.getSimpleName();
    /**
     * Look-ahead window for getGuaranteeAccessToken: 1000*60*15 = 900,000 ms, so a token counts as
     * expired 15 minutes before its stored expiry.
     */
    private static final long EXPIRE_FORWARD_TIME = 1000 * 60 * 15;  // 15 minutes
    private static final String HOST_ACCESS_TOKEN = "host_access_token";
    private static final String ARCHTICS_ACCESS_TOKEN = "archtics_access_token";
    private static final String HOST_REFRESH_TOKEN = "host_referesh_token";
    private static final String ARCHTICS_REFRESH_TOKEN = "archtics_referesh_token";
    private static final String HOST_ACCESS_TOKEN_EXPIRATION = "host_access_token_expiration";
    private static final String ARCHTICS_ACCESS_TOKEN_EXPIRATION = "archtics_access_token_expiration";
    private static final String HMAC_ID_FILE = "host_hmac_id_file.dat";
    private static final String HMAC_ID_PREF = "host_hmac_id_pref";
    static final String AUTH_TOKENS_SHARED_PREFERENCES_FILE = "authorization_tokens_shared_preferences_file";
    /**
     * getInstance only ever stores the application context in this instance, and that context
     * lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static TokenManager mInstance;

    private Context mContext;
    /**
     * In-memory copy of the stored host access token; empty means it has not been loaded, so
     * readAuthToken falls back to the preferences file.
     */
    @GuardedBy("hostTokenLock")
    private String hostAccessToken = "";
    @GuardedBy("archticsTokenLock")
    private String archticsAccessToken = "";
    /**
     * Cached expiry in epoch milliseconds; -1 means it has not been loaded or none is stored, and
     * readAuthTokenExpiration then rereads the file.
     */
    @GuardedBy("hostTokenLock")
    private long hostTokenExpiration = -1;
    @GuardedBy("archticsTokenLock")
    private long archticsTokenExpiration = -1;

    /**
     * Separate locks, so host and ARCHTICS cache reads and writes do not block each other.
     */
    private final Object hostTokenLock = new Object();
    private final Object archticsTokenLock = new Object();

    /**
     * Passed to ConfigManager when refreshAccessToken reloads the login configurations from cache.
     */
    private String mTeamDisplayName = "";
    /**
     * Backends with a refresh request queued and not yet finished; read and changed only inside
     * synchronized (this).
     */
    private Set<TMLoginApi.BackendName> tokensRefreshPending = new HashSet<>();

    private String hostHmacId = "";

    private TokenManager(Context context) {
        mContext = context;
        SharedPreferences prefsHmac = mContext.getSharedPreferences(HMAC_ID_FILE, Context.MODE_PRIVATE);
        // The HMAC id is loaded from its own preferences file only when ConfigManager reports the
        // TM app; otherwise it starts empty.
        hostHmacId = ConfigManager.getInstance(mContext).checkIfTmApp() ?
                prefsHmac.getString(HMAC_ID_PREF, "") : "";
    }

    /**
     * Returns the singleton object of the class. If it is not created, creates one & returns it.
     */
    public synchronized static TokenManager getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance; later calls ignore their context argument.
        if (mInstance == null) {
            mInstance = new TokenManager(context.getApplicationContext());
        }
        return mInstance;
    }

    
    /**
     * Fetches the access token. Requests a new one, if previously acquired one is expired due to TTL.
     *
     * @return the stored access token, or an empty string while logout is in progress.
     */
    public String getAccessToken(TMLoginApi.BackendName backendName) {
        // Don't attempt to access token refresh if logout is in progress.
        if (TMLoginApi.logoutInProgress != null && TMLoginApi.logoutInProgress.contains(backendName)) {
            return "";
        }

        String authTokenKey = "";

        if (BackendName.HOST == backendName) {
            authTokenKey = HOST_ACCESS_TOKEN;
        } else if (BackendName.ARCHTICS == backendName) {
            authTokenKey = ARCHTICS_ACCESS_TOKEN;
        }

        // This call only queues a request, so the token read below is the one held before the
        // refresh completes.
        if (isAccessTokenExpired(backendName)) {
            refreshAccessToken(backendName);
        }
        return readAuthToken(authTokenKey);
    }


    /**
     * Returns the stored access token, or an empty string if it expires within EXPIRE_FORWARD_TIME.
     */
    public String getGuaranteeAccessToken(TMLoginApi.BackendName backendName) {

        // Offline, isAccessTokenExpiredGuarantee answers false, so the stored token is returned
        // even if it is near or past expiry.
        if (isAccessTokenExpiredGuarantee(backendName)) {
            return "";
        }

        String authTokenKey = "";
        if (BackendName.HOST == backendName) {
            authTokenKey = HOST_ACCESS_TOKEN;
        } else if (BackendName.ARCHTICS == backendName) {
            authTokenKey = ARCHTICS_ACCESS_TOKEN;
        }
        return readAuthToken(authTokenKey);
    }

    /**
     * Validates if the current access token is expired or not.
     *
     * @return true, if access token is expired, otherwise false.
     */
    boolean isAccessTokenExpired(TMLoginApi.BackendName backendName) {
        // Offline, a token is never reported expired, so getAccessToken does not queue a refresh
        // while there is no connection.
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            return false;
        }

        long expires_at = readAuthTokenExpiration(backendName);
        long current_time = System.currentTimeMillis();

        boolean isExpired = false;

        // -1 means no stored expiry and counts as not expired. Example: expires_at 1,000,000 and
        // current time 1,000,001 gives expired; equal values do not.
        if (expires_at != -1 && current_time > expires_at) {
            isExpired = true;
        }

        Log.d(TAG, String.format("Access Token expired?: %s", isExpired ? "yes" : "no"));
        return isExpired;
    }

    private boolean isAccessTokenExpiredGuarantee(TMLoginApi.BackendName backendName) {
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            return false;
        }

        long expires_at = readAuthTokenExpiration(backendName);
        long current_time = System.currentTimeMillis();
        boolean isExpired = false;
        // Example: current time 100,000 plus 900,000 is 1,000,000, which is past an expiry of
        // 950,000, so a token with 850,000 ms left is already reported expired.
        if (expires_at != -1 && current_time + EXPIRE_FORWARD_TIME > expires_at) {
            isExpired = true;
        }

        Log.d(TAG, String.format("Access Token expired?: %s", isExpired ? "yes" : "no"));
        return isExpired;
    }

    /**
     * Fetches the access token using refresh token.
     */
    public void refreshAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener loginListener) {
        // The listener is registered with TMLoginApi before the request is queued; a null listener
        // only skips registration.
        if (loginListener != null) {
            TMLoginApi.getInstance(mContext).registerLoginListener(loginListener);
        }
        refreshAccessToken(backendName);
    }

    /**
     * Fetches the access token using refresh token.
     */
    public void refreshAccessToken(final BackendName backendName) {
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        // If either backend's current login configuration is missing, cached configuration data is
        // reloaded, and on success the login flow resumes through doLoginAfterSetConfig before the
        // refresh continues.
        if (null == configManager.getCurrentLoginConfiguration(BackendName.HOST) ||
                null == configManager.getCurrentLoginConfiguration(BackendName.ARCHTICS)) {
            boolean isSuccess;
            isSuccess = configManager.getCachedApigeeDataAndSet(mTeamDisplayName, configManager.getRequestedConsumerKey());
            if (isSuccess) {
                TMLoginApi.getInstance(mContext).doLoginAfterSetConfig();
            }
        }

        String refreshToken = "";
        TMLoginConfiguration configuration = null;

        if (BackendName.HOST == backendName) {
            refreshToken = readAuthToken(HOST_REFRESH_TOKEN);
            configuration = configManager.getHostLoginConfiguration();
        } else if (BackendName.ARCHTICS == backendName) {
            refreshToken = readAuthToken(ARCHTICS_REFRESH_TOKEN);
            configuration = configManager.getArchticsLoginConfiguration();
        }

        // A backend other than HOST or ARCHTICS also reaches this branch, since configuration
        // stays null; the failure is reported before the backend is marked pending.
        if (null == configuration) {
            Log.e(TAG, "LoginConfiguration object is null for backend " + backendName);
            Log.i(TAG, "Bailing out without making network call to refresh access token.");
            TMLoginApi.getInstance(mContext).notifyRefreshTokenFailed(backendName);
            return;
        }

        // Check and add happen under one lock, so two threads cannot both queue a refresh for the
        // same backend; later calls return here until tokensRefreshFinished removes the entry.
        synchronized (this) {
            if (tokensRefreshPending.contains(backendName)) {
                Log.d("Login FLOW", "Token Refresh(" + backendName + ") requested but it is already pending");
                return;
            }
            tokensRefreshPending.add(backendName);
        }

        Log.d("Login FLOW", "requesting access token " + backendName);
        StringRequest volleyRequest;
        // The host request is built from the refresh token alone, while the ARCHTICS request also
        // takes the configuration and uses the refresh-token grant.
        if (backendName == BackendName.HOST) {
            volleyRequest = HostLoginVolleyRequest.newInstance(refreshToken,
                    new HostLoginVolleyRequest.TmxLoginVolleyResponseListener(mContext, backendName),
                    new HostLoginVolleyRequest.TmxLoginVolleyErrorListener(mContext, backendName));
        } else {
            volleyRequest = TmxLoginVolleyRequest
                    .newInstance(TmxLoginVolleyRequest.GrantType.REFRESH_TOKEN,
                            refreshToken, configuration,
                            new TmxLoginVolleyRequest.TmxLoginVolleyResponseListener(mContext, backendName),
                            new TmxLoginVolleyRequest.TmxLoginVolleyErrorListener(mContext, backendName),
                            mContext);
        }
        // 30,000 ms timeout, one retry and a backoff multiplier of 0, so the retry keeps the same
        // timeout.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 0.0F));
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(volleyRequest);
        Log.d("FederatedLoginAPI", "Refresh token request sent");
    }

    /**
     * Get the TTL of the access token.
     */
    public long getAccessTokenTTL(TMLoginApi.BackendName backendName) {

        // Only the TM app gets a real value; other clients get 0.
        if (!ConfigManager.getInstance(mContext).checkIfTmApp()) {
            Log.e(TAG, "This client is not eligible to call this API.");
            return 0;
        }

        long expiryDate = readAuthTokenExpiration(backendName);
        // No stored expiry gives 0, and a token already past expiry gives a negative value: expiry
        // 5,000 at time 8,000 returns -3,000.
        long msRemaining = expiryDate == -1 ? 0 : expiryDate - System.currentTimeMillis();
        return msRemaining;
    }

    /**
     * Get HMAC ID value.
     */
    public String getHmacId() {
        // Same TM app gate as the constructor, so other clients get an empty string even if an id
        // was stored.
        if (ConfigManager.getInstance(mContext).checkIfTmApp()) {
            return hostHmacId;
        }
        return "";
    }

    void setHostHmacId(String macId) {
        // The field is updated first so getHmacId sees the new id at once, while apply writes the
        // file asynchronously. The write happens whatever checkIfTmApp reports.
        hostHmacId = macId;
        SharedPreferences prefsHmac = mContext.getSharedPreferences(HMAC_ID_FILE, Context.MODE_PRIVATE);
        prefsHmac.edit().putString(HMAC_ID_PREF, macId).apply();
    }

    /**
     * Writes tokens to shared preferences file.
     *
     * @param tokenExpirationTime expiration time in milliseconds
     */
    void writeAuthorizationTokens(TMLoginApi.BackendName backendName, String accessToken, String refreshToken,
                                  long tokenExpirationTime, String archticsMemberId) {
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }

        Log.d(TAG, "writeAuthorizationTokens " + backendName);

        SharedPreferences.Editor editor = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();

        String authAccessTokenKey = "";
        String authRefreshTokenKey = "";
        String authAccessTokenExpireDateKey = "";

        if (BackendName.ARCHTICS == backendName) {
            authAccessTokenKey = ARCHTICS_ACCESS_TOKEN;
            authRefreshTokenKey = ARCHTICS_REFRESH_TOKEN;
            authAccessTokenExpireDateKey = ARCHTICS_ACCESS_TOKEN_EXPIRATION;
            // The member id is stored only for ARCHTICS, under its own key in the same editor.
            editor.putString("archtics_member_id", archticsMemberId);
            // The cache is updated under its lock before the file write, so readers see the new
            // token and expiry even before apply finishes.
            synchronized (archticsTokenLock) {
                archticsAccessToken = accessToken;
                archticsTokenExpiration = tokenExpirationTime;
            }
        } else if (BackendName.HOST == backendName) {
            authAccessTokenKey = HOST_ACCESS_TOKEN;
            authRefreshTokenKey = HOST_REFRESH_TOKEN;
            authAccessTokenExpireDateKey = HOST_ACCESS_TOKEN_EXPIRATION;
            synchronized (hostTokenLock) {
                hostAccessToken = accessToken;
                hostTokenExpiration = tokenExpirationTime;
            }
        }

        // An empty refresh token leaves the previously stored one in place.
        if (!TextUtils.isEmpty(refreshToken)) {
            editor.putString(authRefreshTokenKey, refreshToken);
        }
        editor.putString(authAccessTokenKey, accessToken);
        editor.putLong(authAccessTokenExpireDateKey, tokenExpirationTime);
        // apply commits all the puts together and persists them asynchronously.
        editor.apply();
    }

    /**
     * Returns the access token/refresh token stored in the shared preferences file.
     */
    String readAuthToken(String authTokenKey) {
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return "";
        }

        // Only the two access tokens are cached; refresh tokens and any other key are read from
        // the file on every call.
        if (authTokenKey.equals(HOST_ACCESS_TOKEN)) {
            // Performance: use a cached value first. Only read from the shared pref file if there are no cache instance.
            synchronized (hostTokenLock) {
                // An empty cache triggers a file read; if the file also holds nothing, the cache
                // stays empty and the file is read again on the next call.
                if (TextUtils.isEmpty(hostAccessToken)) {
                    SharedPreferences sharedPref = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    hostAccessToken = sharedPref.getString(authTokenKey, "");
                }

                return hostAccessToken;
            }

        } else if (authTokenKey.equals(ARCHTICS_ACCESS_TOKEN)) {
            synchronized (archticsTokenLock) {
                if (TextUtils.isEmpty(archticsAccessToken)) {
                    SharedPreferences sharedPref = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    archticsAccessToken = sharedPref.getString(authTokenKey, "");
                }

                return archticsAccessToken;
            }

        } else {
            SharedPreferences sharedPref = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
            return sharedPref.getString(authTokenKey, "");
        }
    }

    private long readAuthTokenExpiration(TMLoginApi.BackendName backendName) {
        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return -1;
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences(AUTH_TOKENS_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        // Expiries are cached like the access tokens, with -1 as the not-loaded marker; a missing
        // key keeps the value at -1, so each call rereads the file.
        if (BackendName.HOST == backendName) {
            String authTokenKey = HOST_ACCESS_TOKEN_EXPIRATION;
            // Performance: use a cached value first. Only read from the shared pref file if there are no cache instance.
            synchronized (hostTokenLock) {
                if (hostTokenExpiration == -1) {
                    hostTokenExpiration = sharedPref.getLong(authTokenKey, -1);
                }
                return hostTokenExpiration;
            }
        } else if (BackendName.ARCHTICS == backendName) {
            String authTokenKey = ARCHTICS_ACCESS_TOKEN_EXPIRATION;
            synchronized (archticsTokenLock) {
                if (archticsTokenExpiration == -1) {
                    archticsTokenExpiration = sharedPref.getLong(authTokenKey, -1);
                }
                return archticsTokenExpiration;
            }
        }

        // Other backends have no expiry, which isAccessTokenExpired treats as not expired and
        // getAccessTokenTTL turns into 0.
        return -1;
    }

    void tokensRefreshFinished(TMLoginApi.BackendName backendName) {
        synchronized (this) {
            // Removing the backend lets the next refreshAccessToken call for it queue a new
            // request; removing one that is absent does nothing.
            tokensRefreshPending.remove(backendName);
        }
    }
}
