/*
 * Exposes a process-wide singleton that host apps use to configure the SDK, drive login and token
 * access, and place the SDK's main fragment into their own activity. Configuration calls store
 * keys, colors, theme and logo in other managers through the application context, and setConfig
 * also attaches a process lifecycle observer and starts a localization fetch. start() records the
 * activity and container layout, then either swaps in the shared MainView or a wait screen under
 * one fragment tag. The jump methods set a one-shot cache flag that needInvalidateCache consumes,
 * then launch the tickets activity by intent.
 */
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
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PresenceSDK {
    private static final String TAG = PresenceSDK.class.getSimpleName();
    /**
     * Always the application context taken in the constructor, so the singleton does not hold on
     * to the caller's activity.
     */
    private Context mContext;
    /**
     * One-shot flag. displayOrder and both jumpToOrderOrEvent variants set it, and
     * needInvalidateCache clears it while reading it, so only the first check after a jump sees
     * true.
     */
    private AtomicBoolean mDoInvalidateServerCache = new AtomicBoolean(false);


    /**
     * The context is only checked on the first call, which builds the instance. Later calls return
     * the stored singleton and ignore the argument, even null. The method is synchronized so two
     * threads racing on the first call cannot build two instances.
     */
    public static synchronized PresenceSDK getPresenceSDK(Context context) {
        if (mPresenceSDK == null) {
            if (null == context) {
                Log.e(TAG, "Context is null.");
                throw new IllegalArgumentException("Context must not be null.");
            }

            // Rejects an Activity only when it reports no application context. Any other Activity
            // passes, and the constructor keeps its application context rather than the Activity.
            if (context instanceof Activity && context.getApplicationContext() == null) {
                Log.e(TAG, "Context is an activity context.");
                throw new RuntimeException("You must not pass an activity context object. "
                        + "Please pass an application context.");
            }

            mPresenceSDK = new PresenceSDK(context);
        }

        return mPresenceSDK;
    }

    private PresenceSDK(Context context) {
        this.mContext = context.getApplicationContext();

        // This call runs only on API 28 (P) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CommonUtils.setUniqueWebViewDataDirectory(this.mContext);
        }

        //Forcing the analytics track to be initialized when the user first creates the PresenceSDK.
        TmxProxyAnalyticsApi.getInstance(this.mContext).trackDevice();
    }

    /**
     * Convenience form that turns on both quickLogin and autoQuickLogin.
     */
    public void setConfig(@NonNull String consumerKey, @NonNull String displayName, boolean useNewAccountManager) {
        setConfig(consumerKey, displayName, useNewAccountManager, true, true);
    }

    public void setConfig(@NonNull String consumerKey, @NonNull String displayName, boolean useNewAccountManager,
                          boolean quickLogin, boolean autoQuickLogin) throws RuntimeException {
        // Only the display name and flag are logged here, not the consumer key.
        Log.d(TAG, "setConfig() called with: displayName = [" + displayName + "], useNewAccountManager = [" + useNewAccountManager + "]");

        // TextUtils.isEmpty treats null and "" alike, so either input throws before any manager is
        // touched.
        if (TextUtils.isEmpty(consumerKey)) {
            throw new RuntimeException("Consumer key cannot be null or empty.");
        }

        if (TextUtils.isEmpty(displayName)) {
            throw new RuntimeException("Display name cannot be null or empty.");
        }

        // The analytics API key is set before ConfigManager receives the same consumer key and
        // display name.
        TmxProxyAnalyticsApi.getInstance(mContext).setApiKey(consumerKey);

        ConfigManager.getInstance(mContext).getApigeeKeys(consumerKey, displayName, useNewAccountManager);
        ConfigManager.getInstance(mContext).setQuickLogin(quickLogin);
        ConfigManager.getInstance(mContext).setAutoQuickLogin(autoQuickLogin);

        // The observer is created once and kept in a field. stop() removes it and sets the field
        // to null, so the next setConfig builds a fresh one.
        if (mTmxAppObserver == null) {
            mTmxAppObserver = new TmxAppObserver(mContext.getApplicationContext());
        }

        // Re-running setConfig passes the same observer object again. LifecycleRegistry ignores an
        // observer it already holds, so this does not register a duplicate.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(mTmxAppObserver);

        // The localization fetch is skipped once the repository reports it has fetched. Its local
        // cache is backed by an object data store on the application context.
        if(!RemoteLocalizationRepository.isFetched()) {
            new RemoteLocalizationRepository(new LocalLocalizationRepository(
                    new TmxObjectDataStorage<>(this.mContext)),
                    this.mContext).fetch();
        }
    }

    /**
     * Unlike setConfig, this always starts a fresh localization fetch, then stores the chosen
     * environment globally through TmxGlobalConstants.
     */
    public void setEnvironment(SDKEnvironment env) {
        new RemoteLocalizationRepository(new LocalLocalizationRepository(
                new TmxObjectDataStorage<>(this.mContext)),
                this.mContext).fetch();
        TmxGlobalConstants.setEnvironment(env);
    }

    /**
     * @param brandingColor Color to be used for highlighting different
     *                      UI elements of PresenceSDK
     * @deprecated
     */
    @Deprecated
    public void setBrandingColor(@ColorInt int brandingColor) {
        // One color is applied to all three slots, so setBrandingColor(c) equals
        // setBrandingColors(c, c, c).
        setBrandingColors(brandingColor, brandingColor, brandingColor);
    }

    /**
     * Each color is stored separately against the application context: branding highlights, header
     * and ticket.
     */
    public void setBrandingColors(@ColorInt int brandingColor, @ColorInt int headerColor,
                                  @ColorInt int ticketColor) {
        PresenceSdkBrandingColor.setBrandingColor(mContext, brandingColor);
        PresenceSdkBrandingColor.setHeaderColor(mContext, headerColor);
        PresenceSdkBrandingColor.setTicketColor(mContext, ticketColor);
    }

    public void setTheme(PresenceSdkTheme theme) {
        PresenceSdkThemeUtil.setTheme(this.mContext, theme);
    }

    public void setLogoResourceId(int resourceId) {
        BrandLogoHelper.setBrandLogoResourceId(this.mContext, resourceId);
    }

    /**
     * Only kept in a field here. The default is FORGOT_PASSWORD, set where the field is declared.
     */
    public void setLoginAccountOptionButton(LoginAccountOption button) {
        mLoginAccountOption = button;
    }

    public LoginAccountOption getLoginAccountOptionButton() {
        return mLoginAccountOption;
    }


    /**
     * Delegates to the static overload with the stored application context.
     */
    public void startLoginFlow(@NonNull final TMLoginApi.BackendName backendName,
                               @NonNull PresenceLoginListener listener) {
        Log.d(TAG, "startLoginFlow() called with: backendName = [" + backendName + "], listener = [" + listener + "]");

        startLoginFlow(mContext, backendName, listener);
    }

    /**
     * Static, so a login can start without calling getPresenceSDK first. The listener goes
     * straight to TMLoginApi.logIn for the given backend.
     */
    public static void startLoginFlow(Context context, @NonNull final TMLoginApi.BackendName backendName,
                                      @NonNull PresenceLoginListener listener) {
        Log.d(TAG, "startLoginFlow() called with: context = [" + context + "], backendName = [" + backendName + "], listener = [" + listener + "]");

        TMLoginApi.getInstance(context).logIn(backendName, listener);
    }

    /**
     * Shorthand for showEvents = true, which places MainView rather than the wait screen.
     */
    public void start(@NonNull AppCompatActivity activity, int layoutId,
                      final PresenceLoginListener listener) {
        Log.d(TAG, "start() called with: activity = [" + activity + "], layoutId = [" + layoutId + "], listener = [" + listener + "]");
        start(activity, layoutId, listener, true);
    }

    /**
     * @param showEvents    - if value is true then Event View will be opened otherwise a config wait view
     *                      will be opened
     */
    public void start(@NonNull AppCompatActivity activity, int layoutId,
                      final PresenceLoginListener loginListener, boolean showEvents) {
        Log.d(TAG, "start() called with: activity = [" + activity + "], layoutId = [" + layoutId + "], loginListener = [" + loginListener + "], showEvents = [" + showEvents + "]");

        // The secure-entry clock is synced on every start, before any UI is placed.
        CommonUtils.getSecureEntryClock(activity.getApplicationContext()).syncTime();
        // A null listener is allowed and simply not registered. Registered listeners stay with
        // TmxLoginNotifier until stop() unregisters all of them.
        if (loginListener != null) {
            TmxLoginNotifier.getInstance().registerLoginListener(loginListener);
        }
        // Layout id and activity are kept so showConfigWaitFragment and doStartMainView can place
        // fragments later. The activity is held weakly so the singleton does not keep a finished
        // activity alive.
        mMainViewLayoutId = layoutId;
        mAppCompatActivityWeakReference = new WeakReference<>(activity);
        doStartMainView(activity, showEvents);
    }



    /**
     * A null activity falls back to the weak reference saved by start(). If that has also been
     * cleared, the method logs and returns without touching any fragments.
     */
    private void doStartMainView(AppCompatActivity activity, boolean showEvents) {
        if (activity == null) {
            activity = mAppCompatActivityWeakReference.get();
        }
        if (null == activity) {
            Log.e(TAG, "PresenceSDK is going to start the UI, but containing Activity object is destroyed!");
            return;
        }

        Log.d(TAG, "PresenceSDK.DO start");
        // Game-day state is reloaded from storage before it is checked, so the check reflects
        // stored settings rather than a stale in-memory value.
        GameDayHelper.loadFromStorage(activity.getApplicationContext());
        if (GameDayHelper.isGameDayEnabled()) {
            GameDayHelper.launchGameDayIfEnabled(mContext);
        }

        // The result is cached in the field that isExperienceEnabled returns.
        mExperienceEnabled = checkExperienceSDK();
        // With showEvents false, only the wait fragment is shown and mMainView is neither created
        // nor replaced. A later start(..., true) is needed to reach the event UI.
        if (!showEvents) {
            Log.d(TAG, "PresenceSDK started without UI. Issue start() once more to show UI");
            showConfigWaitFragment(activity);
            return;
        }

        // The MainView instance is created once and reused on every later start, so getMainView
        // and getSdkState keep referring to the same fragment object.
        if (mMainView == null) {
            mMainView = MainView.newInstance();
        } else {
            Log.i(TAG, "start called extra time");
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Existing SDK entries are popped first so a repeated start replaces them instead of
        // piling another MainView entry onto the back stack.
        removeMainView(fragmentManager, activity);
        // Uses the same tag for the replace and the back-stack name that removeMainView later pops
        // by. commitAllowingStateLoss avoids the exception a plain commit throws after the
        // activity has saved state, at the cost of the transaction possibly being lost on restore.
        fragmentManager.beginTransaction()
                .replace(mMainViewLayoutId, mMainView, MAIN_VIEW_FRAGMENT_TAG)
                .addToBackStack(MAIN_VIEW_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Defaults smartQueue to true.
     */
    public void startMfaValidation(AppCompatActivity activity,
                                   @Nullable Map<String, Object> additionalProperties,
                                   MultiFactorAuthListener multiFactorAuthListener) {
        startMfaValidation(activity, additionalProperties, true, multiFactorAuthListener);
    }

    public void startMfaValidation(AppCompatActivity activity,
                                   @Nullable Map<String, Object> additionalProperties,
                                   boolean smartQueue,
                                   MultiFactorAuthListener multiFactorAuthListener) {
        // A new dialog is built on each call and shown under the "MfaDialog" tag. The listener is
        // attached before show so no callback is missed.
        MultiFactorAuthentication mfa = MultiFactorAuthentication.newInstance(additionalProperties, smartQueue);
        mfa.setMultiFactorAuthListener(multiFactorAuthListener);
        mfa.show(activity.getSupportFragmentManager(), "MfaDialog");
    }

    /*
         When MainView is started again we have to rollback
         all FragmentManager to initial state where 'MAIN_VIEW_FRAGMENT_TAG'
         tab is added.
        */
    private void removeMainView(final FragmentManager fragmentManager, final AppCompatActivity activity) {
        // popBackStackImmediate throws when state is already saved or the manager is destroyed.
        // These checks skip the pop in those cases, and the catch covers any remaining
        // IllegalStateException.
        if (!activity.isFinishing() &&
                !fragmentManager.isDestroyed() &&
                !fragmentManager.isStateSaved()) {
            try {
                // Pops every entry above the most recent "MainViewId" entry and that entry itself.
                // If no entry has that name, nothing is popped.
                fragmentManager.popBackStackImmediate(MAIN_VIEW_FRAGMENT_TAG,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Can't pop MainView back stack: " + e.getMessage());
            }
        }
    }

    /**
     * Follows the same activity fallback as doStartMainView. It then puts the wait fragment in the
     * saved container under the main-view tag, so a later start() pops it like a MainView.
     */
    private void showConfigWaitFragment(@Nullable AppCompatActivity activity) {
        if (activity == null) {
            activity = mAppCompatActivityWeakReference.get();
        }

        if (null == activity) {
            Log.e(TAG, "PresenceSDK.showConfigWaitFragment. Activity object is null.");
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        removeMainView(fragmentManager, activity);

        TmxConfigMessageView waitFragment = TmxConfigMessageView.newInstance();
        fragmentManager.beginTransaction()
                .replace(mMainViewLayoutId, waitFragment, MAIN_VIEW_FRAGMENT_TAG)
                .addToBackStack(MAIN_VIEW_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Checks if the current Experience mode allows the app to display events
     *
     * @return true if the app should display the events
     */
    @Deprecated
    private synchronized boolean checkExperienceSDK() {
        boolean returnValue = false;
        return returnValue;
    }

    /**
     * Checks if Experience Mode is on
     *
     * @return True if Experience Mode is on
     */
    @Deprecated
    public synchronized boolean isExperienceEnabled() {
        // Returns the value last cached by doStartMainView or setExperienceConfiguration.
        return mExperienceEnabled;
    }

    /**
     * Checking if we have to clean cache to fetch a fresh data
     *
     * @return true if need invalidate cache at start of the activity (cache is not valid)
     */
    public boolean needInvalidateCache() {
        // Atomically reads and clears the flag. For example, after two jumps and then two checks,
        // the first check returns true and the second returns false.
        return mDoInvalidateServerCache.compareAndSet(true, false);
    }


    @Deprecated
    public void stop() {
        Log.d(TAG, "stop() called");
        if (TMLoginApi.getInstance(this.mContext) != null) {
            TmxLoginNotifier.getInstance().unregisterAllLoginListeners();
        }

        if (mTmxAppObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(mTmxAppObserver);
            mTmxAppObserver = null;
        }

        TmxProxyAnalyticsApi.getInstance(this.mContext).forceSend();
    }

    /**
     * Passes externally obtained tokens to TMLoginApi. A null completion throws before any login
     * work starts, so failure is reported synchronously.
     */
    public void logIn(String accessToken, String refreshToken, long expiresIn, CompletionCallback completion) {
        if (null == completion) {
            Log.e(TAG, "Completion callback interface is null.");
            throw new IllegalArgumentException("Completion callback interface object must not be null.");
        }

        TMLoginApi.getInstance(this.mContext).logIn(accessToken, refreshToken,
                expiresIn, completion);
    }

    /**
     * Starts a host login with no listener, so the caller gets no callback from this path.
     */
    public void loginToHost() {
        TMLoginApi.getInstance(this.mContext).logIn(TMLoginApi.BackendName.HOST, null);
    }

    @Deprecated
    public void getAccessToken(@NonNull final TMLoginApi.BackendName backendName,
                               @NonNull final PresenceLoginListener loginListener) {
        Log.d(TAG, "getAccessToken() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");
        getAccessToken(this.mContext, backendName, loginListener);
    }

    /**
     * Picks one of three paths. If logged in with a non-empty guaranteed token, the listener is
     * called synchronously with it. If logged in but that token is empty, or not logged in but a
     * stored token exists, the token is refreshed. Otherwise the interactive login starts. For
     * example, a stored but expired HOST token takes the refresh path rather than showing the
     * login screen.
     */
    public static void getAccessToken(Context context, @NonNull final TMLoginApi.BackendName backendName,
                                      @NonNull final PresenceLoginListener loginListener) {
        Log.d(TAG, "getAccessToken() called with: backendName = [" + backendName + "], loginListener = [" + loginListener + "]");
        if (TMLoginApi.getInstance(context).isLoggedIn(backendName)) {
            String token = TokenManager.getInstance(context).getGuaranteeAccessToken(backendName);
            if (TextUtils.isEmpty(token)) {
                Log.d(TAG, "Access token is empty, refreshing...");
                TokenManager.getInstance(context).refreshAccessToken(backendName, loginListener);
            } else {
                Log.d(TAG, "Login successful!");
                loginListener.onLoginSuccessful(backendName, token);
            }
        } else if (!TextUtils.isEmpty(TokenManager.getInstance(context).getAccessToken(backendName))) {
            Log.d(TAG, "Access token is not empty, refreshing...");
            TokenManager.getInstance(context).refreshAccessToken(backendName, loginListener);
        } else {
            Log.d(TAG, "Logging in for the first time");
            //No token stored for this backend, so show the login screen
            TMLoginApi.getInstance(context).logIn(backendName, loginListener);
        }
    }

    /**
     * Logs out of every backend. logOutHost and logOutTeam below each log out of one.
     */
    public void logOut() {
        TMLoginApi.getInstance(this.mContext).logOutAll();
    }

    public void logOutHost() {
        TMLoginApi.getInstance(this.mContext).logOut(TMLoginApi.BackendName.HOST);
    }

    public void logOutTeam() {
        TMLoginApi.getInstance(this.mContext).logOut(TMLoginApi.BackendName.ARCHTICS);
    }

    public void clearCache() {
        TMLoginApi.getInstance(this.mContext).clearCache();
    }

    /**
     * True when either HOST or ARCHTICS reports logged in. hasUserSignedIn below combines the two
     * backends the same way.
     */
    public boolean isLoggedIn() {
        return isLoggedIntoHost() || isLoggedIntoTeam();
    }

    public boolean isLoggedIntoHost() {
        return TMLoginApi.getInstance(this.mContext).isLoggedIn(TMLoginApi.BackendName.HOST);
    }

    public boolean isLoggedIntoTeam() {
        return TMLoginApi.getInstance(this.mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
    }

    public boolean hasUserSignedIn() {
        return hasUserSignedIntoHost() || hasUserSignedIntoTeam();
    }


    public boolean hasUserSignedIntoHost() {
        return TMLoginApi.getInstance(this.mContext).hasUserSignedIn(TMLoginApi.BackendName.HOST);
    }

    public boolean hasUserSignedIntoTeam() {
        return TMLoginApi.getInstance(this.mContext).hasUserSignedIn(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Arms the cache-invalidation flag before opening the order view.
     */
    @Deprecated
    public void displayOrder(Context context, String orderId) {
        mDoInvalidateServerCache.set(true);

        // An id without "#" gets one prefixed, so "123" becomes "#123". An id containing "#"
        // anywhere, such as "A#1", is left as is.
        if (!orderId.contains("#"))
            orderId = "#" + orderId;
        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction(Intent.ACTION_VIEW);

        Uri.Builder uriBuilder = new Uri.Builder().scheme("https");
        uriBuilder.authority("www.dranotix.com");
        // appendEncodedPath treats the text as already encoded, so the "#" is not percent-escaped
        // in the built URI.
        uriBuilder.appendEncodedPath("member/order/" + orderId);

        jtoIntent.setData(uriBuilder.build());

        // CLEAR_TOP with SINGLE_TOP reuses an existing tickets activity on top of the stack
        // instead of stacking a new one.
        jtoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context. An Activity caller keeps the launch in its own task.
        if (!(context instanceof Activity))
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        jtoIntent.putExtras(bundle);
        context.startActivity(jtoIntent);
    }


    /**
     * Launches SDK to show the given order or event
     *
     * @param context current activity context
     * @param eventId order or event identifier
     */
    public void jumpToOrderOrEvent(Context context, String eventId) {
        // Delegates with EventIdType.any, so the SDK decides whether the id names an event or an
        // order.
        jumpToOrderOrEvent(context, eventId, EventIdType.any);
    }

    /**
     * Launches SDK to show the given order or event with the requested action
     *
     * @param context    current activity context
     * @param eventId    order or event identifier
     * @param actionType flow to open (view, sell or transfer)
     */
    public void jumpToOrderOrEvent(Context context, String eventId, ActionType actionType) {
        // A missing MainView is only logged. The intent is still sent, so jumps work before
        // start().
        if (getMainView() == null) {
            Log.i(TAG, "jumpToOrder but SDK is not started! It could be that JTO from Experience flow.");
        }

        Log.d(TAG, "jumpToOrder launched");
        mDoInvalidateServerCache.set(true);

        // When MainView exists but holds no event list, the list is loaded with both stored access
        // tokens so back navigation from the tickets screen has somewhere to land.
        if (getMainView() != null && getMainView().getFragmentByClass(TmxEventListView.class.getName()) == null) {
            Log.d(TAG, "EventListView is not found, launching in background to have the way to return");
            getMainView().loadEventList(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST), TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        // This overload always sends "any" as the id type and adds the action name, for example
        // "sell". The tickets activity reads these three extra keys.
        jtoIntent.setAction("android.intent.action.VIEW_EVENT").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("JUMPTOEVENT_search_string", eventId)
                .putExtra("JUMPTOEVENT_id_type", EventIdType.any.name())
                .putExtra("JUMPTOEVENT_action_type", actionType.name());
        if (!(context instanceof Activity))
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(jtoIntent);

    }

    /**
     * Launches SDK to show the given order or event
     *
     * @param context     current activity context
     * @param eventId     order or event identifier
     * @param eventIdType Hint to SDK on how to treat this identifier
     */
    public void jumpToOrderOrEvent(Context context, String eventId, EventIdType eventIdType) {
        if (getMainView() == null) {
            Log.i(TAG, "jumpToOrder but SDK is not started! It could be that JTO from Experience flow.");
        }

        Log.d(TAG, "jumpToOrder launched");
        mDoInvalidateServerCache.set(true);

        if (getMainView() != null && getMainView().getFragmentByClass(TmxEventListView.class.getName()) == null) {
            Log.d(TAG, "EventListView is not found, launching in background to have the way to return");
            getMainView().loadEventList(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST), TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        }

        Intent jtoIntent = new Intent(context, TmxEventTicketsView.class);
        jtoIntent.setAction("android.intent.action.VIEW_EVENT").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("JUMPTOEVENT_search_string", eventId)
                .putExtra("JUMPTOEVENT_id_type", eventIdType.name());
        if (!(context instanceof Activity))
            jtoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(jtoIntent);
    }

    /**
     * Stores the configuration and recomputes the cached experience flag in one synchronized step,
     * so isExperienceEnabled cannot run between the two.
     */
    @Deprecated
    synchronized public void setExperienceConfiguration(ExperienceConfiguration experienceConfiguration) {
        mExperienceConfiguration = experienceConfiguration;
        mExperienceEnabled = checkExperienceSDK();
    }

    @Deprecated
    synchronized public ExperienceConfiguration getExperienceConfiguration() {
        return mExperienceConfiguration;
    }


    /**
     * Receives either member info or an error message from UserInfoManager. Both parameters are
     * nullable.
     */
    public interface MemberInfoCompletionCallback {
        void onMemberInfoLoaded(@Nullable UserInfoManager.MemberInfo memberInfo, @Nullable String errorMessage);
    }

    /**
     * A null callback makes this a no-op, and no request is made at all.
     */
    public void getMemberInfo(TMLoginApi.BackendName backendName, MemberInfoCompletionCallback callback) {
        if (callback != null) {
            UserInfoManager.getInstance(mContext).getMemberInfo(backendName, callback);
        }
    }

    public String getVersionNumber() {
        return CommonUtils.getPsdkVersionString();
    }

    /**
     * Returns Unknown until a start() with showEvents has created MainView. After that it returns
     * whatever MainView reports.
     */
    public SDKState getSdkState() {
        if (getMainView() == null)
            return SDKState.Unknown;

        return getMainView().getSdkState();
    }

    /**
     * Listeners are kept by ConfigManager. Unregister them with unregisterConfigListener to stop
     * callbacks.
     */
    public void registerConfigListener(PresenceSdkConfigListener listener) {
        ConfigManager.getInstance(mContext).registerConfigListener(listener);
    }

    public void unregisterConfigListener(PresenceSdkConfigListener listener) {
        ConfigManager.getInstance(mContext).unregisterConfigListener(listener);
    }

    public MainView getMainView() {
        return mMainView;
    }


    // Check to see if you can go back within your app.
    public boolean canGoBack(AppCompatActivity activity) {
        FragmentManager frManager = activity.getSupportFragmentManager();
        return frManager.getBackStackEntryCount() > 1;
    }

    /**
     * Uses the stored application context. The overload below always adds FLAG_ACTIVITY_NEW_TASK,
     * so that context is accepted.
     */
    @Deprecated
    public void resetPasswordForHost(String token) {
        resetPasswordForHost(mContext, token);
    }

    public void resetPasswordForHost(Context context, String token) {
        String title = context.getString(R.string.presence_sdk_login_opening_forgot_password);
        Intent resetPasswordIntent;
        // With the host identity flag set, the flow opens DualLoginView in hostLogin mode.
        // Otherwise it opens IdentityLoginView with the HOST backend. Both receive the same title,
        // token and flow extras.
        if (ConfigManager.getInstance(context).mHostLoginIdentityEnabled) {
            resetPasswordIntent = new Intent(context, DualLoginView.class);
            resetPasswordIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.hostLogin.name());
        } else {
            resetPasswordIntent = new Intent(context, IdentityLoginView.class);
            resetPasswordIntent.putExtra("Backend_Name_Key", TMLoginApi.BackendName.HOST);
        }

        resetPasswordIntent.putExtra("goto_flow_param", 20)
                .putExtra("simple_webView_TITLE", title)
                .putExtra("simple_webView_TOKEN", token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(resetPasswordIntent);
    }

    /**
     * Refreshes the user's access token for the given backend.
     *
     * @param backendName the backend to check the access token
     * @param loginListener a listener for update of the access token status
     */
    public void validateAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener loginListener) {
        // Always refreshes, without first checking login state as getAccessToken does. The
        // listener receives the outcome.
        TokenManager.getInstance(this.mContext).refreshAccessToken(backendName, loginListener);
    }

    /**
     * Sets key/value pairs to be used as query parameters for host login.
     *
     * @param hostLoginQueryParams List of params to be appended to identity pages
     */
    public void setHostLoginQueryParams(Map<String, String> hostLoginQueryParams) {
        // Stored by ConfigManager for use by the host login pages. setArchticsLoginQueryParams
        // below does the same for the team login.
        ConfigManager.getInstance(this.mContext).setHostLoginQueryParams(hostLoginQueryParams);
    }

    /**
     * Sets key/value pairs to be used as query parameters for team login.
     *
     * @param archticsLoginQueryParams List of params to be appended to identity pages
     */
    public void setArchticsLoginQueryParams(Map<String, String> archticsLoginQueryParams) {
        ConfigManager.getInstance(this.mContext).setArchticsLoginQueryParams(archticsLoginQueryParams);
    }

    /**
     * The chosen option is only stored and returned by this class. The default is FORGOT_PASSWORD.
     */
    public enum LoginAccountOption {
        FORGOT_PASSWORD, CREATE_ACCOUNT
    }

    public enum ActionType {
        view, sell, transfer
    }

    public enum EventIdType {
        event, order, any
    }

    /**
     * Passed to TmxGlobalConstants.setEnvironment by setEnvironment.
     */
    public enum SDKEnvironment {
        Production,
        Staging,
        Preprod,
        QA,
        TEST,
    }

    /**
     * The singleton, created lazily in the synchronized getPresenceSDK and never reset by this
     * class.
     */
    private static PresenceSDK mPresenceSDK = null;
    private ExperienceConfiguration mExperienceConfiguration;
    private boolean mExperienceEnabled = false;

    /**
     * Shared by MainView and the wait fragment, so removeMainView pops whichever of the two is on
     * the back stack.
     */
    private static final String MAIN_VIEW_FRAGMENT_TAG = "MainViewId";

    private WeakReference<AppCompatActivity> mAppCompatActivityWeakReference;
    private int mMainViewLayoutId;
    /**
     * Set once by doStartMainView and kept for the life of the singleton. It stays null until
     * start() runs with showEvents true.
     */
    private MainView mMainView;
    private TmxAppObserver mTmxAppObserver;
    private LoginAccountOption mLoginAccountOption = LoginAccountOption.FORGOT_PASSWORD;
}
