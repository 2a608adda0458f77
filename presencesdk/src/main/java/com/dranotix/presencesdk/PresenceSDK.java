package com.dranotix.presencesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranotix.presencesdk.common.TmxConfigMessageView;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.ContextMenuListener;
import com.dranotix.presencesdk.eventlist.TmxEventListView;
import com.dranotix.presencesdk.localization.LocalLocalizationRepository;
import com.dranotix.presencesdk.localization.RemoteLocalizationRepository;
import com.dranotix.presencesdk.login.CompletionCallback;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxLoginNotifier;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.mfa.MultiFactorAuthListener;
import com.dranotix.presencesdk.mfa.MultiFactorAuthentication;
import com.dranotix.presencesdk.network.monitoring.NetworkMonitoringLifecycleObserver;
import com.dranotix.presencesdk.network.monitoring.PresenceSdkNetworkConnectivity;
import com.dranotix.presencesdk.orderupgrade.OrderUpgrade;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.LifecycleObserverKt;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK class to start events list
 **/
@SuppressWarnings({"WeakerAccess", "unused"})
public class PresenceSDK {

    private static final String TAG = PresenceSDK.class.getSimpleName();
    private static final String MAIN_VIEW_FRAGMENT_TAG = "MainViewId";

    @SuppressWarnings("StaticFieldLeak") // We take care of not leaking Context
    private static PresenceSDK mPresenceSDK = null;

    private Context mContext;
    private MainView mMainView;

    // FORGOT_PASSWORD is used until setLoginAccountOptionButton is called.
    private LoginAccountOption mLoginAccountOption = LoginAccountOption.FORGOT_PASSWORD;

    private int mMainViewLayoutId;

    /**
     *  weak reference to the activity passed to start(), used when the activity argument is missing
     */
    private WeakReference<AppCompatActivity> mAppCompatActivityWeakReference;

    // Set by displayOrder and the jump methods, cleared only by needInvalidateCache().
    private AtomicBoolean mDoInvalidateServerCache = new AtomicBoolean(false);

    public enum LoginAccountOption {
        FORGOT_PASSWORD,
        CREATE_ACCOUNT
    }

    /**
     * SDK environment options.
     */
    public enum SDKEnvironment {
        Production,
        Staging,
        Preprod,
        QA,
        TEST
    }

    /**
     * Host environment options US and UK.
     */
    public enum HostEnvironment {
        US,
        UK
    }

    // Boxed, so setCanShowHelp(null) stores null and getCanShowHelp() then returns null.
    private Boolean mCanShowHelp = false;

    private WeakReference<ContextMenuListener> contextMenuListener;

