/*
 * Signs users in and out of the HOST and ARCHTICS backends through one process-wide instance bound
 * to the application context. Sign-in either reuses a stored, unexpired access token and refreshes
 * it, or opens a login screen chosen from ConfigManager flags, environment and locale. Tokens
 * passed in from outside, and HOST logins requested before the configuration exists, are held
 * until doDirectOrInjectLogin replays them. Sign-out takes a remote or local path depending on
 * where the stored token came from, then wipes tokens, cached files and stored member data, and
 * reports through TmxLoginNotifier.
 */
package com.dranotix.presencesdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Range;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.customui.TmxWebURLHelper;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.network.TmxDetailsRetryPolicy;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class TMLoginApi {
    private final static String TAG = TMLoginApi.class.getSimpleName();
    private Context mContext;
    private static TMLoginApi mInstance;
    public static final String BACKEND_NAME_KEY = "Backend_Name_Key";
    public static final String GOTO_FLOW = "goto_flow_param";

    public static final int FLOW_CREATE_ACCOUNT = 10;
    public static final int FLOW_FORGOT_PASSWORD = 20;

    public static final String COUNTDOWN_TIMER_NUM_OF_SEC_KEY = "CountDown_Timer_Num_Of_Sec_Key";
    // injectable
    private static AtomicBoolean mDirectLoginToHostCallDelayed = new AtomicBoolean(false);
    /**
     * The four injected fields stay set from a logIn(accessToken, ...) call until the
     * account-details completion in loginWithInjectedToken resets them. doDirectOrInjectLogin
     * treats them as pending only when both tokens are non-empty, expiresIn is positive and the
     * callback is non-null.
     */
    private AtomicReference<String> mInjectedAccessToken = new AtomicReference<>();
    private AtomicReference<String> mInjectedRefreshToken = new AtomicReference<>();
    private AtomicLong mInjectedExpiresIn = new AtomicLong(0);
    private AtomicReference<CompletionCallback> mInjectedCompletionCallback = new AtomicReference<>();

    public BackendName mReloginPreviousBackend;
    public String mReloginPreviousUser;
    public SDKState mReloginPreviousState;

    /**
     * Raised by setEntranceStart, lowered by setEntranceCompleted and read through isEntrance.
     */
    public boolean mIsEntrance = false;
    private QuickLoginResolver quickLoginResolver;

    /**
     * Singleton. The first call builds it with the application context, and every call replaces
     * mContext with the application context of the context passed in.
     */
    public static TMLoginApi getInstance(Context context) {
        if (mInstance == null)
            mInstance = new TMLoginApi(context);

        mInstance.mContext = context.getApplicationContext();

        return mInstance;
    }

    private TMLoginApi(Context context) {
        mContext = context.getApplicationContext();
        quickLoginResolver = new QuickLoginResolver(mContext);
    }

    public enum BackendName {
        HOST, ARCHTICS
    }

    public enum LoginMethod {
        CONVENTIONAL, AUTOMATIC, FINGERPRINT
    }

    /**
     * True only when an access token is stored and its recorded expiration has not passed. An
     * empty or missing token returns false before the expiration is read.
     */
    public boolean isLoggedIn(BackendName backendName) {
        Log.d(TAG, "isLoggedIn() called with: backendName = [" + backendName + "]");
        if (TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName)))
            return false;

        // check access token expiration
        long expiredTime = TokenManager.getInstance(mContext).readAuthTokenExpiration(backendName);
        return !TokenManager.getInstance(mContext).isAccessTokenExpired(expiredTime);
    }

    /**
     * Unlike isLoggedIn, this ignores expiration, so an expired token still counts as signed in.
     */
    public boolean hasUserSignedIn(BackendName backendName) {
        Log.d(TAG, "hasUserSignedIn() called with: backendName = [" + backendName + "]");
        // has signed in locally in the past, we check access token only
        return !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName));
    }

    /**
     * Accepts tokens obtained outside the SDK, for the HOST backend only. Checks run in order: app
     * eligibility, then non-empty tokens, and each failure is reported through completion.
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn, CompletionCallback completion) {
        Log.d(TAG, "logIn() called with: expiresIn = [" + expiresIn + "], completion = [" + completion + "]");
        if (!CommonUtils.checkIfTmApp(mContext) && !CommonUtils.checkIfLnApp(mContext)) {
            completion.onCompletion(false, "This client is not eligible to call this API.");
            return;
        }

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            completion.onCompletion(false, "Please make sure both access token and refresh tokens are not empty or null.");
            return;
        }

        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }

        // The tokens are stored before the configuration check so a later doDirectOrInjectLogin
        // can replay them. Example: logIn("a", "r", 3600, cb) while the HOST configuration is null
        // stores all four values and returns; the next doDirectOrInjectLogin finds them set and
        // logs in. With expiresIn 0 the deferred replay is skipped, but an immediate login still
        // goes ahead.
        mInjectedAccessToken.set(accessToken);
        mInjectedRefreshToken.set(refreshToken);
        mInjectedExpiresIn.set(expiresIn);
        mInjectedCompletionCallback.set(completion);

        Log.d(TAG, "Token injected successful");
        // Overwrite any existing tokens.
        // Last login call takes precedence
        TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getLoginConfiguration(BackendName.HOST);
        // loginWithInjectedToken passes this configuration to the account-details request, so when
        // it is missing the login waits for doDirectOrInjectLogin.
        if (configuration != null) {
            loginWithInjectedToken();
        }
    }

    /**
     * Returns true when it started a login. A pending injected token wins over a delayed direct
     * HOST login, and the delayed flag stays set while an injection is pending.
     */
    public boolean doDirectOrInjectLogin() {
        Log.d(TAG, "doDirectOrInjectLogin() called");
        if (!TextUtils.isEmpty(mInjectedAccessToken.get()) &&
                !TextUtils.isEmpty(mInjectedRefreshToken.get()) &&
                mInjectedExpiresIn.get() > 0 &&
                mInjectedCompletionCallback.get() != null) {

            loginWithInjectedToken();
            return true;
        } else if (mDirectLoginToHostCallDelayed.get()) {
            // The flag is cleared before logIn is called. If the HOST configuration is still
            // missing, logIn sets the flag again, so the retry stays pending instead of being
            // lost. The replay passes no listener, so only listeners registered earlier hear its
            // events.
            mDirectLoginToHostCallDelayed.set(false);

            logIn(BackendName.HOST, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers loginListener before anything is sent, so it receives the LOGIN_METHOD_USED event
     * below and the later outcome.
     */
    public void logIn(BackendName backendName,
                      @Nullable PresenceLoginListener loginListener) {
        Log.d(TAG, "logIn() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");
        TmxLoginCounter.getInstance().resetLoginRequests();
        if (null == ConfigManager.getInstance(mContext).getLoginConfiguration(backendName)) {
            Log.e(TAG, String.format("%s login config object is not ready and still null.", backendName.toString()));
            // Only a HOST request is kept for retry. An ARCHTICS request made before its
            // configuration exists is dropped.
            if (BackendName.HOST == backendName) {
                mDirectLoginToHostCallDelayed.set(true);
            }
            return;
        }

        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }

        if (loginListener != null) { // may be null, e.g. for a delayed direct login
            TmxLoginNotifier.getInstance().registerLoginListener(loginListener);
        }

        // A stored, unexpired token counts as an automatic login: no screen is shown and the token
        // is refreshed instead.
        if (isLoggedIn(backendName)) {
            // automatic login
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_METHOD_USED, backendName, LoginMethod.AUTOMATIC);

            TokenManager.getInstance(mContext).refreshAccessToken(backendName);
        } else {
            // conventional login
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_METHOD_USED, backendName, LoginMethod.CONVENTIONAL);
            // Screen choice for a conventional login. HOST uses Modern Accounts when enabled,
            // otherwise IdentityLoginView in the UK environment, otherwise getHostLoginIntent.
            // ARCHTICS uses Modern Accounts when enabled, otherwise getArchticsLoginIntent.
            if (backendName == BackendName.HOST) {
                if (ConfigManager.getInstance(mContext).mHostLoginModernAccountsEnabled) {
                    launchModernAccountsLogin(BackendName.HOST);
                } else {
                    if (ConfigManager.getInstance(mContext).getHostEnvironment() == PresenceSDK.HostEnvironment.UK) {
                        Intent launchSdkIntent = new Intent(mContext, IdentityLoginView.class);
                        launchSdkIntent.putExtra(BACKEND_NAME_KEY, BackendName.HOST);
                        launchIdentityIntent(launchSdkIntent);
                    } else {
                        Intent intent = getHostLoginIntent();
                        launchIdentityIntent(intent);
                    }
                }
            } else {
                if (ConfigManager.getInstance(mContext).mArchticsLoginModernAccountsEnabled) {
                    launchModernAccountsLogin(BackendName.ARCHTICS);
                } else {
                    Intent intent = getArchticsLoginIntent();
                    launchIdentityIntent(intent);
                }
            }
        }
    }

    private void launchModernAccountsLogin(BackendName backendName) {
        Intent intent = new Intent(mContext, ModernAccountsLoginActivity.class);
        intent.putExtra("start_modern_accounts", true);
        intent.putExtra("backend", backendName);
        // mContext is always an application context, set in getInstance and in the constructor,
        // and never an Activity. So this check always adds FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from a non-Activity context.
        if(!(mContext instanceof Activity)){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    private Intent getHostLoginIntent() {
        Intent launchSdkIntent;
        // DualLoginView is used only when host identity login is enabled and the locale is not
        // es-MX. The locale is compared ignoring case, so "es-mx" also falls back to
        // IdentityLoginView.
        if (ConfigManager.getInstance(mContext).mHostLoginIdentityEnabled &&
                !ConfigManager.getInstance(mContext).getLocale().equalsIgnoreCase("es-MX")) {
            launchSdkIntent = new Intent(mContext, DualLoginView.class);
            launchSdkIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.hostLogin.name());
        } else {
            launchSdkIntent = new Intent(mContext, IdentityLoginView.class);
        }
        launchSdkIntent.putExtra(BACKEND_NAME_KEY, BackendName.HOST);
        return launchSdkIntent;
    }

    private Intent getArchticsLoginIntent() {
        Intent launchSdkIntent;
        // With identity login off, ARCHTICS falls back to TmxLoginView, while HOST falls back to
        // IdentityLoginView.
        if (ConfigManager.getInstance(mContext).mArchticsLoginIdentityEnabled) {
            launchSdkIntent = new Intent(mContext, DualLoginView.class);
            launchSdkIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.archticsLogin.name());
        } else {
            launchSdkIntent = new Intent(mContext, TmxLoginView.class);
        }
        launchSdkIntent.putExtra(BACKEND_NAME_KEY, BackendName.ARCHTICS);
        return launchSdkIntent;
    }

    private void launchIdentityIntent(Intent launchSdkIntent) {
        // Added unconditionally because mContext is an application context.
        launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(launchSdkIntent);
    }

    // Logs out of the given backend (or of both backends for quick login with Modern Accounts)
    // and clears the stored login state.
    public void logOut(final BackendName backendName) {
        Log.d(TAG, "logOut() called with: backendName = [" + backendName + "]");
        // For quick login with Modern Accounts, the argument is ignored and both backends are
        // logged out, ARCHTICS first.
        if (quickLoginResolver.isQuickLoginAndModernAccounts()) {
            logOutOperations(BackendName.ARCHTICS);
            logOutOperations(BackendName.HOST);
        } else {
            logOutOperations(backendName);
        }
    }


    private void logOutOperations(BackendName backendName) {
        // Reported first, while the stored member info that supplies the email still exists;
        // clearLoginState removes that info later.
        reportLogoutAnalyticsEvent(backendName);
        SharedPreferences sharedPrefAccountLogin = mContext.getSharedPreferences("MA_PREFERENCE", Context.MODE_PRIVATE);
        // There are three exclusive paths, chosen by where the token came from. SportsXR and
        // Modern Accounts tokens are revoked remotely, and local state is cleared only if that
        // succeeds. Any other token is cleared locally and LOGOUT_SUCCESSFUL is sent at once.
        // SportsXR is checked first, so it wins when both markers are set.
        boolean isTokenFromMA = sharedPrefAccountLogin.getBoolean("TOKEN_IS_FROM_MA", false);

        SportsXRRepository sportsXRRepository = new SportsXRRepository(mContext);
        SportsXRServiceSettings sportsXRServiceSettings = ConfigManager.getInstance(mContext).getSportsXRServiceSettings();
        SportsXRRequestResolver sportsXRRequestResolver = new SportsXRRequestResolver(sportsXRRepository, sportsXRServiceSettings);

        if (sportsXRRepository.isTokenFromSportsXR()){
            logoutSportsXR(sportsXRRequestResolver);
        } else if (isTokenFromMA) {
            logoutModernAccounts(TmxNetworkUtil.isDeviceConnected(mContext), backendName);
        } else {
            // clear login state and notify the client
            clearLoginState(backendName);

            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_SUCCESSFUL, backendName);
        }
    }

    /**
     * Always targets HOST, whatever backend logOutOperations was called with, and sends the stored
     * ID token. On success, listeners are notified before the login state is cleared; on failure,
     * nothing is cleared.
     */
    private void logoutSportsXR(SportsXRRequestResolver sportsXRRequestResolver){
        String idToken = TokenManager.getInstance(mContext).getIdToken();
        Consumer<Boolean> consumer = success -> {
            if (success){
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_SUCCESSFUL, BackendName.HOST);
                clearLoginState(BackendName.HOST);
            }else {
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_FAILED, BackendName.HOST, "An error occurred when attempting to logout.");
            }
        };
        sportsXRRequestResolver.logoutRequest(idToken, consumer);
    }
    /**
     * When offline, it reports LOGOUT_FAILED and keeps all stored state. With no stored access
     * token, no request is sent and no event is raised. Otherwise the one consumer goes to both
     * the response and the error listener, and its boolean decides the outcome: true sends
     * LOGOUT_SUCCESSFUL and then clears state, false only reports LOGOUT_FAILED.
     */
    private void logoutModernAccounts(boolean isOnline, final BackendName backendName) {
        if (!isOnline) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_FAILED, backendName, "No network connection detected.");
            return;
        }
        String existingAccessToken = TokenManager.getInstance(mContext).getAccessToken(backendName);
        if (existingAccessToken != null) {
            Consumer<Boolean> consumer = success -> {
                Log.e(TAG, "ModernAccount Logout SUCCESS:" + success);
                if (success) {
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_SUCCESSFUL, backendName);
                    clearLoginState(backendName);
                } else {
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_FAILED, backendName, "An error occurred when attempting to logout.");
                }
            };
            JsonRequest<String> volleyRequest =
                    ModernAccountApi.createLogoutRequest(mContext,
                            existingAccessToken,
                            backendName,
                            new ModernAccountApi.ResponseListener(mContext, consumer, ModernAccountApi.RequestType.LOGOUT, backendName),
                            new ModernAccountApi.ErrorListener(mContext, consumer, ModernAccountApi.RequestType.LOGOUT, backendName));
            TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(volleyRequest);
        }
    }

    /**
     * Wipes one backend's local sign-in state. Backend-specific values go first: the HOST hmac id
     * and do-not-sell flag, or the ARCHTICS game-day settings and member id. Then come the tokens,
     * cached events, saved web URL state and that backend's serialized member-info file.
     */
    private void clearLoginState(BackendName backendName) {
        if (backendName == BackendName.HOST) {
            TokenManager.getInstance(mContext).setHostHmacId("");
            TokenManager.getInstance(mContext).setHostDoNotSell(false);
        } else {
            GameDayHelper.setGameDayEnabled(false, mContext);
            GameDayHelper.setGameDayUrlIfValidOrNull(null, mContext);
            UserInfoManager.getInstance(mContext).setMemberId("");
        }
        TokenManager.resetAuthorizationValues(mContext, backendName);
        CommonUtils.removeCacheEvents(mContext, backendName);
        TmxWebURLHelper.clearSavedState();

        String serializedFileName;
        if (BackendName.HOST == backendName) {
            serializedFileName = "host_member_info.ser";
        } else {
            serializedFileName = "archtics_member_info.ser";
        }

        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostMemberStore = new TmxLoginSdkDataStore<>(mContext);
        hostMemberStore.removeDataAtFile(serializedFileName);

        // clear dvt
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedLocalStorageApiIml multiFactorAuthLocalApiIml = new VerifiedLocalStorageApiIml(sharedPreferences);
        multiFactorAuthLocalApiIml.deleteDvt();
    }

    /**
     * Logs out HOST and then ARCHTICS, and clears the cache, which sends CACHE_CLEARED.
     * LOGOUT_ALL_SUCCESSFUL is then sent whatever happened. A remote logout queued for either
     * backend finishes later, so its own success or failure event can arrive after
     * LOGOUT_ALL_SUCCESSFUL.
     */
    public void logOutAll() {
        Log.d(TAG, "logOutAll() called");
        logOutOperations(BackendName.HOST);
        logOutOperations(BackendName.ARCHTICS);
        clearCache();
        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_ALL_SUCCESSFUL);
    }

    /**
     * Deletes every file in TmxObjectDataStorage, for all backends, and only then raises
     * CACHE_CLEARED.
     */
    public void clearCache() {
        Log.d(TAG, "clearCache() called");
        TmxObjectDataStorage dataStorage = new TmxObjectDataStorage(mContext);
        dataStorage.deleteAllFiles();
        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.CACHE_CLEARED);
    }

    private void loginWithInjectedToken() {
        Log.d(TAG, "loginWithInjectedToken() called");
        // Tokens are rewritten only when the injected access token differs from the stored HOST
        // one, ignoring case. A matching token leaves the stored refresh token and expiry
        // untouched. Either way, the account-details request below is sent, and its completion
        // ends the injection.
        String existingAccessToken = TokenManager.getInstance(mContext).readAuthToken("host_access_token");
        if (!existingAccessToken.equalsIgnoreCase(mInjectedAccessToken.get())) {
            TokenManager.getInstance(mContext).writeAuthorizationTokens(
                    BackendName.HOST,
                    mInjectedAccessToken.get(),
                    mInjectedRefreshToken.get(),
                    mInjectedExpiresIn.get(),
                    ""); // IdToken is empty in this case
        }

        final UserInfoManager.UserInfoCompletionCallback completionCallback = new UserInfoManager.UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String error, UserInfoManager.MemberInfo memberInfo) {
                // The injected fields are cleared before the callback runs, so
                // doDirectOrInjectLogin no longer sees a pending injection. The callback is
                // dropped before it runs too, so it fires once, any later completion only logs an
                // error, and a logIn it starts keeps its own callback.
                CompletionCallback callback = mInjectedCompletionCallback.get();
                if (callback != null) {
                    mInjectedAccessToken.set("");
                    mInjectedRefreshToken.set("");
                    mInjectedExpiresIn.set(0);
                    mInjectedCompletionCallback.set(null);
                    callback.onCompletion(success, error);
                } else {
                    Log.e(TAG, "completion callback is NULL");
                }
            }
        };
        StringRequest volleyRequest =
                TmxAccountDetailsRequest.newInstance(
                        mContext,
                        ConfigManager.getInstance(mContext).getLoginConfiguration(BackendName.HOST),
                        new TmxAccountDetailsRequest.TmxMemberVolleyResponseListener(mContext, BackendName.HOST, completionCallback),
                        new TmxAccountDetailsRequest.TmxMemberVolleyErrorListener(mContext, BackendName.HOST, completionCallback));

        volleyRequest.setRetryPolicy(new TmxDetailsRetryPolicy(mContext, volleyRequest));
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest((Request) volleyRequest);
    }

    public void proceedToEventList() {
        Log.d(TAG, "proceedToEventList() called");
        // Sends no Method and no backend.
        TmxLoginNotifier.getInstance().notifyLoginListeners(null);
    }

    private void reportLogoutAnalyticsEvent(BackendName backendName) {
        UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(backendName);
        // Falls back to an empty email when no member info is stored for the backend.
        String email = (memberInfo == null ? "" : memberInfo.getEmail());
        TmxProxyAnalyticsApi.getInstance(mContext).trackLogout(email, backendName);
    }

    public void setEntranceStart() {
        mIsEntrance = true;
    }

    public void setEntranceCompleted() {
        mIsEntrance = false;
    }

    boolean isEntrance() {
        return mIsEntrance;
    }


    /**
     * Decides from a failed refresh-token response whether the user must sign in again. Any status
     * from 400 to 499 inclusive (Range bounds are closed) returns true and shows the relogin
     * dialog if a MainView exists; it still returns true when there is none. Example: 401 gives
     * true, 503 gives false, and an error with no network response leaves statusCode at 0 and
     * gives false.
     */
    boolean checkForRelogin(BackendName backendName, VolleyError volleyError, Context context) {
        Log.d(TAG, "checkForRelogin() called with: backendName = [" + backendName + "], error = [" + volleyError + "], mContext = [" + context + "]");

        String error = "";
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The response body is decoded with the platform default charset, logged, and attached
            // as the cause.
            error = new String(volleyError.networkResponse.data);
            volleyError.initCause(new VolleyError(error));
            Log.d(TAG, "oAuth server error: " + new String(volleyError.networkResponse.data));
        }


        if (TextUtils.isEmpty(error))
            Log.e(TAG, "Received an empty error message");


        int statusCode = 0;
        if (volleyError != null &&
                volleyError.networkResponse != null)
            statusCode = volleyError.networkResponse.statusCode;

        Log.e(TAG, "refresh token FAILED for " + backendName + " statusCode=" + statusCode + " ErrorMessage=" + error);

        final Range<Integer> range = new Range(400, 499);
        if (range.contains(statusCode)) {
            PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(context);
            final MainView mainView = presenceSDK.getMainView();
            if (mainView != null) {
                mainView.showReloginDialog(backendName);
            }
            return true;
        }
        return false;
    }

    private boolean checkHostUnauthorizedError(int statusCode, String error) {
        HostLoginVolleyRequest.TmxRefreshTokenExpirationResponseBody hostRtExpirationResponse = null;
        try {
            hostRtExpirationResponse = HostLoginVolleyRequest.TmxRefreshTokenExpirationResponseBody.fromJson(error);
        } catch (Exception e) {
            Log.d(TAG, "This is not Error. Cannot parse host error body from login response:" + error);
        }
        return (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && error.contains("Unauthorized")) ||
                (hostRtExpirationResponse != null && (HttpURLConnection.HTTP_BAD_REQUEST == hostRtExpirationResponse.statusCode || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) && error.contains("invalid_grant"));
    }
}
