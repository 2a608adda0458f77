package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.util.CollectionUtils;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Exposed API class as SDK Facade for login related methods
 */

public class TMLoginApi {
    /**
     * Login methods enumeration: <ul>
     * <li>CONVENTIONAL</li>
     * <li>AUTOMATIC</li>
     * <li>FINGERPRINT</li>
     * </ul>
     */
    public enum LoginMethod{
        CONVENTIONAL,
        /**
         * An automatic login occurs when a user's access token is not expired and is therefore valid
         */
        AUTOMATIC,
        /**
         * A fingerprint login occurs when a user logs in using their fingerprint.
         */
        FINGERPRINT,
    }

    private static final String TAG = TMLoginApi.class.getSimpleName();
    /**
     * Intent extra key for the backend to log in to
     */
    public static final String BACKEND_NAME_KEY = "Backend_Name_Key";
    /**
     * Bundle param key for number of seconds for count down
     */
    public static final String COUNTDOWN_TIMER_NUM_OF_SEC_KEY = "CountDown_Timer_Num_Of_Sec_Key";
    /**
     * Go to configured flow
     */
    public static final String GOTO_FLOW = "goto_flow_param";
    /**
     * Create Account flow
     */
    public static final int FLOW_CREATE_ACCOUNT = 10;
    /**
     * Forgot Password flow
     */
    public static final int FLOW_FORGOT_PASSWORD = 20;

    /**
     * Name of the backend the account to be logged in to
     */
    public enum BackendName {
        HOST,
        ARCHTICS,
    }

    public static final String LOGIN_FLOW_TAG = "Login FLOW";
    public BackendName reloginPreviousBackend;
    public String reloginPreviousUser;
    public SDKState reloginPreviousState;
    private List<WeakReference<PresenceLoginListener>> mLoginListenerWeakRefs = new CopyOnWriteArrayList<>();
    private Context mContext;
    WeakReference<TmxCountDownTimerListener> mCountDownListenerWeakRef;
    int mCountDownValueInSeconds;
    private boolean mUseNewAccountManger = false;
    /**
     * Static, so a host login requested before any configuration exists is remembered until
     * doLoginAfterSetConfig consumes it.
     */
    private static AtomicBoolean directLoginToHostCallDelayed = new AtomicBoolean(false);
    @SuppressLint("StaticFieldLeak")
    private static TMLoginApi mInstance;
    private static boolean mEnableBarcodeProtection = false;
    private AtomicReference<String> injectedAccessToken = new AtomicReference<>();
    private AtomicReference<String> injectedRefreshToken = new AtomicReference<>();
    private AtomicLong injectedExpiresIn = new AtomicLong(0);
    private AtomicReference<CompletionCallback> injectedCompletionCallback = new AtomicReference<>();