    // Held weakly, so the listener can be collected unless the caller keeps its own reference.
    public void registerContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener = new WeakReference<>(contextMenuListener);
    }

    public void unregisterContextMenuListener(){
        contextMenuListener = null;
    }

    // Returns null before registration or after unregistering. The reference's get() may also
    // return null once the listener has been collected.
    public WeakReference<ContextMenuListener> getContextMenuListener() {
        return contextMenuListener;
    }

    private VenueNextDelegate mVenueNextDelegate = null;
    private PresenceModuleDelegate mPresenceModuleDelegate = null;

    private ExperienceConfiguration mExperienceConfiguration;
    private TmxAppObserver mTmxAppObserver;

    private NetworkMonitoringLifecycleObserver mNetworkMonitoringLifeCycleObserver;

    // Synchronized so concurrent first calls build one instance. The context is checked only on
    // the first call; later calls return the existing instance and ignore the argument.
    public static synchronized PresenceSDK getPresenceSDK(final Context context) {
        if (mPresenceSDK == null) {
            if (null == context) {
                Log.e(TAG, "Context is null.");
                throw new IllegalArgumentException("Context must not be null.");
            }

            // Only rejects an Activity whose application context is null; any other Activity is
            // accepted, since the constructor keeps only its application context.
            if (context instanceof Activity && context.getApplicationContext() == null)
            {
                Log.e(TAG, "Context is an activity context.");
                throw new RuntimeException("You must not pass an activity context object. Please pass an application context.");
            }

            mPresenceSDK = new PresenceSDK(context);
        }

        return mPresenceSDK;
    }

    private PresenceSDK(final Context context) {
        // Holds only the application context, so the static singleton never keeps an Activity
        // alive.
        mContext = context.getApplicationContext();

        // The per-process WebView data directory is set only on API 28 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CommonUtils.setUniqueWebViewDataDirectory(mContext); // Support multiple processes to that we can start presence SDK from multiple processes.
        }

        if (mNetworkMonitoringLifeCycleObserver == null) {
            mNetworkMonitoringLifeCycleObserver = PresenceSdkNetworkConnectivity.INSTANCE
                .getNetworkMonitoringLifeCycleObserver(mContext.getApplicationContext());
        }

        LifecycleObserverKt.addObserverOnMainThread(mNetworkMonitoringLifeCycleObserver);
    }

    @Deprecated
    public void setConfig(@NonNull String consumerKey, @NonNull String displayName, boolean useNewAccountManager) {
        // Defaults quick login and auto quick login to true and the host to US.
        setConfig(consumerKey, displayName, useNewAccountManager, true, true, HostEnvironment.US);
    }

    public void setConfig(@NonNull String consumerKey, @NonNull String displayName, boolean useNewAccountManager, boolean quickLogin, boolean autoQuickLogin) throws RuntimeException {
        setConfig(consumerKey, displayName, useNewAccountManager, quickLogin, autoQuickLogin, HostEnvironment.US);
    }

    // Both strings are checked before any config is applied, so a bad value throws and leaves
    // earlier settings untouched. A null host environment falls back to US.
    public void setConfig(@NonNull String consumerKey, @NonNull String displayName, boolean useNewAccountManager, boolean quickLogin, boolean autoQuickLogin, HostEnvironment hostEnvironment) throws RuntimeException {
        Log.d(TAG, "setConfig() called with: displayName = [" + displayName + "], useNewAccountManager = [" + useNewAccountManager + "]");
        if (TextUtils.isEmpty(consumerKey)) {
            throw new RuntimeException("Consumer key cannot be null or empty.");
        }

        if (TextUtils.isEmpty(displayName)) {
            throw new RuntimeException("Display name cannot be null or empty.");
        }

        TmxProxyAnalyticsApi.getInstance(mContext).setApiKey(consumerKey);
        ConfigManager.getInstance(mContext).setQuickLogin(quickLogin);
        ConfigManager.getInstance(mContext).setAutoQuickLogin(autoQuickLogin);
        ConfigManager.getInstance(mContext).setHostEnvironment(hostEnvironment == null ? HostEnvironment.US : hostEnvironment);
        ConfigManager.getInstance(mContext).getApigeeKeys(consumerKey, displayName, useNewAccountManager);
        // Created once and reused by later setConfig calls. stop() removes it from the process
        // lifecycle and clears it, so the next setConfig creates a new one.
        if (mTmxAppObserver == null) {
            mTmxAppObserver = new TmxAppObserver(mContext.getApplicationContext());
        }
        LifecycleObserverKt.addObserverOnMainThread(mTmxAppObserver);

        // preload localization translation file
        if (!RemoteLocalizationRepository.isFetched()) {
            // Fetched only while no translation file has been loaded, so repeated setConfig calls
            // do not refetch.
            new RemoteLocalizationRepository(new LocalLocalizationRepository(new TmxObjectDataStorage<>(mContext)), mContext).fetch();
        }
    }

    /**
     * Sets environment for the SDK.
     *
     * @param env The SDK app environment object.
     */
    public void setEnvironment(SDKEnvironment env, HostEnvironment type) {
        TmxGlobalConstants.setEnvironment(env, type);
    }

    /**
     * Sets environment for the SDK.
     *
     * @param env
     */
    public void setEnvironment(SDKEnvironment env) {
        // Defaults the host environment to US.
        TmxGlobalConstants.setEnvironment(env, HostEnvironment.US);
    }

    @Deprecated
    public void setBrandingColor(@ColorInt int brandingColor) {
        // The single color is used for branding, header and ticket colors alike.
        setBrandingColors(brandingColor, brandingColor, brandingColor);
    }

    /**
     * Set SDK accent color.
     *
     * @param brandingColor
     */
    public void setBrandingColors(@ColorInt int brandingColor, @ColorInt int headerColor, @ColorInt int ticketColor) {
        PresenceSdkBrandingColor.setBrandingColor(mContext, brandingColor);
        PresenceSdkBrandingColor.setHeaderColor(mContext, headerColor);
        PresenceSdkBrandingColor.setTicketColor(mContext, ticketColor);
    }

    /**
     * Set theme for SDK
     *
     * @param theme enum of possible themes {@link PresenceSdkTheme}
     */
    public void setTheme(PresenceSdkTheme theme) {
        PresenceSdkThemeUtil.setTheme(mContext, theme);
    }

    public void setLogoResourceId(int resourceId) {
        BrandLogoHelper.setBrandLogoResourceId(mContext, resourceId);
    }

    public void setLoginAccountOptionButton(LoginAccountOption button) {
        mLoginAccountOption = button;
    }

    public void setCanShowHelp(Boolean canShowHelp) {
        mCanShowHelp = canShowHelp;
    }

    public Boolean getCanShowHelp() {
        return mCanShowHelp;
    }

    /**
     * Fetch a list of event detail by its corresponding event list configurations.
     *
     * @param eventsConfiguration - takes information such as events listener
     */
    public void getEvents(EventsConfiguration eventsConfiguration) {
        // Outside the TM app this only logs: the events listener is never called.
        if (CommonUtils.checkIfTmApp(mContext)) {
            EventsManager eventsManager = new EventsManager(mContext);
            eventsManager.getEvents(eventsConfiguration.getEventsListener());
        } else {
            Log.i(TAG, "getEvents not supported for this configuration " + mContext.getApplicationInfo().packageName);
        }
    }

    /**
     * Fetch a list of tickets from an specific event, order.
     *
     * @param eventTicketsConfiguration - takes information such as psdkEvent, order id
     */
    public void getOrderTickets(EventTicketsConfiguration eventTicketsConfiguration) {
        // Outside the TM app this only logs: the tickets listener is never called.
        if (CommonUtils.checkIfTmApp(mContext)) {
            EventTicketsManager eventTicketsManager = new EventTicketsManager(mContext);
            eventTicketsManager.getOrderTickets(eventTicketsConfiguration.getPsdkEvent(),
                    eventTicketsConfiguration.getOrderId(),
                    eventTicketsConfiguration.getEventTicketsListener());
        } else {
            Log.i(TAG, "getOrderTickets not supported for this configuration " + mContext.getApplicationInfo().packageName);
        }
    }

    public LoginAccountOption getLoginAccountOptionButton() {
        return mLoginAccountOption;
    }

    /**
     * Starts the login flow.
     * {@link PresenceSDK} will generate a new access token
     * after user authentication then calls the listener object passing
     * that access token.
     *
     * @param backendName Host or Archtics.
     * @param listener    Listener for sdk calls.
     */
    public void startLoginFlow(@NonNull TMLoginApi.BackendName backendName, @NonNull PresenceLoginListener listener) {
        Log.d(TAG, "startLoginFlow() called with: backendName = [" + backendName + "], listener = [" + listener + "]");
        // Uses the stored application context, not an activity.
        startLoginFlow(mContext, backendName, listener);
    }

    /**
     * Starts the login flow.
     * {@link PresenceSDK} will generate a new access token
     * after user authentication then calls the listener object passing
     * that access token.
     *
     * @param context     Activity context or application context.
     * @param backendName Host or Archtics.
     * @param listener    Listener for sdk calls.
     */
    public static void startLoginFlow(Context context, @NonNull TMLoginApi.BackendName backendName, @NonNull PresenceLoginListener listener) {
        Log.d(TAG, "startLoginFlow() called with: context = [" + context + "], backendName = [" + backendName + "], listener = [" + listener + "]");
        TMLoginApi.getInstance(context).logIn(backendName, listener);
    }

    /**
     * Starts event SDK to display list of events created by Ticketmaster.
     *
     * @param activity Activity context object.
     * @param layoutId Layout resource ID where PresenceSDK will start displaying
     */
    public void start(@NonNull AppCompatActivity activity, int layoutId, PresenceLoginListener listener) {
        Log.d(TAG, "start() called with: activity = [" + activity + "], layoutId = [" + layoutId + "], listener = [" + listener + "]");
        start(activity, layoutId, listener, true);
    }

    public void start(@NonNull AppCompatActivity activity, int layoutId, PresenceLoginListener loginListener, boolean showEvents) {
        Log.d(TAG, "start() called with: activity = [" + activity + "], layoutId = [" + layoutId + "], loginListener = [" + loginListener + "], showEvents = [" + showEvents + "]");

        //trigger the clock syncing on the start of TM SDK
        CommonUtils.getSecureEntryClock(activity.getApplicationContext()).syncTime();

        // A null listener is skipped; listeners registered earlier stay until stop().
        if (loginListener != null) {
            TmxLoginNotifier.getInstance().registerLoginListener(loginListener);
        }
        mMainViewLayoutId = layoutId;
        // Weak so the singleton does not keep the activity alive. It is set before
        // doStartMainView, which falls back to it when given no activity.
        mAppCompatActivityWeakReference = new WeakReference<>(activity);
        doStartMainView(activity, showEvents);
    }

    private void doStartMainView(AppCompatActivity activity, boolean showEvents) {

        if (activity == null) {
            // Fall back to the activity kept from start()
            activity = mAppCompatActivityWeakReference.get();
        }

        if (null == activity) {
            Log.e(TAG, "PresenceSDK is going to start the UI, but containing Activity object is destroyed!");
            return;
        }

        Log.d(TAG, "PresenceSDK.DO start");
        GameDayHelper.loadFromStorage(activity.getApplicationContext());
        if (GameDayHelper.isGameDayEnabled()) {
            GameDayHelper.launchGameDayIfEnabled(mContext);
        }

        // checkExperienceSDK always returns false, so this always leaves the flag false.
        mExperienceEnabled = checkExperienceSDK();

        // Without events, a TmxConfigMessageView placeholder takes the same container and tag. A
        // later start() with showEvents true pops it and puts the MainView in its place.
        if (!showEvents) {
            Log.d(TAG, "PresenceSDK started without UI. Issue start() once more to show UI");
            showConfigWaitFragment(activity);
            return;
        }

        // The same MainView instance is reused across start() calls; it is popped and re-added,
        // not rebuilt. It is created only when events are shown.
        if (mMainView == null) {
            mMainView = MainView.newInstance();
            //will be executed only on first start, ignores sequential start() calls
        } else {
            Log.i(TAG, "start called extra time");
        }


        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Pops the entry tagged MAIN_VIEW_FRAGMENT_TAG and everything above it, so repeated
        // start() calls, or a wait screen followed by the real view, leave a single SDK entry on
        // the back stack.
        removeMainView(fragmentManager, activity);
        fragmentManager
                .beginTransaction()
                .replace(mMainViewLayoutId, mMainView, MAIN_VIEW_FRAGMENT_TAG)
                .addToBackStack(MAIN_VIEW_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * @param activity              AppCompatActivity object.
     * @param additionalProperties  User information to be sent for analytical purpose.
     * @param multiFactorAuthListener Listener for multiFactorAuthentication callbacks.
     */
    public void startMfaValidation(AppCompatActivity activity, @Nullable Map<String, Object> additionalProperties,
                                   MultiFactorAuthListener multiFactorAuthListener) {
        // Defaults smartQueue to true.
        startMfaValidation(activity, additionalProperties, true, multiFactorAuthListener);
    }

    /**
     * @param activity              AppCompatActivity object.
     * @param additionalProperties  User information to be sent for analytical purpose.
     * @param smartQueue            Boolean True smartQueue flag should be set to true.
     * @param multiFactorAuthListener Listener for multiFactorAuthentication callbacks.
     */
    public void startMfaValidation(AppCompatActivity activity, @Nullable Map<String, Object> additionalProperties,
                                   boolean smartQueue, MultiFactorAuthListener multiFactorAuthListener) {
        MultiFactorAuthentication mfa = MultiFactorAuthentication.newInstance(additionalProperties, smartQueue);
        mfa.setMultiFactorAuthListener(multiFactorAuthListener);
        // Shown as a dialog under the tag "MfaDialog" in the given activity's fragment manager.
        mfa.show(activity.getSupportFragmentManager(), "MfaDialog");
    }

    private void removeMainView(FragmentManager fragmentManager, AppCompatActivity activity) {
        // Remove previous MainView from backstack
        if (!activity.isFinishing() && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
            try {
                fragmentManager.popBackStackImmediate(MAIN_VIEW_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Can't pop MainView back stack: " + e.getMessage());
            }
        }
    }

    // Falls back to the activity kept by start() when given none, and returns without change if
    // that one is gone too.
    private void showConfigWaitFragment(@Nullable AppCompatActivity activity) {
        if (activity == null) {
            // Fall back to the activity kept from start()
            activity = mAppCompatActivityWeakReference.get();
        }

        if (null == activity) {
            Log.e(TAG, "PresenceSDK.showConfigWaitFragment. Activity object is null.");
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        removeMainView(fragmentManager, activity);
        TmxConfigMessageView waitFragment = TmxConfigMessageView.newInstance();
        fragmentManager
                .beginTransaction()
                .replace(mMainViewLayoutId, waitFragment, MAIN_VIEW_FRAGMENT_TAG)
                .addToBackStack(MAIN_VIEW_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    // Experience SDK
    private boolean mExperienceEnabled = false;

    @Deprecated
    private synchronized boolean checkExperienceSDK() {
        return false;
    }

    @Deprecated
    public synchronized boolean isExperienceEnabled() {
        return mExperienceEnabled;
    }

    public boolean needInvalidateCache() {
        // Returns true at most once per set: the flag is read and cleared in one atomic step, so
        // when several callers poll, only the first sees true until a jump or displayOrder sets it
        // again.
        return mDoInvalidateServerCache.compareAndSet(true, false);
    }

    @Deprecated
    public void stop() {
        Log.d(TAG, "stop() called");
        if (TMLoginApi.getInstance(mContext) != null) {

            // Only the login listeners are cleared here; config listeners and the network observer
            // stay registered.
            TmxLoginNotifier.getInstance().unregisterAllLoginListeners();
        }

        // unregister app lifecycle events
        if (mTmxAppObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(mTmxAppObserver);
            mTmxAppObserver = null;
        }

        // Queued analytics are sent last, once the observers are gone.
        TmxProxyAnalyticsApi.getInstance(mContext).forceSend();
    }

    /**
     * Logs in with the given tokens.
     *
     * @param accessToken  access token
     * @param refreshToken refresh token
     * @param expiresIn    token lifetime
     * @param completion   callback listener where you will get notified after its been done processed
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn, CompletionCallback completion) {
        // Checked before login starts, so a null callback throws and no login request is made.
        if (null == completion) {
            Log.e(TAG, "Completion callback interface is null.");
            throw new IllegalArgumentException("Completion callback interface object must not be null.");
        }

        TMLoginApi.getInstance(mContext).logIn(accessToken, refreshToken, expiresIn, completion);
    }

    public void loginToHost() {
        TMLoginApi.getInstance(mContext).logIn(TMLoginApi.BackendName.HOST, null);
    }

    /**
     * @deprecated use PresenceSDK.getAccessToken(Context context, TMLoginApi.BackendName backendName, PresenceLoginListener loginListener)
     */
    @Deprecated
    public void getAccessToken(@NonNull TMLoginApi.BackendName backendName, @NonNull PresenceLoginListener loginListener) {
        Log.d(TAG, "getAccessToken() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");
        getAccessToken(mContext, backendName, loginListener);
    }

    // Defaults presentLoginUI to true, so a user with no stored tokens sees the login screen.
    public static void getAccessToken(Context context, @NonNull TMLoginApi.BackendName backendName, @NonNull PresenceLoginListener loginListener) {
        getAccessToken(context, backendName, loginListener, true);
    }

    public static void getAccessToken(Context context, @NonNull TMLoginApi.BackendName backendName, @NonNull PresenceLoginListener loginListener, boolean presentLoginUI) {
        Log.d(TAG, "getAccessToken() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");

        // Decision order: if logged in and no usable token comes back, refresh; if logged in with
        // a token, run the normal login call; if not logged in but an access token is stored,
        // refresh it; with nothing stored, show the login UI, or report onRefreshTokenFailed at
        // once when presentLoginUI is false.
        if (TMLoginApi.getInstance(context).isLoggedIn(backendName)) {
            String token = TokenManager.getInstance(context).getGuaranteeAccessToken(backendName);
            if (TextUtils.isEmpty(token)) {
                // Refresh the expired access token
                Log.d(TAG, "Access token is empty, refreshing...");
                TokenManager.getInstance(context).refreshAccessToken(backendName, loginListener);
            } else {
                Log.d(TAG, "Logging in with refresh token");
                // Do normal login flow
                TMLoginApi.getInstance(context).logIn(backendName, loginListener);
            }
        } else if (!TextUtils.isEmpty(TokenManager.getInstance(context).getAccessToken(backendName))) {
            Log.d(TAG, "Access token is not empty, refreshing...");
            TokenManager.getInstance(context).refreshAccessToken(backendName, loginListener);
        } else {
            Log.d(TAG, "Logging in for the first time");
            if (presentLoginUI) {
                TMLoginApi.getInstance(context).logIn(backendName, loginListener);
            } else {
                // No network call or UI is made on this path; the listener is told right away.
                loginListener.onRefreshTokenFailed(backendName);
            }
        }
    }

    /**
     * Logout both host and team workspace sessions.
     */
    public void logOut() {
        TMLoginApi.getInstance(mContext).logOutAll();
    }

    /**
     * Logout host workspace session.
     */
    public void logOutHost() {
        TMLoginApi.getInstance(mContext).logOut(TMLoginApi.BackendName.HOST);
    }

    /**
     * Logout team workspace session.
     */
    public void logOutTeam() {
        TMLoginApi.getInstance(mContext).logOut(TMLoginApi.BackendName.ARCHTICS);
    }

    public void clearCache() {

        TMLoginApi.getInstance(mContext).clearCache();

    }

    /**
     * Checks if the user is logged in on host or team workspace.
     *
     * @return true if you are already logged in
     */
    public boolean isLoggedIn() {
        // Short-circuits: the team login is not checked when the host login is active.
        return isLoggedIntoHost() || isLoggedIntoTeam();
    }

    /**
     * Checks if the user is logged in on host workspace.
     *
     * @return true if you are already logged in
     */
    public boolean isLoggedIntoHost() {
        return TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST);
    }

    /**
     * Checks if the user is logged in on Team workspace.
     *
     * @return true if you are already logged in
     */
    public boolean isLoggedIntoTeam() {
        return TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
    }


    /**
     * Checks if user has signed in on host or team side
     *
     * @return true if user has signed in
     */
    public boolean hasUserSignedIn() {
        // Short-circuits: the team side is not checked when the host side has signed in.
        return hasUserSignedIntoHost() || hasUserSignedIntoTeam();
    }


    /**
     * Checks if user has signed in on host side
     *
     * @return true if user has signed in
     */
    public boolean hasUserSignedIntoHost() {
        return TMLoginApi.getInstance(mContext).hasUserSignedIn(TMLoginApi.BackendName.HOST);
    }

    /**
     * Checks if user has signed in on team side
     *
     * @return true if user has signed in
     */
    public boolean hasUserSignedIntoTeam() {
        return TMLoginApi.getInstance(mContext).hasUserSignedIn(TMLoginApi.BackendName.ARCHTICS);
    }


    /**
     * Displays tickets view UI for a specified order ID.
     *
     * @param context - the activity context.
     * @param orderId - the order ID we want to open.
     * @deprecated use {@link #jumpToOrderOrEvent(Context, String)}.
     */
    @Deprecated
    public void displayOrder(Context context, String orderId) {
        // Set before the activity starts, so the next needInvalidateCache() call returns true.
        mDoInvalidateServerCache.set(true); // mark to invalidate on next return to app
        // Any '#' anywhere counts. "12345" becomes "#12345", while "AB#12" is left as is.
        if (!orderId.contains("#")) {
            orderId = "#" + orderId;
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction(Intent.ACTION_VIEW);
        Uri.Builder uriBuilder = new Uri.Builder().scheme("https");
        uriBuilder.authority("www.events-host.example");
        uriBuilder.appendEncodedPath("member/order/" + orderId);
        jtoIntent.setData(uriBuilder.build());
        jtoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (!(context instanceof Activity)) {
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from a non-activity context
        }

        Bundle bundle = new Bundle();
        jtoIntent.putExtras(bundle);
        context.startActivity(jtoIntent);
    }

    /**
     * Switch based on the Archtics or Host Login and jump to order
     *
     * @param context - the activity context.
     * @param orderId - the order ID we want to open.
     */
    public void jumpToOrderOrEvent(Context context, String orderId) {
        // Passing EventIdType.any selects the id-type overload, not the ActionType one, so no
        // action type is sent.
        jumpToOrderOrEvent(context, orderId, EventIdType.any);
    }

    /**
     * Switch based on the Archtics or Host Login and jump to order or authorized event screen on TM side with default action to event tickets screen
     *
     * @param context    - the activity context.
     * @param searchId   - identifier on which to search and filter
     * @param actionType - actionType parameter can be View, Sell, Transfer
     */
    public void jumpToOrderOrEvent(Context context, String searchId, ActionType actionType) {
        if (getMainView() == null) {
            Log.i(TAG, "jumpToOrder but SDK is not started! It could be that JTO from Experience flow.");
        }

        Log.d(TAG, "jumpToOrder launched");

        mDoInvalidateServerCache.set(true); //to fetch both JTO location and fresh authorized items data

        // With a MainView but no event list in it, the list is loaded behind the tickets screen so
        // back navigation has somewhere to return to. With no MainView, the jump still goes ahead
        // without it.
        if (getMainView() != null && getMainView().getFragmentByClass(TmxEventListView.class.getName()) == null) {
            Log.d(TAG, "EventListView is not found, launching in background to have the way to return");
            getMainView().loadEventList(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST),
                    TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction("android.intent.action.VIEW_EVENT")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("JUMPTOEVENT_search_string", searchId)
                .putExtra("JUMPTOEVENT_id_type", EventIdType.any.name())
                .putExtra("JUMPTOEVENT_action_type", actionType.name());
        if (!(context instanceof Activity)) {
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from a non-activity context
        }

        context.startActivity(jtoIntent);
    }

    /**
     * Switch based on the Archtics or Host Login and jump to Order or Event on TM side with default action to event tickets screen
     *
     * @param context - the activity context.
     * @param id      - For {@link EventIdType} as order it has to be valid OrderId, For {@link EventIdType} as event it has to be valid EventId
     * @param idType  - For {@link EventIdType} as order it has to be valid OrderId, For {@link EventIdType} as event it has to be valid EventId
     */
    public void jumpToOrderOrEvent(Context context, String id, EventIdType idType) {
        if (getMainView() == null) {
            Log.i(TAG, "jumpToOrder but SDK is not started! It could be that JTO from Experience flow.");
        }

        Log.d(TAG, "jumpToOrder launched");

        mDoInvalidateServerCache.set(true); //to fetch both JTO location and fresh authorized items data

        if (getMainView() != null && getMainView().getFragmentByClass(TmxEventListView.class.getName()) == null) {
            Log.d(TAG, "EventListView is not found, launching in background to have the way to return");
            getMainView().loadEventList(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST),
                    TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction("android.intent.action.VIEW_EVENT")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("JUMPTOEVENT_search_string", id)
                .putExtra("JUMPTOEVENT_id_type", idType.name());
        if (!(context instanceof Activity)) {
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from a non-activity context
        }
        context.startActivity(jtoIntent);
    }

    /**
     * Sets the experience configuration object.
     *
     * @param experienceConfiguration
     * @deprecated
     */
    @Deprecated
    public synchronized void setExperienceConfiguration(ExperienceConfiguration experienceConfiguration) {
        mExperienceConfiguration = experienceConfiguration;
        // Recomputed on every call, and always false since checkExperienceSDK returns false.
        mExperienceEnabled = checkExperienceSDK();
    }

    @Deprecated
    public synchronized ExperienceConfiguration getExperienceConfiguration() {
        return mExperienceConfiguration;
    }

    // With a null callback nothing is requested at all.
    public void getMemberInfo(TMLoginApi.BackendName backendName, @Nullable MemberInfoCompletionCallback callback) {
        if (callback != null) {
            UserInfoManager.getInstance(mContext).getMemberInfo(backendName, callback);
        }
    }

    public interface MemberInfoCompletionCallback {
        void onMemberInfoLoaded(@Nullable UserInfoManager.MemberInfo memberInfo, @Nullable String apigeeToken);
    }

    public String getVersionNumber() {
        return CommonUtils.getPsdkVersionString();
    }

    /**
     * Retrieve the current SDK state
     *
     * @return SDKState
     */
    public SDKState getSdkState() {
        // Unknown until start() has been called with showEvents true, since only that creates the
        // MainView.
        if (getMainView() == null) {
            return SDKState.Unknown;
        }
        return getMainView().getSdkState();
    }

    /**
     * Registers configuration listener.
     *
     * @param listener
     */
    public void registerConfigListener(PresenceSdkConfigListener listener) {
        ConfigManager.getInstance(mContext).registerConfigListener(listener);
    }

    /**
     * Removes configuration listener
     *
     * @param listener
     */
    public void unregisterConfigListener(PresenceSdkConfigListener listener) {
        ConfigManager.getInstance(mContext).unregisterConfigListener(listener);
    }

    public MainView getMainView() {
        return mMainView;
    }

    //returns false if SDK currently on the first screen
    public boolean canGoBack(AppCompatActivity activity) {
        FragmentManager frManager = activity.getSupportFragmentManager();
        // More than one because the SDK's own first screen is itself a back stack entry added by
        // start(). The count covers every entry in the activity's manager, not only SDK ones.
        return frManager.getBackStackEntryCount() > 1;
    }

    /**
     * Opens the forgot password flow for host.
     *
     * @deprecated New Api is resetPasswordForHost(Context context, String token)
     */
    @Deprecated
    public void resetPasswordForHost(final String token) {
        resetPasswordForHost(mContext, token);
    }
    public void resetPasswordForHost(Context context, final String token) {
        Intent forgotPwsIntent;
        String title = context.getString(R.string.presence_sdk_login_opening_forgot_password);

        // The identity flag picks the screen: DualLoginView in host login mode, or else
        // IdentityLoginView for the HOST backend.
        if (ConfigManager.getInstance(context).mHostLoginIdentityEnabled) {
            forgotPwsIntent = new Intent(context, DualLoginView.class);
            forgotPwsIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.hostLogin.name());
        } else
            {
            forgotPwsIntent = new Intent(context, IdentityLoginView.class);
            forgotPwsIntent.putExtra("Backend_Name_Key", TMLoginApi.BackendName.HOST);
        }

        forgotPwsIntent
                .putExtra("goto_flow_param", TMLoginApi.FLOW_FORGOT_PASSWORD) // forgot password flow
                .putExtra("simple_webView_TITLE", title)
                .putExtra("simple_webView_TOKEN", token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(forgotPwsIntent);
    }

    public void validateAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener loginListener) {
        // Always refreshes, whatever the current login state.
        TokenManager.getInstance(mContext).refreshAccessToken(backendName, loginListener);
    }

    /**
     * Pass host env params
     *
     * @param queryParams
     */
    public void setHostLoginQueryParams(Map<String, String> queryParams) {
        ConfigManager.getInstance(mContext).setHostLoginQueryParams(queryParams);
    }

    /**
     * Pass archtics env params
     *
     * @param archticsLoginQueryParams
     */
    public void setArchticsLoginQueryParams(Map<String, String> archticsLoginQueryParams) {
        ConfigManager.getInstance(mContext).setArchticsLoginQueryParams(archticsLoginQueryParams);
    }


    public void presentOrderUpgrade(@NonNull Context context, @Nullable String clientId) {
        // A new OrderUpgrade is built on each call.
        new OrderUpgrade().openOrderUpgradeWebView(context, clientId);
    }

    /**
     * Force modern accounts on/off
     *
     * @param value modern accounts on/off
     */
    public void setModernAccounts(boolean value) {
        // Outside the TM app the value is ignored without notice.
        if (CommonUtils.checkIfTmApp(mContext)) {
            ConfigManager.getInstance(mContext).forceHostModernAccounts = value;
        }
    }

    /**
     * Sets the venue next delegate.
     *
     * @param venueNextDelegate
     */
    public void setVenueNext(VenueNextDelegate venueNextDelegate) {
        mVenueNextDelegate = venueNextDelegate;
    }

    public VenueNextDelegate getVenueNextDelegate() {
        return mVenueNextDelegate;
    }

    public void setPresenceModuleDelegate(PresenceModuleDelegate presenceModuleDelegate) {
        this.mPresenceModuleDelegate = presenceModuleDelegate;
    }

    public PresenceModuleDelegate getPresenceModuleDelegate() {
        return mPresenceModuleDelegate;
    }

    public enum ActionType {
        view,
        sell,
        transfer
    }

    public enum EventIdType {
        event,
        order,
        any
    }
}
