/*
 * Serves as the single, process-wide entry point that a host app uses to configure the ticketing
 * SDK, log users in and out, show its fragment UI and jump to orders or events. getPresenceSDK
 * lazily builds one instance over the application context. The constructor wires the config,
 * user-info and login singletons, registers the internal config listener and, on Android P and
 * later, gives WebView a per-process data directory. Login and token calls are forwarded to
 * TMLoginApi and TokenManager, while start hosts a single reused MainView fragment in the caller's
 * container. A config success creates that view and loads the entrance screen when
 * doLoginAfterSetConfig returns false and no backend is logged in.
 */
package com.dranotix.presencesdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.experience.android.ExperienceSDK;
import com.dranotix.presencesdk.common.TmxPrefUtil;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.eventanalytic.AnalyticsApi;
import com.dranotix.presencesdk.eventanalytic.SampleAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListView;
import com.dranotix.presencesdk.eventlist.TmxTicketsPrefetcher;
import com.dranotix.presencesdk.login.CompletionCallback;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class PresenceSDK {
    private static final String TAG = PresenceSDK.class.getSimpleName();
    private final ConfigManager configManager;
    private final TMLoginApi loginApi;
    private final UserInfoManager userInfoManager;
    /**
     * The one instance handed out by getPresenceSDK; it is created and read only inside that
     * synchronized method, so concurrent first calls cannot build two.
     */
    private static PresenceSDK shared = null;
    private Context mContext;
    /**
     * Static but reassigned in the constructor, which runs once per process because getPresenceSDK
     * creates at most one instance.
     */
    private static AnalyticsApi analyticsApi;
    /**
     * Set through setExperienceConfiguration; while it is null, checkExperienceSDK leaves
     * experienceEnabled unchanged.
     */
    private ExperienceConfiguration experienceConfiguration;
    private static boolean prefetchDisabled = false;

    /**
     * jumpToOrderOrEvent passes the constant's name() as an intent extra, and the two-argument
     * overload defaults to any.
     */
    public enum EventIdType {
        event, order, any
    }
    //if can't load experience SDK the PresenceSDK will disable it completely
    private boolean experienceEnabled = false;

    private boolean isBarcodeV2Enabled;
    private String typeFace = "presence_sdk_averta";
    /**
     * Read only when start configures the MainView, so a change made after start takes effect on
     * the next start call.
     */
    private AtomicBoolean socialSharing = new AtomicBoolean(false);

    public enum LoginAccountOption {
        FORGOT_PASSWORD, CREATE_ACCOUNT
    }

    /**
     * The null and activity checks run only on the first call; later calls return the existing
     * instance without looking at the argument. An Activity is rejected only when its
     * getApplicationContext returns null; otherwise its application context is used like any
     * other.
     */
    public synchronized static PresenceSDK getPresenceSDK(Context context) {
        if (shared == null) {
            if (null == context) {
                Log.e(TAG, "Context is null.");
                throw new IllegalArgumentException("Context must not be null.");
            }

            if (context instanceof Activity && context.getApplicationContext() == null) {
                Log.e(TAG, "Context is an activity context.");
                throw new RuntimeException("You must not pass an activity context object. Please pass an application context.");
            }

            // Storing the application context keeps the singleton from holding a reference to a
            // short-lived Activity.
            shared = new PresenceSDK(context.getApplicationContext());
        }
        return shared;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void setUniqueWebViewDataDirectory() {
        // Gives each process its own WebView data directory, suffixed by the process name
        try {
            // WebView accepts a data-directory suffix only before any WebView is used in the
            // process, which is why this runs from the constructor; a later call lands in the
            // IllegalStateException branch. An unmatched process name reaches the
            // IllegalArgumentException branch and is only logged.
            WebView.setDataDirectorySuffix(getCurrentProcessName());
        } catch (IllegalStateException ex) {
            // WebView has already been initialized
            Log.i(TAG, "Web view has already been initialized. Ex = " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // suffix is empty or has invalid char
            Log.e(TAG, "Suffix value has invalid chars. Ex = " + ex.getMessage());
        } catch (Exception ex) {
            // unexpected error
            Log.e(TAG, "Unknown error. Ex " + ex.getMessage());
        }
    }

    /**
     * Matches this process's pid against the running app processes and returns that entry's name;
     * if no entry matches, the initial value is returned unchanged.
     */
    private String getCurrentProcessName() {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }

        return processName;
    }

    /**
     * Java runs field initializers before this body, so configListener is already built when it is
     * registered here. ConfigManager is obtained before the registration that depends on it, and
     * the WebView suffix is set last.
     */
    private PresenceSDK(Context context) {
        mContext = context;
        configManager = ConfigManager.getInstance(context);
        configManager.registerConfigListener(configListener);
        userInfoManager = UserInfoManager.getInstance(mContext);
        loginApi = TMLoginApi.getInstance(context);

        analyticsApi = new SampleAnalyticsApi(context, "");

        TmxPrefUtil.init(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setUniqueWebViewDataDirectory();
        }
    }

    public AnalyticsApi getAnalyticsApi() {
        return analyticsApi;
    }

    /**
     * Sets the consumer key and display name.
     *
     * @param consumerKey Consumer Key assigned to team by Ticketmaster. Must not be empty or null.
     */
    public void setConfig(@NonNull String consumerKey, String displayName, boolean useNewAccountManager) {
        // Checked before any key request or flag change, so a bad key leaves the login API's
        // account-manager flag untouched.
        if(TextUtils.isEmpty(consumerKey)){
            Log.e(TAG, "Consumer key provied by team is empty or null.");
            throw new RuntimeException("Consumer key cannot be null or empty.");
        }

        // Both arguments go straight to ConfigManager; the account-manager flag is set afterwards,
        // regardless of the request's outcome.
        configManager.getApigeeKeys(consumerKey, displayName);
        loginApi.setUseNewAccountManagerFlag(useNewAccountManager);
    }

    public void checkApigeeKey(String consumerKey, PresenceSdkConfigListener configListener) {
        configManager.checkApigeeKeys(consumerKey, configListener);
    }

    /**
     * Sets a new branding color based on provided RGB color value. We recommend that you call this
     * method to pass team branding colors to the SDK prior to showing login UI.
     *
     * @param brandingColor RGB color value (e.g. 0x345678).
     */
    public void setBrandingColor(int brandingColor) {
        PresenceSdkBrandingColor.setBrandingColor(mContext, brandingColor);
    }

    /**
     * Set a color theme to support a dark theme.
     */
    public void setTheme(PresenceSdkTheme theme) {
        PresenceSdkThemeUtil.setTheme(mContext, theme);
    }

    /**
     * Sets a drawable resource id as a brand logo. We recommend that you call this
     * method to pass team branding logos to the SDK prior to showing login UI.
     *
     * @param resourceId Resource id of the branding logo.
     */

    public void setLogoResourceId(int resourceId) {
        BrandLogoHelper.setBrandLogoResourceId(mContext, resourceId);
    }

    /**
     * This will change the display text for forgot password/create account button.
     *
     * @param option Indicating the display string of the button if it's forgot
     *               password or create account. It must be a non-null value of the
     *               enum LoginAccountOption.
     *               Default is forgot password button.
     */
    private LoginAccountOption loginAccountOption = LoginAccountOption.FORGOT_PASSWORD;

    /**
     * Stored as given, null included; callers of the getter see whatever was last passed.
     */
    public void setLoginAccountOptionButton(LoginAccountOption option) {
        this.loginAccountOption = option;
    }

    public LoginAccountOption getLoginAccountOptionButton() {
        return this.loginAccountOption;
    }

    /**
     * This will enable Social Sharing Features
     *
     * @param flagIn set flag
     */
    public void enableSocialSharing(boolean flagIn) {
        socialSharing.set(flagIn);
    }

    /**
     * Displays one-click login screen.
     *
     * @param activity Activity object.
     */
    public void start(@NonNull AppCompatActivity activity,
                      int frameContainerResId,
                      PresenceLoginListener listener) {
        // Same as the four-argument form with showEvents true, so the MainView fragment is shown.
        start(activity, frameContainerResId, listener, true);
    }

    /**
     * Starts login for the HOST or ARCHTICS backend
     * @param backendName backend
     * @param loginListener listener
     */
    public void startLoginFlow(@NonNull TMLoginApi.BackendName backendName,
                               @NonNull PresenceLoginListener loginListener) {
        // Only HOST and ARCHTICS are handled; any other value is logged and the listener is never
        // called back.
        if (TMLoginApi.BackendName.HOST == backendName || TMLoginApi.BackendName.ARCHTICS == backendName)
        {
            // This local shadows the loginApi field but comes from the same getInstance call the
            // constructor used.
            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
            loginApi.logIn(backendName, loginListener);
        }
        else
        {
            Log.e(TAG, "Unrecognized backend type.");
        }
    }

    /**
     * Displays one-click login screen.
     *
     * @param activity Activity object.
     */
    public void start(@NonNull AppCompatActivity activity,
                      int frameContainerResId,
                      PresenceLoginListener listener,
                      boolean showEvents) {
        Log.d("Login FLOW", "PresenceSDK.START");
        // Fails fast even though the parameter is annotated non-null, because the annotation does
        // not stop a null at run time.
        if (null == activity) {
            Log.e(TAG, "Activity object is null.");
            throw new RuntimeException("Activity object cannot be null.");
        }

        // Game-day data is reloaded and experience support re-probed on every start, so changes
        // since the last start are picked up.
        GameDayHelper.loadFromStorage(activity.getApplicationContext());
        checkExperienceSDK();

        // A null listener is allowed; logins then proceed without a caller callback from this
        // registration.
        if (listener != null) {
            loginApi.registerLoginListener(listener);
        }
        // stop unregisters configListener, so registering it again here makes a start after stop
        // react to config results again.
        configManager.registerConfigListener(configListener);
        // With showEvents false, no fragment is touched; a HOST login is requested directly
        // without a listener argument.
        if (!showEvents) {
            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
            loginApi.logIn(TMLoginApi.BackendName.HOST); // Default to HOST
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The view is reused across start calls and may already exist because configListener
            // created it; reuse keeps its state.
            if (mainView == null) {
                mainView = MainView.newInstance();
            } else {
                Log.i("Login FLOW", "start called extra time");
            }
            mainView.setSharingTicketStubEnabled(socialSharing.get());
            // FragmentManager throws if the back stack is popped after state is saved, hence the
            // guard. The inclusive pop removes the earlier MainView entry and everything above it,
            // so repeated starts do not pile up duplicate entries.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStackImmediate(MAIN_VIEW_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Both the pop above and canGoBack rely on this tag and on the back-stack entry.
            // Committing while allowing state loss keeps a start that arrives after
            // onSaveInstanceState from throwing.
            fragmentManager.beginTransaction().replace(frameContainerResId, mainView, MAIN_VIEW_FRAGMENT_TAG)
                    .addToBackStack(MAIN_VIEW_FRAGMENT_TAG)
                    .commitAllowingStateLoss();

        }
    }

    /**
     * Probes the optional library by calling getSdkVersion; a missing library typically surfaces
     * as NoClassDefFoundError, an Error rather than an Exception, so it is caught explicitly and
     * turns experience support off. A null configuration skips the probe entirely.
     */
    private synchronized void checkExperienceSDK() {
        if (experienceConfiguration != null) {
            Log.e(TAG, "ExperienceSDK config is set");
            try {
                String ver = ExperienceSDK.getSdkVersion();
                Log.i(TAG, "ExperienceSDK ver:" + ver);
                setExperienceEnabled(true);
            } catch (Exception | NoClassDefFoundError e) {
                Log.d(TAG, "ExperienceSDK lib is not provided, switching off. " + e.getClass().getName() + e.getMessage());
                setExperienceEnabled(false);
            }
        }
    }

    /**
     * Synchronized like the setter, so a flag written during a probe is visible to readers on
     * other threads.
     */
    public synchronized boolean isExperienceEnabled() {
        return experienceEnabled;
    }

    private synchronized void setExperienceEnabled(boolean experienceEnabled) {
        this.experienceEnabled = experienceEnabled;
    }


    /**
     * Removes every login listener, including ones registered through other calls, and the
     * internal config listener; a later config success therefore does nothing until start
     * registers it again.
     */
    public void stop() {
        if (loginApi != null) {
            loginApi.unregisterAllLoginListeners();
        }
        configManager.unregisterConfigListener(configListener);
    }

    /**
     * Logs in to the Ticketmaster account using provided tokens.
     *
     * @param accessToken  Access token.
     * @param refreshToken Refresh token.
     * @param expiresIn    Access token lifetime.
     * @param completion   Completion callback interface. Must not be null.
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn, CompletionCallback completion) {
        // Rejected here, before the login API is reached, so a missing callback is reported at
        // once.
        if (null == completion) {
            Log.e(TAG, "Completion callback interface is null.");
            throw new IllegalArgumentException("Completion callback interface object must not be null.");
        }
        loginApi.logIn(accessToken, refreshToken, expiresIn, completion);
    }
    /**
     * Logins to Ticketmaster backend.
     */
    public void loginToHost(){
        loginApi.logIn(TMLoginApi.BackendName.HOST);
    }

    /**
     * Invoke listener's login methods to get the access token of the selected back end
     *
     * @param backendName
     */
    public void getAccessToken(@NonNull TMLoginApi.BackendName backendName,
                               @NonNull PresenceLoginListener loginListener) {
        // Three outcomes: logged in with a usable guaranteed token returns it at once; logged in
        // without one, or logged out with a stored token, triggers a refresh; logged out with no
        // stored token starts an interactive login. For example, a logged-out user with a stored
        // token gets a refresh, not a login screen.
        if (loginApi.isLoggedIn(backendName)) {
            // if logged in, token may still be valid
            String token = TokenManager.getInstance(mContext).getGuaranteeAccessToken(backendName);
            if (TextUtils.isEmpty(token)) {
                TokenManager.getInstance(mContext).refreshAccessToken(backendName, loginListener);
            } else {
                loginListener.onLoginSuccessful(backendName, token);
            }
        } else {
            // if a stored token exists, refresh it
            if (!TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(backendName))) {
                TokenManager.getInstance(mContext).refreshAccessToken(backendName, loginListener);
            } else {
                // ask user to login
                loginApi.logIn(backendName, loginListener);
            }
        }
    }

    /**
     * logOutAll affects both backends; the two methods below each clear a single backend, with
     * true passed for the second argument.
     */
    public void logOut() {
        loginApi.logOutAll();
    }

    public void logOutHost() {
        loginApi.logOut(TMLoginApi.BackendName.HOST, true);
    }

    public void logOutTeam() {
        loginApi.logOut(TMLoginApi.BackendName.ARCHTICS, true);
    }

    /**
     * Clears the SDK's cached data.
     */
    public void clearCache() {
        loginApi.clearCache();
    }


    /**
     * True when either backend is logged in, so a session on just one of them counts.
     */
    public boolean isLoggedIn() {
        return isLoggedIntoHost() || isLoggedIntoTeam();
    }

    public boolean isLoggedIntoHost() {
        return loginApi.isLoggedIn(TMLoginApi.BackendName.HOST);
    }

    public boolean isLoggedIntoTeam() {
        return loginApi.isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
    }

    @Deprecated
    public void displayOrder(Context context, String orderNumber) {
        // A "#" anywhere counts: "12345" becomes "#12345", while "A#1" is left as is.
        if (!orderNumber.contains("#")) {
            orderNumber = "#" + orderNumber;
        }
        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction(Intent.ACTION_VIEW);
        Uri.Builder uriBuilder = new Uri.Builder().scheme("https");
        uriBuilder.authority("www.vendor.example");
        uriBuilder.appendEncodedPath("member/order/" + orderNumber);
        jtoIntent.setData(uriBuilder.build());
        // Starting an activity from a non-Activity context needs NEW_TASK, which is why that flag
        // is added only for such contexts.
        jtoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle extras = new Bundle();
        jtoIntent.putExtras(extras);
        context.startActivity(jtoIntent);
    }

    public void jumpToOrderOrEvent(Context context, String eventOrOrderId) {
        jumpToOrderOrEvent(context, eventOrOrderId, EventIdType.any);
    } // jumpToOrderOrEvent

    /**
     * When a MainView exists but holds no event-list fragment, the list is loaded first with both
     * backends' tokens so back navigation has somewhere to return. If no MainView exists, the
     * event screen is opened without that step.
     */
    public void jumpToOrderOrEvent(Context context, String eventOrOrderId, EventIdType type) {

        if (null != getMainView()){
            if (getMainView().getFragmentByClass(TmxEventListView.class.getName()) == null){
                Log.d(TAG, "EventListView is not found, launching in background to have the way to return");
                getMainView().loadEventList(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST),
                        TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
            }
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);

        // The receiving activity reads the search text and the type name from these two extras;
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance on top of the stack.
        jtoIntent.setAction("android.intent.action.VIEW_EVENT")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("JUMPTOEVENT_search_string", eventOrOrderId)
                .putExtra("JUMPTOEVENT_id_type", type.name());
        if (!(context instanceof Activity)) {
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(jtoIntent);

    } // jumpToOrderOrEvent

    /**
     * Re-probes at once, so an app that sets the configuration after start still gets the flag
     * updated; passing null leaves the current flag as it is.
     */
    public synchronized void setExperienceConfiguration(ExperienceConfiguration experienceConfiguration) {
        this.experienceConfiguration = experienceConfiguration;
        checkExperienceSDK();
    }

    public synchronized ExperienceConfiguration getExperienceConfiguration() {
        return experienceConfiguration;
    }

    /**
     * A null callback is ignored silently, and no request is made.
     */
    public void getMemberInfo(TMLoginApi.BackendName backendName, MemberInfoCompletionCallback callback) {
        if (null != callback) {
            userInfoManager.getMemberInfo(backendName, callback);
        }
    }

    /**
     * True only when requestCode is 231 and resultCode is 1 together; any other pair returns
     * false.
     */
    public boolean checkForExperienceUpgrades(int requestCode, int resultCode) {
        if (requestCode == 231 && resultCode == 1)
            return true;
        else
            return false;
    }

    public interface MemberInfoCompletionCallback {
        void onMemberInfoLoaded(@Nullable UserInfoManager.MemberInfo memberInfo, @Nullable String error);
    }

    public String getVersionNumber() {
        return CommonUtils.getPsdkVersionString();
    }

    public boolean isPrefetchDisabled() {
        return prefetchDisabled;
    }

    public void setPrefetchDisabled(boolean prefetchDisabled) {
        this.prefetchDisabled = prefetchDisabled;
    }

    public boolean isBarcodeV2Enabled() {
        return isBarcodeV2Enabled;
    }

    public void setEnabledBarcodeV2(boolean barcodeV2Enabled) {
        isBarcodeV2Enabled = barcodeV2Enabled;
    }

    /**
     * An empty or null name keeps the current typeface, which defaults to "presence_sdk_averta".
     */
    public void setTypeFace(@NonNull String typeFace) {
        if (!TextUtils.isEmpty(typeFace)) {
            this.typeFace = typeFace;
        }
    }

    public String getTypeFace() {
        return this.typeFace;
    }

    /**
     * Created lazily; synchronization keeps concurrent first calls from creating two prefetchers.
     */
    public synchronized TmxTicketsPrefetcher getPrefetcher() {
        if (null == mPrefetcher) {
            mPrefetcher = new TmxTicketsPrefetcher();
        }
        return mPrefetcher;
    }

    /**
     * Reports Unknown until a MainView exists, whether start or a config success created it.
     */
    public SDKState getSdkState() {
        if (getMainView() == null){
            return SDKState.Unknown;
        }
        return getMainView().getSdkState();
    }

    /**
     * Lets callers observe config results alongside the SDK's own configListener;
     * unregisterConfigListener removes only the listener it is given.
     */
    public void registerConfigListener(PresenceSdkConfigListener presenceSdkConfigListener) {
        ConfigManager.getInstance(mContext).registerConfigListener(presenceSdkConfigListener);
    }

    public void unregisterConfigListener(PresenceSdkConfigListener presenceSdkConfigListener) {
        ConfigManager.getInstance(mContext).unregisterConfigListener(presenceSdkConfigListener);
    }

    /**
     * Registered in the constructor and again in start, removed by stop; it drives the first login
     * screen once configuration arrives.
     */
    private PresenceSdkConfigListener configListener = new PresenceSdkConfigListener() {
        @Override
        public void onPresenceSdkConfigSuccessful() {
            Log.e(TAG, "apigee config comes, listener in PresenceSDK");
            // The entrance is loaded only when doLoginAfterSetConfig returns false and neither
            // backend is logged in; otherwise the config result changes no UI.
            if (!TMLoginApi.getInstance(mContext).doLoginAfterSetConfig()
                    && !isLoggedIn()) {
                Log.d("Login FLOW", "FORCE_WAIT_APIGEE and apigee comes -> launch LoginScreen");

                // The view may be created here before start runs; start then reuses this instance
                // instead of making a new one.
                if (mainView == null) {
                    mainView = MainView.newInstance();
                }
                mainView.loadEntrance();
            }
        }

        @Override
        public void onPresenceSdkConfigFailed(String error) {
            // Failure is only logged; no callback or state change follows from this listener.
            Log.e(TAG, "apigee config failed, even from cache:" + error);
        }
    };

    private TmxTicketsPrefetcher mPrefetcher;
    private MainView mainView;

    public MainView getMainView() {
        return mainView;
    }

    /**
     * Shared by the inclusive pop and the back-stack add in start, so each start replaces the
     * previous MainView entry.
     */
    private static final String MAIN_VIEW_FRAGMENT_TAG = "MainViewId";

    /**
     * With only the MainView entry on the stack the count is 1, so this returns false; it turns
     * true once anything has been added on top.
     */
    public boolean canGoBack(AppCompatActivity activity) {
        FragmentManager frManager = activity.getSupportFragmentManager();
        return frManager.getBackStackEntryCount() > 1;
    }

    /**
     * Opens Identity screen to force PW reset for HOST.
     *
     */
    public void resetPasswordForHost() {
        resetPasswordForHost(null);
    }

    /**
     * The no-argument overload passes a null token. ConfigManager's mHostLoginIdentityEnabled
     * chooses the activity: DualLoginView in host-login mode, or IdentityLoginView for HOST.
     * NEW_TASK is required because mContext is the application context, not an Activity.
     */
    public void resetPasswordForHost(@Nullable String token) {
        Intent intent;
        String title;

        title = mContext.getString(R.string.presence_sdk_login_opening_forgot_password);

        if (ConfigManager.getInstance(mContext).mHostLoginIdentityEnabled){
            intent = new Intent(mContext, DualLoginView.class);
            intent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.hostLogin.name());
        } else {
            intent = new Intent(mContext, IdentityLoginView.class);
            intent.putExtra("Backend_Name_Key", TMLoginApi.BackendName.HOST);
        }

        // Both activity choices receive the same flow value, title and token extras; only the mode
        // extra differs between them.
        intent.putExtra("goto_flow_param", 20)
                .putExtra("simple_webView_TITLE", title)
                .putExtra("simple_webView_TOKEN", token).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Unlike getAccessToken, this always asks TokenManager for a refresh, even when a cached token
     * looks usable.
     */
    public void validateAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener loginListener) {
        TokenManager.getInstance(mContext).refreshAccessToken(backendName, loginListener);
    }

    /**
     * Forwarded unchanged to TokenManager for the given backend.
     */
    public long getAccessTokenTTL(TMLoginApi.BackendName backendName) {
        return TokenManager.getInstance(mContext).getAccessTokenTTL(backendName);
    }

    /**
     * Read from TokenManager on each call; nothing is cached in this class.
     */
    public String getHmacId() {
        return TokenManager.getInstance(mContext).getHmacId();
    }
}
