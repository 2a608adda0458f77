/*
 * Central login facade, one shared instance per process, that logs users in and out of the HOST
 * and ARCHTICS backends. logIn(backend, listener) looks up the backend's login configuration and
 * then either refreshes a stored, unexpired token or opens a login screen chosen from
 * ConfigManager flags. If the HOST configuration is not loaded yet, the call is recorded in a
 * static flag; injected tokens from logIn(token, ...) wait in atomic fields in the same way.
 * doDirectOrInjectLogin() later replays whichever is pending, with injected tokens first. Logout
 * reads a preference flag to choose between a network logout and a purely local clear of tokens,
 * caches and stored member data; checkForRelogin decides when a failed token refresh needs the
 * user to sign in again.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.customui.TmxWebURLHelper;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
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
    public static final String GOTO_FLOW = "goto_flow_param";
    public static final int FLOW_CREATE_ACCOUNT = 10;
    public static final int FLOW_FORGOT_PASSWORD = 20;
    public static final String BACKEND_NAME_KEY = "Backend_Name_Key";
    public static final String COUNTDOWN_TIMER_NUM_OF_SEC_KEY = "CountDown_Timer_Num_Of_Sec_Key";
    private static final String TAG = TMLoginApi.class.getSimpleName();
    /**
     * Static, so a deferred HOST login request is remembered across calls; only set in
     * logIn(BackendName, ...) and only cleared by doDirectOrInjectLogin.
     */
    private static AtomicBoolean mDirectLoginToHostCallDelayed = new AtomicBoolean(false);
    private static TMLoginApi mInstance;
    public boolean mIsEntrance = false;
    public BackendName mReloginPreviousBackend;
    public SDKState mReloginPreviousState;
    public String mReloginPreviousUser;
    private Context mContext;

    /**
     * Injected credentials and their callback wait here until loginWithInjectedToken consumes
     * them; the member-info callback resets them to empty strings, 0 and null.
     */
    private AtomicReference<String> mInjectedAccessToken;
    private AtomicReference<String> mInjectedRefreshToken;
    private AtomicLong mInjectedExpiresIn;
    private AtomicReference<CompletionCallback> mInjectedCompletionCallback;

    /**
     * Returns the shared TMLoginApi instance, updating its context
     */
    public static TMLoginApi getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TMLoginApi(context);
        }
        // Each call replaces the context with the application context of the one passed in, so
        // mContext is never an Activity; launchModernAccountsLogin still checks its type.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    private TMLoginApi(Context context) {
        mInjectedAccessToken = new AtomicReference<>();
        mInjectedRefreshToken = new AtomicReference<>();
        mInjectedExpiresIn = new AtomicLong(0);
        mInjectedCompletionCallback = new AtomicReference<>();
        // Update context to latest app context.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns a boolean value representing user's login status without a network check
     *
     * @param backendName
     * @return isLoggedIn
     */
    public boolean isLoggedIn(BackendName backendName) {
        Log.d(TAG, "isLoggedIn() called with: backendName = [" + backendName + "]");
        // A missing or empty access token counts as logged out before the expiry is even read.
        if (TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName))) {
            return false;
        }

        // The expiry is read separately from the token and judged by TokenManager, so a present
        // but expired token also yields false.
        long expiredTime = TokenManager.getInstance(mContext).readAuthTokenExpiration(backendName);
        return !TokenManager.getInstance(mContext).isAccessTokenExpired(expiredTime);
    }

    /**
     * Simple check to see if a user has signed in
     */
    public boolean hasUserSignedIn(BackendName backendName) {
        Log.d(TAG, "hasUserSignedIn() called with: backendName = [" + backendName + "]");
        return !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName));
    }

    /**
     * Injects access token, refresh token, and expiration time to be stored in local
     * storage
     *
     * @param accessToken
     * @param refreshToken
     * @param expiresIn
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn,
                      CompletionCallback completion) {
        Log.d(TAG, "logIn() called with: "
                + "expiresIn = [" + expiresIn + "], completion = [" + completion + "]");

        // The caller gets a failure message unless CommonUtils recognises the app; nothing is
        // stored in that case.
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

        // Values are stored before the config check so that they survive until
        // doDirectOrInjectLogin can replay them if the HOST config is not loaded yet.
        mInjectedAccessToken.set(accessToken);
        mInjectedRefreshToken.set(refreshToken);
        mInjectedExpiresIn.set(expiresIn);
        mInjectedCompletionCallback.set(completion);

        Log.d(TAG, "Token injected successful");

        /* Only start the injected login once the host login config is available */
        TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getLoginConfiguration(BackendName.HOST);
        // With no HOST config the method returns without calling the callback; the stored values
        // are only replayed later if expiresIn is above 0, so a call with expiresIn 0 is never
        // retried.
        if (configuration != null) {
            /* Host login config is ready. Start injecting login now */
            loginWithInjectedToken();
        }
    }

    /**
     * @return True if Direct or Inject login has been attempted
     */
    public boolean doDirectOrInjectLogin() {
        Log.d(TAG, "doDirectOrInjectLogin() called");
        // All four injected values must be present; for example expiresIn 3600 with both tokens
        // set replays the injected login, while an empty refresh token falls through to the
        // deferred-host check.
        if (!TextUtils.isEmpty(mInjectedAccessToken.get()) && !TextUtils.isEmpty(mInjectedRefreshToken.get())
                && mInjectedExpiresIn.get() > 0 && mInjectedCompletionCallback.get() != null) {
            loginWithInjectedToken();
            return true;
        } else if(mDirectLoginToHostCallDelayed.get()) {
            mDirectLoginToHostCallDelayed.set(false);
            logIn(BackendName.HOST, null);
            return true;
        }
        return false;
    }

    /**
     * Logs in to the given backend: refreshes the access token if it is still valid,
     * otherwise launches the login screen
     *
     * @param backendName
     * @param loginListener
     */
    public void logIn(BackendName backendName, @Nullable PresenceLoginListener loginListener) {
        Log.d(TAG, "logIn() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");

        // The counter is reset on every call, including calls that are then deferred or dropped
        // for lack of configuration.
        TmxLoginCounter.getInstance().resetLoginRequests();

        if (null == ConfigManager.getInstance(mContext).getLoginConfiguration(backendName)) {

            Log.e(TAG, String.format("%s login config object is not ready and still null.",
                    backendName.toString()));

            // Only HOST calls are deferred; an ARCHTICS call without configuration is dropped, and
            // in both cases the listener passed in is not registered, since the replay passes
            // null.
            if (BackendName.HOST == backendName) {
                mDirectLoginToHostCallDelayed.compareAndSet(false, true);
            }
            return;
        }

        if (null == mContext) {
            Log.e(TAG, "Context object is null");
            return;
        }

        // Listeners are registered before the notifications below so that they receive
        // LOGIN_METHOD_USED for this attempt.
        if (loginListener != null) {
            TmxLoginNotifier.getInstance().registerLoginListener(loginListener);
        }

        // A valid token means AUTOMATIC login through a token refresh; otherwise the user is shown
        // a login screen and the method is reported as CONVENTIONAL.
        if (isLoggedIn(backendName)) { // If the access token is present and not expired
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_METHOD_USED,
                    backendName, LoginMethod.AUTOMATIC);
            TokenManager.getInstance(mContext).refreshAccessToken(backendName);

        } else { // If the access token is null or expired
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_METHOD_USED,
                    backendName, LoginMethod.CONVENTIONAL);
            // Any backend other than HOST takes the Archtics path.
            if (backendName == BackendName.HOST) {

                if (ConfigManager.getInstance(mContext).mHostLoginModernAccountsEnabled) {
                    launchModernAccountsLogin(BackendName.HOST);
                } else {
                    Intent intent = getHostLoginIntent();
                    launchIdentityIntent(intent);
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
        if (!(mContext instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    private Intent getHostLoginIntent() {
        Intent intent;
        // The identity flag chooses the dual web login with its mode passed as the enum name
        // string; otherwise the dedicated host screen is used.
        if (ConfigManager.getInstance(mContext).mHostLoginIdentityEnabled) {
            intent = new Intent(mContext, DualLoginView.class);
            intent.putExtra("simple_webView_LOGIN_MODE",
                    DualLoginView.LoginMode.hostLogin.name());
        } else {
            intent = new Intent(mContext, IdentityLoginView.class);
        }
        intent.putExtra(BACKEND_NAME_KEY, BackendName.HOST);

        return intent;
    }

    private Intent getArchticsLoginIntent() {
        Intent intent;
        // Same choice as for HOST, except the fallback screen is TmxLoginView.
        if (ConfigManager.getInstance(mContext).mArchticsLoginIdentityEnabled) {
            intent = new Intent(mContext, DualLoginView.class);
            intent.putExtra("simple_webView_LOGIN_MODE",
                    DualLoginView.LoginMode.archticsLogin.name());
        } else {
            intent = new Intent(mContext, TmxLoginView.class);
        }
        // The backend is passed as a Serializable enum under BACKEND_NAME_KEY in both branches, so
        // the screen knows which backend it serves.
        intent.putExtra(BACKEND_NAME_KEY, BackendName.ARCHTICS);

        return intent;
    }

    private void launchIdentityIntent(Intent intent) {
        // addFlags keeps any flags already on the intent and adds NEW_TASK, which Android requires
        // when starting an activity from the application context held in mContext.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Clears the stored login state for the backend, logging out through Modern Accounts
     * first when the token came from there
     *
     * @param backendName
     */
    public void logOut(BackendName backendName) {
        Log.d(TAG, "logOut() called with: backendName = [" + backendName + "]");
        // Analytics is reported first, while the stored member info that supplies the email is
        // still present.
        reportLogoutAnalyticsEvent(backendName);

        SharedPreferences preference = mContext.getSharedPreferences("MA_PREFERENCE",
                Context.MODE_PRIVATE);
        // Defaults to false, so without a recorded Modern Accounts token the local path runs and
        // LOGOUT_SUCCESSFUL is sent at once.
        boolean isTokenFromMA = preference.getBoolean("TOKEN_IS_FROM_MA", false);
        if (isTokenFromMA) {
            logoutModernAccounts(TmxNetworkUtil.isDeviceConnected(mContext), backendName);

        } else {
            clearLoginState(backendName);
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.
                    LOGOUT_SUCCESSFUL, backendName);
        }
    }

    private void logoutModernAccounts(boolean isDeviceConnected, BackendName backendName) {
        // Offline, the logout fails with a message and no local state is cleared, so the user
        // stays logged in.
        if (isDeviceConnected) {
            String accessToken = TokenManager.getInstance(mContext).getAccessToken(backendName);
            // With no stored access token neither a request nor any notification is sent.
            if (accessToken != null) {
                Consumer<Boolean> callback = (success) -> {
                    Log.e(TAG, "ModernAccount Logout SUCCESS:" + success);
                    // On success listeners are notified before the state is cleared, the reverse
                    // of the local path in logOut; on failure the local state is kept.
                    if (success) {
                        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.
                                LOGOUT_SUCCESSFUL, backendName);
                        clearLoginState(backendName);
                    } else {
                        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_FAILED,
                                backendName, "An error occurred when attempting to logout.");
                    }
                };
                JsonRequest<String> logoutRequest = ModernAccountApi.createLogoutRequest(
                        mContext, accessToken, backendName,
                        new ModernAccountApi.ResponseListener(mContext, callback, ModernAccountApi.RequestType.LOGOUT, backendName),
                        new ModernAccountApi.ErrorListener(mContext, callback, ModernAccountApi.RequestType.LOGOUT, backendName));

                TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(logoutRequest);
            }
        } else {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_FAILED,
                    backendName, "No network connection detected.");
        }
    }

    private void clearLoginState(BackendName backendName) {
        // Backend-specific data is reset first: HMAC id and do-not-sell flag for HOST, game-day
        // settings and member id for the other backend.
        if (backendName == BackendName.HOST) {
            TokenManager.getInstance(mContext).setHostHmacId("");
            TokenManager.getInstance(mContext).setHostDoNotSell(false);
        } else {
            GameDayHelper.setGameDayEnabled(false, mContext);
            GameDayHelper.setGameDayUrlIfValidOrNull(null, mContext);
            UserInfoManager.getInstance(mContext).setMemberId("");
        }

        // These steps run for either backend: tokens, cached events and saved web state are reset.
        TokenManager.resetAuthorizationValues(mContext, backendName);
        CommonUtils.removeCacheEvents(mContext, backendName); // remove cached events for this backend
        TmxWebURLHelper.clearSavedState();

        // Each backend keeps its member info in its own serialized file, and only that file is
        // removed.
        String userInfoFileName = BackendName.HOST == backendName ? "host_member_info.ser" : "archtics_member_info.ser";
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> tmxAccountDataStorage = new TmxLoginSdkDataStore<>(mContext);
        tmxAccountDataStorage.removeDataAtFile(userInfoFileName);

        SharedPreferences preferences = mContext.getSharedPreferences(
                "mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedLocalStorageApiIml verifiedLocalStorageApi = new VerifiedLocalStorageApiIml(preferences);
        // The stored DVT in the MFA preferences is deleted on logout from either backend.
        verifiedLocalStorageApi.deleteDvt();
    }

    /**
     * Logs out of every backend the user is logged in to; when logged in to both,
     * also clears the cache
     */
    public void logOutAll() {
        Log.d(TAG, "logOutAll() called");
        // When both are logged in, the cache is also wiped and LOGOUT_ALL_SUCCESSFUL is sent; with
        // a Modern Accounts token the two logOut calls only queue network requests, so that event
        // can arrive before their results.
        if (isLoggedIn(BackendName.HOST) && isLoggedIn(BackendName.ARCHTICS)) {
            logOut(BackendName.HOST);
            logOut(BackendName.ARCHTICS);
            clearCache();
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_ALL_SUCCESSFUL);
        } else if (isLoggedIn(BackendName.HOST)) {
            logOut(BackendName.HOST);
        } else if (isLoggedIn(BackendName.ARCHTICS)) {
            logOut(BackendName.ARCHTICS);
        }
    }

    /**
     * To clear all cached data
     */
    public void clearCache() {
        Log.d(TAG, "clearCache() called");
        // Deletes every file of TmxObjectDataStorage, then sends CACHE_CLEARED to the listeners.
        TmxObjectDataStorage tmxObjectDataStorage = new TmxObjectDataStorage(mContext);
        tmxObjectDataStorage.deleteAllFiles();
        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.CACHE_CLEARED);
    }

    private void loginWithInjectedToken() {
        Log.d(TAG, "loginWithInjectedToken() called");

        // Reads the stored HOST token by its preference key to compare it with the injected one.
        String cachedAccessToken = TokenManager.getInstance(mContext).readAuthToken("host_access_token");
        // The comparison ignores case; when the tokens match, the stored tokens and expiry are
        // left as they are instead of being written again.
        if (!cachedAccessToken.equalsIgnoreCase(mInjectedAccessToken.get())) {
            TokenManager.getInstance(mContext).writeAuthorizationTokens(BackendName.HOST,
                    mInjectedAccessToken.get(), mInjectedRefreshToken.get(),
                    mInjectedExpiresIn.get(), "");
        }

        // The member-info request decides success, so the injected callback reports whether the
        // token works against the host, not merely whether it was stored.
        UserInfoManager.UserInfoCompletionCallback completionCallback = new UserInfoManager.UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String errorMessage, UserInfoManager.MemberInfo memberInfo) {
                // The callback is consumed once. The injected values and the callback are reset
                // first, and expiresIn 0 fails the check in doDirectOrInjectLogin, so a later call
                // cannot replay this login, and a logIn it starts keeps its own callback.
                CompletionCallback callback = mInjectedCompletionCallback.get();

                if (callback != null) {
                    mInjectedAccessToken.set("");
                    mInjectedRefreshToken.set("");
                    mInjectedExpiresIn.set(0);
                    mInjectedCompletionCallback.set(null);

                    callback.onCompletion(success, errorMessage);
                } else {
                    Log.e(TAG, "completion callback is NULL");
                }
            }
        };

        // Always fetch Host member info to check TM identity member is signed in or not
        Request memberInfoRequest = TmxAccountDetailsRequest.newInstance(mContext,
                ConfigManager.getInstance(mContext).getLoginConfiguration(BackendName.HOST),
                new TmxAccountDetailsRequest.TmxMemberVolleyResponseListener(mContext, BackendName.HOST, completionCallback),
                new TmxAccountDetailsRequest.TmxMemberVolleyErrorListener(mContext, BackendName.HOST, completionCallback));
        // The timeout is 30 seconds with one retry; a backoff multiplier of 0 keeps the second
        // attempt at 30 seconds, so the error listener fires after about 60 seconds at most.
        memberInfoRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 0.0f));

        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(memberInfoRequest);
    }

    /**
     * Notifies the login listeners to proceed to the event list
     */
    public void proceedToEventList() {
        Log.d(TAG, "proceedToEventList() called");
        // Passes null as the notification method; how listeners read that is up to
        // TmxLoginNotifier.
        TmxLoginNotifier.getInstance().notifyLoginListeners(null);
    }

    private void reportLogoutAnalyticsEvent(final BackendName backendName) {
        UserInfoManager.MemberInfo loginUserInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(backendName);
        // The email of the stored member is sent as the fan club id, or an empty string when no
        // member info is stored for the backend.
        final String fanclubId = loginUserInfo == null ? "" : loginUserInfo.getEmail();
        TmxProxyAnalyticsApi.getInstance(mContext).trackLogout(fanclubId, backendName);
    }

    /**
     * Marks the start of an entrance process
     */
    public void setEntranceStart() {
        // mIsEntrance is public and written without synchronization; isEntrance reads the same
        // field.
        mIsEntrance = true;
    }

    /**
     * Marks the end of the entrance process
     */
    public void setEntranceCompleted() {
        mIsEntrance = false;
    }

    boolean isEntrance() {
        return mIsEntrance;
    }

    /**
     * The Context parameter hides the field of the same name, so the main view lookup uses the
     * caller's context.
     */
    boolean checkForRelogin(BackendName backendName, VolleyError error, Context mContext) {
        Log.d(TAG, "checkForRelogin() called with: backendName = [" + backendName + "], error = [" + error + "], mContext = [" + mContext + "]");

        StringBuilder errorMessageBuilder = new StringBuilder();
        // The raw response body, decoded with the platform's default charset, becomes the error
        // message and is attached as the error's cause; with no body the message stays empty.
        if (error != null && error.networkResponse != null
                && error.networkResponse.data != null) {
            errorMessageBuilder.append(new String(error.networkResponse.data));
            error.initCause(new VolleyError(errorMessageBuilder.toString()));
            Log.d(TAG, "oAuth server error: " + new String(error.networkResponse.data));
        }

        final String errorMessage = errorMessageBuilder.toString();

        if (TextUtils.isEmpty(errorMessage)) {
            Log.e(TAG, "Received an empty error message");
        }

        // Without a network response the status stays 0, which is outside the range below, so a
        // timeout or offline error never asks for relogin.
        int statusCode = 0;
        if (error != null && error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        Log.e(TAG, "refresh token FAILED for " + backendName
                + " statusCode=" + statusCode + " ErrorMessage=" + errorMessage);

        boolean isNeedRelogin = false;

        // Range bounds are inclusive: 401 or 499 asks for relogin, while 399 or 500 returns false.
        Range<Integer> errorRange = new Range<>(400, 499);
        if (errorRange.contains(statusCode)) {
            isNeedRelogin = true;
            MainView mMainView = PresenceSDK.getPresenceSDK(mContext).getMainView();
            // The method returns true for a 4xx status even when no main view exists to show the
            // dialog.
            if (mMainView != null) {
                mMainView.showReloginDialog(backendName);
            }
        }

        return isNeedRelogin;
    }

    private boolean checkHostUnauthorizedError(int statusCode, String errorMessage) {
        HostLoginVolleyRequest.TmxRefreshTokenExpirationResponseBody responseObject = null;
        try {
            responseObject = HostLoginVolleyRequest.TmxRefreshTokenExpirationResponseBody.fromJson(
                    errorMessage);
        } catch (Exception e) {
            Log.d(TAG, "This is not Error. Cannot parse host error body from login response:" +
                    errorMessage);
        }
        boolean is400UnauthorizedErrorForHost =
                (statusCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                        errorMessage.contains("Unauthorized"));

        boolean isHostInvalidGrantErrorMessage =
                ((responseObject != null && (HttpURLConnection.HTTP_BAD_REQUEST == responseObject
                        .statusCode || statusCode == HttpURLConnection.HTTP_BAD_REQUEST)) &&
                        errorMessage.contains("invalid_grant"));

        return is400UnauthorizedErrorForHost || isHostInvalidGrantErrorMessage;
    }

    /**
     * The value sent with LOGIN_METHOD_USED: AUTOMATIC for a token refresh, CONVENTIONAL when a
     * login screen is shown.
     */
    public enum LoginMethod {
        CONVENTIONAL, AUTOMATIC, FINGERPRINT;
    }

    /**
     * Code in this class checks for HOST explicitly and treats every other value as ARCHTICS.
     */
    public enum BackendName {
        HOST, ARCHTICS
    }
}