    /**
     * Api class singleton instance getter
     *
     * @param context
     *            API context instance
     * @return the api singleton instance
     */
    public static TMLoginApi getInstance(Context context){
        // The application context of the first call's context is kept for the lifetime of the
        // process; contexts passed to later calls are ignored.
        if (mInstance == null){
            mInstance = new TMLoginApi(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Register {@link PresenceLoginListener}
     */
    public void registerLoginListener(PresenceLoginListener listener) {
        CommonUtils.registerListenerWeakReference(mLoginListenerWeakRefs, listener);
    }


    /**
     * Unregister {@link PresenceLoginListener}
     */
    public void unregisterLoginListener(PresenceLoginListener listener) {
        CommonUtils.unregisterListenerWeakReference(mLoginListenerWeakRefs, listener);
    }

    /**
     * Unregister all {@link PresenceLoginListener}
     */
    public void unregisterAllLoginListeners() {
        mLoginListenerWeakRefs.clear();
    }

    /**
     * Enables protection of ticket barcodes from screen capture.
     */
    synchronized public void enableTicketBarcodeProtectionFromScreenCapture(){
        mEnableBarcodeProtection = true;
    }

    synchronized public boolean isTicketBarcodeProtectionOn(){
        return mEnableBarcodeProtection;
    }

    /**
     * Checks whether a non-expired access token exists for the given backend.
     * @param backendName Backend name to check for
     * @return True/False accordingly
     */
    public boolean isLoggedIn (BackendName backendName) {
        // Both conditions are needed: a stored token that has expired does not count as logged in.
        return !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName))
                && !TokenManager.getInstance(mContext).isAccessTokenExpired(backendName);
    }

    synchronized public void setUseNewAccountManagerFlag(boolean flag){
        mUseNewAccountManger = flag;
    }

    synchronized public boolean getUseNewAccountManagerFlag(){
        return mUseNewAccountManger;
    }

    /**
     * Set the count down timer and {@link TmxCountDownTimerListener} instance.
     * @param numOfSeconds The number of seconds to count down.
     * @param timerListener {@link TmxCountDownTimerListener} to be kept for the count down.
     */
    void setCountDownValue(int numOfSeconds, TmxCountDownTimerListener timerListener) {
        // For non-TM apps the call does nothing, and its arguments are not checked.
        if (!ConfigManager.getInstance(mContext).checkIfTmApp()) {
            return;
        }

        if (null == timerListener){
            throw new NullPointerException("Count down timer listener cannot be null.");
        }
        // Zero and negative counts are rejected; only whole seconds of 1 or more are accepted.
        if (numOfSeconds <= 0){
            throw new IllegalArgumentException("Number of seconds to count down must be greater than zero.");
        }

        mCountDownValueInSeconds = numOfSeconds;
        // Only a weak reference is held, so the caller must keep the listener reachable for the
        // count down.
        mCountDownListenerWeakRef = new WeakReference<>(timerListener);
    }

    /**
     * Perform a silent login with credentials injected into SDK.
     * 
     * If more than one Login(...) called, completion callback would only be respected for 
     * the latest one.
     *
     * A background API call will be made to make sure the credentials are valid.  ** DO NOT call this API
     * with stale credential as this will cause confusion. **
     *
     * @param completion completion callback block
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn, final CompletionCallback completion) {
        // Non-TM clients and empty tokens are refused through the callback, so completion must not
        // be null.
        if (!ConfigManager.getInstance(mContext).checkIfTmApp()) {
            completion.onCompletion(false, "This client is not eligible to call this API.");
            return;
        }

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            completion.onCompletion(false, "Please make sure both access token and refresh tokens are not empty or null.");
            return;
        }

        // Returns without calling completion, so the caller gets no result in this case.
        if (null == mContext){
            Log.e(TAG, "Context object is null");
            return;
        }

        // The tokens are stored before the configuration check so doLoginAfterSetConfig can replay
        // them later. A second call overwrites them, so only the latest callback receives a
        // result.
        injectedAccessToken.set(accessToken);
        injectedRefreshToken.set(refreshToken);
        injectedExpiresIn.set(expiresIn);
        injectedCompletionCallback.set(completion);

        Log.d(TAG, "Token injected successful");

        TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(BackendName.HOST);
        // Without a host configuration the tokens wait here until doLoginAfterSetConfig runs after
        // the configuration is set.
        if (configuration != null) {
            loginWithInjectedToken();
        }
    }

    public boolean doLoginAfterSetConfig() {
        boolean anyActionTakePlace = false;

        // Injected tokens are replayed only when expiresIn is above zero and a callback is still
        // held. They take priority over a delayed host login.
        if (!TextUtils.isEmpty(injectedAccessToken.get())
                && !TextUtils.isEmpty(injectedRefreshToken.get())
                && injectedExpiresIn.get() > 0
                && null != injectedCompletionCallback.get()) {
            loginWithInjectedToken();
            anyActionTakePlace = true;
        } else if (directLoginToHostCallDelayed.get()){
            // The flag is cleared before the call because logIn sets it again if the host
            // configuration is still missing.
            directLoginToHostCallDelayed.set(false);
            logIn(BackendName.HOST);
            anyActionTakePlace = true;
        }

        return anyActionTakePlace;
    }
    
    /**
     * - In case the access token is present and NOT expired, clients are automatically logged in
     *   and the access token is refreshed.
     * - Otherwise the login UI for the given backend is shown.
     * @param backendName TM1 / TM2 backend
     * @param loginListener Login listener {@link PresenceLoginListener}
     */
    public void logIn(final BackendName backendName, final PresenceLoginListener loginListener) {
        // Each new login starts the pending-account count from zero.
        resetLoginRequests();

        if (null == ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(backendName)){
            Log.e(TAG, String.format("%s login config object is not ready and still null.", backendName.toString()));
            // Host login is retried once the configuration is set
            if (BackendName.HOST == backendName) {
                // Only a host login is remembered for retry; an ARCHTICS login made before its
                // configuration exists is dropped.
                directLoginToHostCallDelayed.set(true);
            }
            return;
        }

        if (null == mContext){
            Log.e(TAG, "Context object is null");
            return;
        }

        if (loginListener != null){
            registerLoginListener(loginListener);
        }

        // A stored, unexpired token skips the login UI and only refreshes the token; otherwise a
        // login screen is opened.
        if (isLoggedIn(backendName)) {
            notifyLoginMethodUsed(backendName, LoginMethod.AUTOMATIC);
            TokenManager.getInstance(mContext).refreshAccessToken(backendName);
        } else {
            notifyLoginMethodUsed(backendName, LoginMethod.CONVENTIONAL);
            Intent launchSdkIntent;

            if (BackendName.HOST == backendName){
                if (ConfigManager.getInstance(mContext).mHostLoginIdentityEnabled) {
                    launchSdkIntent = new Intent(mContext, DualLoginView.class);
                    launchSdkIntent.putExtra("simple_webView_LOGIN_MODE",
                            DualLoginView.LoginMode.hostLogin.name());

                }else {
                    launchSdkIntent = new Intent(mContext, IdentityLoginView.class);
                }

            }else {
                if (ConfigManager.getInstance(mContext).mArchticsLoginIdentityEnabled) {
                    launchSdkIntent = new Intent(mContext, DualLoginView.class);
                    launchSdkIntent.putExtra("simple_webView_LOGIN_MODE",
                            DualLoginView.LoginMode.archticsLogin.name());

                }else {
                    launchSdkIntent = new Intent(mContext, TmxLoginView.class);
                }
            }

            launchSdkIntent.putExtra(BACKEND_NAME_KEY, backendName);

            // Zero is sent unless setCountDownValue was called first.
            launchSdkIntent.putExtra(COUNTDOWN_TIMER_NUM_OF_SEC_KEY, mCountDownValueInSeconds);
            // mContext need not be an Activity, and Android requires this flag to start an
            // activity from any other context.
            launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(launchSdkIntent);
        }
    }

    /**
     * Same as {@link #logIn(BackendName, PresenceLoginListener)} without a login listener.
     * @param backendName TM1 / TM2 backend
     */
    public void logIn(BackendName backendName) {
        logIn(backendName, null);
    }

    /**
     * Logout the current user.
     *
     * @param backendType TM1 / TM2 backend
     * @param notifyListeners Whether to notify callback or not.
     */
    public void logOut(BackendName backendType, boolean notifyListeners) {
        // Guards against re-entry, since failure paths call logOut while a logout may already be
        // running. Every exit below removes the backend again.
        if ( logoutInProgress.contains(backendType)) {
            return;
        }
        logoutInProgress.add(backendType);

        // Nullify tokens so user isn't logged in the future
        TokenManager.getInstance(mContext).writeAuthorizationTokens(backendType, "", "", -1, "");

        // Runs before the member-info file is deleted, so the stored email is still available for
        // the event.
        reportLogoutAnalyticsEvent(backendType);

        if (null == mContext){
            Log.e(TAG, "Context object is null");
            logoutInProgress.remove(backendType);
            return;
        }

        // Deletes cache for Host and Archtics events and member info
        String serializedFileName = "";
        if (BackendName.HOST == backendType) {
            serializedFileName = "host_member_info.ser";
        } else if (BackendName.ARCHTICS == backendType) {
            serializedFileName = "archtics_member_info.ser";

            // When logout from Archtics we should set to false the GameDay flag.
            GameDayHelper.setGameDayEnabled(false, mContext);
            // Set to null GameDay endpoint url.
            GameDayHelper.setGameDayUrlIfValidOrNull(null, mContext);
        }
        // One store type is used for both member-info files; only the file name depends on the
        // backend.
        TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> hostMemberStore = new TmxLoginSdkDataStore<>(mContext);
        hostMemberStore.removeDataAtFile(serializedFileName);

        TmxEventListModel.removeCacheEvents(mContext, backendType);

        //should also clear Archtics id
        if ( backendType == BackendName.ARCHTICS ) {
            UserInfoManager.getInstance(mContext).setMemberId("");
        }

        // A silent logout frees the backend before returning, so a later logOut is not blocked.
        if ( !notifyListeners ) {
            logoutInProgress.remove(backendType);
            return;
        }

        notifyLogoutSuccessful(backendType);
        logoutInProgress.remove(backendType);


    }

    /**
     * Log out both HOST and/or ARCHTICS with this facade method with success notification
     */
    public void logOutAll() {
        // Both are silent, so listeners get one logout-all event and no per-backend logout events.
        logOut(BackendName.HOST, false);
        logOut(BackendName.ARCHTICS, false);

        notifyLogoutAllSuccessful();
    }

    /**
     * Delete all cached data files, then notify the login listeners.
     */
    public void clearCache(){
        TmxObjectDataStorage tmxObjectDataStorage = new TmxObjectDataStorage(mContext);
        tmxObjectDataStorage.deleteAllFiles();

        notifyCacheCleared();
    }

    private TMLoginApi(Context context) {
        mContext = context;
        federatedLogin = new FederatedLoginAPI(context);
    }
    private void loginWithInjectedToken(){
        // An identical token, compared ignoring case, is not written again, so the stored refresh
        // token and expiry are kept.
        String existingAccessToken = TokenManager.getInstance(mContext).readAuthToken("host_access_token");
        if(!existingAccessToken.equalsIgnoreCase(injectedAccessToken.get())) {

            TokenManager.getInstance(mContext).writeAuthorizationTokens(
                    BackendName.HOST,
                    injectedAccessToken.get(),
                    injectedRefreshToken.get(),
                    injectedExpiresIn.get(),
                    "");

        }
        UserInfoManager.UserInfoCompletionCallback completionCallback = new UserInfoManager.UserInfoCompletionCallback() {
            @Override
            public void onCompletion(boolean success, @Nullable String errorDescription, UserInfoManager.MemberInfo memberInfo) {
                // The callback is read when the request finishes, so the latest logIn(token...)
                // call receives the result even if an earlier request triggered it.
                CompletionCallback completionCallback = injectedCompletionCallback.get();
                if (null != completionCallback) {
                    // Injected values and the callback are cleared before the callback runs, so
                    // doLoginAfterSetConfig cannot replay a login that has finished, and a
                    // logIn(token...) the callback starts keeps its own callback.
                    injectedAccessToken.set("");
                    injectedRefreshToken.set("");
                    injectedExpiresIn.set(0);
                    injectedCompletionCallback.set(null);
                    completionCallback.onCompletion(success, errorDescription);

                } else {
                    Log.e(TAG, "completion callback is NULL");
                }
            }
        };

        StringRequest request = TmxAccountDetailsVolleyRequest.newInstance(
                mContext,
                ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(BackendName.HOST),
                new TmxAccountDetailsVolleyRequest.TmxMemberVolleyResponseListener(mContext, BackendName.HOST, completionCallback),
                new TmxAccountDetailsVolleyRequest.TmxMemberVolleyErrorListener(mContext, BackendName.HOST, completionCallback));

        // 30 s timeout, one retry, no backoff
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 0f));
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);

    }
    /**
     * This method is used to notify internal listeners that all logins have completed.
     */
    public void proceedToEventList(){
        notifyLoginAllSuccessful();
    }

    /**
     * This method is used to proceed in cancel processing Process
     */
    private void proceedCancel(){
        notifyLoginCancelled(null);
    }

    /**
     * This method is used to notify that login and getUserInfo has been successful
     * @param backendName: backend name
     * @param accessToken: access token of the backend
     */
    private void notifyLoginSuccessful(BackendName backendName, String accessToken) {
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_SUCCESSFUL, backendName, accessToken);
    }

    /**
     * This method notifies that login has failed
     * @param backendName: backend name
     * @param error: error description
     */
    private void notifyLoginFailed(BackendName backendName, String error) {
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_FAILED, backendName, error);
    }

    /**
     * This method is used to notify that login has been cancelled
     * @param backendName: backend name
     */
    void notifyLoginCancelled(BackendName backendName) {
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, backendName);
    }

    /**
     * This method is used to report login method used: conventional login,
     * automatic login or fingerPrint login
     * @param backendName: backend name
     * @param method: login method
     */
    private void notifyLoginMethodUsed (BackendName backendName, LoginMethod method){
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_METHOD_USED, backendName, method);
    }

    /**
     * This method is used to notify forgotten password has been clicked
     * @param backendName: backend name
     */
    void notifyForgotPasswordClicked(BackendName backendName){
        notifyLoginListeners(PresenceLoginListener.Method.FORGOT_PASSWORD_CLICKED, backendName);
    }

    /**
     * This method is used to notify the Customer's app about the cache cleaning.
     */
    private void notifyCacheCleared(){
        notifyLoginListeners(PresenceLoginListener.Method.CACHE_CLEARED);
    }

    /**
     * This method is used to notify that member information has been updated
     * @param backendName: backend name
     * @param memberInfo: new updated member information
     */
    private void notifyMemberUpdated(BackendName backendName, UserInfoManager.MemberInfo memberInfo) {
        notifyLoginListeners(PresenceLoginListener.Method.MEMBER_UPDATED, backendName, memberInfo);
    }
    /**
     * This method is used to notify that logout has been successful from whichever backend it is invoked from.
     * @param backendName: backend name
     */
    private void notifyLogoutSuccessful(BackendName backendName) {
        notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_SUCCESSFUL, backendName);
    }

    /**
     * This method notifies when logout from both Host and Archtics has been successful.
     * After this notification, customer's app should stop holding data and nullify any
     * member information.
     */
    private void notifyLogoutAllSuccessful() {
        notifyLoginListeners(PresenceLoginListener.Method.LOGOUT_ALL_SUCCESSFUL);
    }

    /**
     * This method is used to notify that a refresh token has successfully executed
     * @param backendName: backend name
     * @param new_access_token: newly created access token
     */
    void notifyTokenRefreshed(BackendName backendName, String new_access_token) {
        notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED, backendName, new_access_token);
    }

    /**
     * This method is used to notify that refresh token has failed.
     * @param backendName: backend name
     */
    void notifyRefreshTokenFailed(BackendName backendName) {
        notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, backendName);
    }

    /**
     * This method is used to notify the login window did display
     * @param backendName backend name
     */
    void notifyLoginWindowDidDisplay(TMLoginApi.BackendName backendName) {
        notifyLoginListeners(PresenceLoginListener.Method.LOGIN_WINDOW_DID_DISPLAY, backendName);
    }

    /**
     * Passes a null method, which internal login listeners receive as all logins completed
     */
    private void notifyLoginAllSuccessful () {
        // A null method is the login-all signal; only internal listeners act on it, and all others
        // ignore it.
        notifyLoginListeners(null);
    }

    /**
     * Returns early when no listener is registered, so no thread is started and a null method
     * (login-all) is also dropped.
     */
    private void notifyLoginListeners(final PresenceLoginListener.Method method, final Object... args) {
        if (CollectionUtils.isEmpty(mLoginListenerWeakRefs)){
            return;
        }

        // Listeners are notified off the calling thread
        Runnable notifyAllListenersRunnable = new Runnable() {
            @Override
            public void run() {

                try{
                    // The list is copy-on-write, so this loop walks a snapshot and listeners added
                    // or removed meanwhile do not disturb it. A collected weak reference yields
                    // null, which getNotifyRunnable ignores.
                    for (WeakReference<PresenceLoginListener> listenerWeakRef : mLoginListenerWeakRefs) {
                        PresenceLoginListener listener = listenerWeakRef.get();
                        getNotifyRunnable(listener, method, args).run();
                    }
                    Log.d(TAG, mLoginListenerWeakRefs.size()+" login listeners notified about "+method+" event.");
                }catch (IndexOutOfBoundsException | ClassCastException e){
                    Log.e(TAG, "Unable to notify login listeners about "+method+" event. Method arguments are invalid or absent.");
                }
            }
        };

        new Thread(notifyAllListenersRunnable).start();
    }

    /**
     * @param method event to deliver; null delivers login-all-completed to internal login listeners
     */
    private Runnable getNotifyRunnable(final @Nullable PresenceLoginListener listener,  final @Nullable PresenceLoginListener.Method method, final Object... args) {
        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                // Handle loginAll case
                if (listener instanceof PresenceInternalLoginListener && null == method ){
                    // PresenceLoginListener instances cannot receive all
                    ((PresenceInternalLoginListener)listener).onLoginAllCompleted();
                }else if(null != listener && null != method){
                    switch (method) {
                        case LOGIN_SUCCESSFUL:
                            listener.onLoginSuccessful((BackendName) args[0], (String)args[1]);
                            break;
                        case LOGIN_FAILED:
                            listener.onLoginFailed((BackendName) args[0], (String)args[1]);
                            break;
                        case LOGIN_CANCELLED:
                            listener.onLoginCancelled((BackendName) args[0]);
                            break;
                        case LOGIN_METHOD_USED:
                            listener.onLoginMethodUsed((BackendName) args[0], (LoginMethod) args[1]);
                            break;
                        case FORGOT_PASSWORD_CLICKED:
                            listener.onLoginForgotPasswordClicked((BackendName) args[0]);
                            break;
                        case CACHE_CLEARED:
                            listener.onCacheCleared();
                            break;
                        case MEMBER_UPDATED:
                            listener.onMemberUpdated((BackendName) args[0], (UserInfoManager.MemberInfo) args[1]);
                            break;
                        case LOGOUT_SUCCESSFUL:
                            listener.onLogoutSuccessful((BackendName) args[0]);
                            break;
                        case LOGOUT_ALL_SUCCESSFUL:
                            listener.onLogoutAllSuccessful();
                            break;
                        case TOKEN_REFRESHED:
                            listener.onTokenRefreshed((BackendName) args[0], (String)args[1]);
                            break;
                        case REFRESH_TOKEN_FAILED:
                            listener.onRefreshTokenFailed((BackendName) args[0]);
                            break;
                        case LOGIN_WINDOW_DID_DISPLAY:
                            listener.onLoginWindowDidDisplay((BackendName) args[0]);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        return notifyRunnable;
    }

    /**
     * Produce an PRESENCE SDK - Analytics : Attribute : logout event
     * @param backendName the backend name could be host or archtics
     */
    private void reportLogoutAnalyticsEvent(BackendName backendName) {
        UserInfoManager.MemberInfo member = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(backendName);
        String username = (member == null) ? "" : member.getEmail();

        PresenceSDK.getPresenceSDK(mContext).getAnalyticsApi().trackLogout(username, backendName);
    }

    /**
     * This method notifies that GetUserInfo has succeded
     * @param backendName: backend name
     * @param userInfo: user information (MemberInfo)
     */
    void notifyGetUserInfoSuccessful(BackendName backendName, UserInfoManager.MemberInfo userInfo) {
        Log.d(LOGIN_FLOW_TAG, "loginAPI notified. Login successful for :" + backendName);

        TMLoginApi loginAPI = TMLoginApi.getInstance(mContext);
        // 5: all completed
        loginAPI.federatedLogin.setState(backendName, 5, userInfo);

        Log.d(LOGIN_FLOW_TAG, "MemberInfo comes (" + backendName + ")");

        // Member and login-successful events are sent only while a counted login is in progress.
        // The federated state is set to 5 either way.
        if (isGetUserInfoPending()) {
            String accessToken = TokenManager.getInstance(mContext).getAccessToken(backendName);
            loginAPI.notifyMemberUpdated(backendName, userInfo);
            loginAPI.notifyLoginSuccessful(backendName, accessToken);
        }

        notifyCompleteIfNoUserInfoPending();
    }

    /**
     * This method notifies that Login has failed
     * @param backendName: backend name
     * @param error: error description
     */
    void notifyLoginFailed(BackendName backendName, NetworkResponse error) {
        Log.e(LOGIN_FLOW_TAG, "loginAPI notified.Login failed for :" + backendName);

        TMLoginApi loginAPI = TMLoginApi.getInstance(mContext);
        // A failure that arrives outside a counted login changes no token or state and sends no
        // event; it still lowers the pending count.
        if (isGetUserInfoPending()) {
            // Passing false means listeners get a login failure for this backend, not a logout
            // event.
            loginAPI.logOut(backendName, false);
            // 4: failed
            loginAPI.federatedLogin.setState(backendName, 4, null);
            loginAPI.notifyMemberUpdated(backendName, null);
            loginAPI.notifyLoginFailed(backendName, error.toString());
        }

        notifyCompleteIfNoUserInfoPending();
    }

    void notifyGetUserInfoFailed(BackendName backendName, String error) {
        Log.e(LOGIN_FLOW_TAG, "loginAPI notified.GetUserInfo failed for :" + backendName);

        TMLoginApi loginAPI = TMLoginApi.getInstance(mContext);

        // Unlike a login failure, a user-info failure always clears tokens and reports failure,
        // whether or not a login is pending.
        loginAPI.logOut(backendName, false);
        // 4: failed
        loginAPI.federatedLogin.setState(backendName, 4, null);
        loginAPI.notifyMemberUpdated(backendName, null);
        loginAPI.notifyLoginFailed(backendName, error);

        notifyCompleteIfNoUserInfoPending();
    }

    /**
     * loginProcPending stays true from the first incLoginRequests until the pending count drops to
     * zero or below.
     */
    private boolean loginProcPending = false;
    private volatile int pendingAccountsNumber = 0;

    synchronized void incLoginRequests() {
        loginProcPending = true;
        Log.d(LOGIN_FLOW_TAG, "pending accounts++");
        pendingAccountsNumber++;
    }

    synchronized private void decLoginRequests() {
        Log.d(LOGIN_FLOW_TAG, "pending accounts--");
        pendingAccountsNumber--;
    }

    /**
     * Sets only the count to zero; loginProcPending is left as it is.
     */
    void resetLoginRequests() {
        Log.d(LOGIN_FLOW_TAG, "pending accounts=0");
        pendingAccountsNumber = 0;
    }

    int getPendingAccountsNumber() {
        return pendingAccountsNumber;
    }

    private boolean isGetUserInfoPending() {
        return loginProcPending;
    }

    /**
     * Closes one pending account. Example: two accounts counted up to 2; the first callback brings
     * it to 1 and only logs; the second brings it to 0 and finishes the flow. A count below zero
     * also counts as finished.
     */
    void notifyCompleteIfNoUserInfoPending() {
        boolean resetPending = false;
        // The decrement and the zero test must happen under the same lock, so that two callbacks
        // cannot both see a non-zero count and none finish the flow.
        synchronized (TMLoginApi.this) {
            decLoginRequests();

            if (pendingAccountsNumber <= 0) {
                resetPending = true;
            }
        }

        Log.d(LOGIN_FLOW_TAG, "pending accounts to getUserInfo: " + pendingAccountsNumber);
        if (!resetPending) {
            Log.d(LOGIN_FLOW_TAG, "has more accounts:" + pendingAccountsNumber);
        } else {
            // Clearing this makes later user-info callbacks stop sending member and login events,
            // until incLoginRequests sets it again.
            loginProcPending = false;

            // Inside an entrance flow with dual login off, completion goes through federatedLogin;
            // in every other case internal listeners receive the login-all event.
            if (isEntrance) {
                if (ConfigManager.getInstance(mContext).mDualLoginIdentityEnabled) {

                    proceedToEventList();

                } else {

                    TMLoginApi loginAPI = TMLoginApi.getInstance(mContext);
                    loginAPI.federatedLogin.loginCompleted();
                }

            } else {
                Log.d(LOGIN_FLOW_TAG, "no multiLogin, notify Internal Login listeners");
                proceedToEventList();
            }
        }
    }

    void notifyCancelled() {
        proceedCancel();
    }

    /**
     * Chooses how notifyCompleteIfNoUserInfoPending finishes a login; the setters below switch it
     * on and off.
     */
    public boolean isEntrance = false;

    public void setEntranceStart() {
        this.isEntrance = true;
    }

    public void setEntranceCompleted() {
        this.isEntrance = false;
    }

    public FederatedLoginAPI federatedLogin;

    /**
     * Shared by all callers and keyed by backend, so HOST and ARCHTICS logouts block only
     * themselves.
     */
    static volatile Set<BackendName> logoutInProgress = new HashSet<>();
}
