/*
 * Hosts the SDK's main screen as a fragment and switches the login, event-list and error screens
 * inside one child container. onCreate builds a presenter over a model of the token, user-info,
 * login and config singletons, and registers this fragment as a login listener (onDestroy
 * unregisters it). onViewCreated hands the fragment to the presenter and asks it to refresh, which
 * leads into the launch methods or loadEventList. Login callbacks then finish the entrance, reload
 * the list after a relogin, or show errors. It also reports the current SDK state, read from
 * static flags on other screens and then from the visible child fragment, and keeps at most one
 * error banner on screen.
 */
package com.dranotix.presencesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.dranotix.presencesdk.common.TmxErrorCallback;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.common.TmxNotificationInfoView.NotificationInfoState;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.entrance.FederatedEntranceView;
import com.dranotix.presencesdk.entrance.TermsOfUseDialogFragment;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListView;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.ModernAccountEntryPointFragment;
import com.dranotix.presencesdk.login.PresenceInternalLoginListener;
import com.dranotix.presencesdk.login.QuickModernAccountsLoginFragment;
import com.dranotix.presencesdk.login.SportsXRLoginFragment;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.login.TMLoginApi.LoginMethod;
import com.dranotix.presencesdk.login.TmxLoginNotifier;
import com.dranotix.presencesdk.login.TmxSessionExpiredAlert;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.login.UserInfoManager.MemberInfo;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

import static com.dranotix.presencesdk.login.TMLoginApi.BackendName.ARCHTICS;
import static com.dranotix.presencesdk.login.TMLoginApi.BackendName.HOST;

/**
 * This fragment is the UI view to handle the user login, refresh tokens and populate the user events.
 */
public final class MainView extends Fragment implements PresenceInternalLoginListener,
        TmxEventListView.OnListFragmentInteractionListener, TmxErrorCallback, MainContract.View {

    static final String TAG = MainView.class.getSimpleName();

    public static final String FRAG_ENTRANCE = "EntranceFragment";
    private static final String FRAG_EVENTS = "EventListFragment";
    private static final String FRAG_DIALOG_TERMS = "TermsOfUseDialogFragment";
    public static final String RELOGIN_TAG = "Relogin";
    /**
     * Action and extra keys for the local broadcast that showReloginDialog sends when the tickets
     * screen is in front; both extras carry string forms of the backend and the state.
     */
    public static final String FAILURE_DIALOG_BROADCAST = "TmxEventTicketsView.failureDialogBroadcast";
    public static final String FAILURE_DIALOG_PARAM_BACKEND = "FailureDialogParamBACKEND";
    public static final String FAILURE_DIALOG_PARAM_STATE = "FailureDialogParamSTATE";

    private TmxMainPresenter mPresenter;

    private ConfigManager mConfigManager;
    private UserInfoManager mUserInfoManager;
    /**
     * Tied to the looper of the thread that creates the fragment; login callbacks post their UI
     * work here, and onDestroy drops whatever is still queued.
     */
    private final Handler mHandler = new Handler();
    /**
     * Root view from onCreateView, used as the parent for snackbars and banners; it is null until
     * the view is inflated.
     */
    private View mView;
    private Context mContext;
    /**
     * The one banner currently shown; displayErrorBanner replaces it and hideErrorBanner dismisses
     * it and sets it back to null.
     */
    private TmxSnackbar errorBanner;
    /**
     * Set by performReloadAfterRelogin when the relogin started outside the event list; the next
     * onResume then clears the stored relogin backend and user.
     */
    private boolean dropReloginFlag = false;

    public static MainView newInstance() {
        return new MainView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        mConfigManager = ConfigManager.getInstance(getContext());
        mUserInfoManager = UserInfoManager.getInstance(getContext());

        MainModel mainModel = new MainModel(
                TokenManager.getInstance(requireContext()),
                mUserInfoManager,
                loginApi,
                mConfigManager);

        mPresenter = new TmxMainPresenter(mainModel);

        // Deletes the secret storage and the onboarding preference each time this fragment is
        // created, before any login check runs.
        PresenceEntry.shared.deleteSecretStorage(getContext());

        PresenceEntry.shared.deleteOnBoardingPreference(getContext());

        // Log out if a previous federated login was interrupted
        if (getContext() != null && FederatedLoginAPI.hasLoginBeingInterrupted(getContext())) {
            Log.e("FederatedLoginAPI", "Federated Login being interrupted, logging out!");
            // Resets the stored progress flag first, so the interrupted-login check does not fire
            // again on the next creation; then every backend is logged out.
            FederatedLoginAPI.storeProgress(getContext(), false);
            loginApi.logOutAll();
        }

        // The listener stays registered until onDestroy, so login callbacks can arrive while the
        // fragment has no view; the callbacks check for this themselves.
        TmxLoginNotifier.getInstance().registerLoginListener(this);

        // Kept for callbacks that run later through mHandler, where getContext() may already
        // return null.
        mContext = getContext();
        // Lock the hosting activity to portrait.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Log.i(TAG, "Tmx sdk is starting.");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.presence_sdk_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets this view first, then refreshes with flags that tell it whether the
        // host is the TM app or the LN app.
        mPresenter.setView(this);
        mPresenter.refreshView(this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable, so posted login work cannot touch a
        // destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        TmxLoginNotifier.getInstance().unregisterLoginListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes the deferred cleanup from performReloadAfterRelogin; the relogin state is
        // cleared once, when the user returns here.
        if (dropReloginFlag) {
            dropReloginFlag = false;
            TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
            loginApi.mReloginPreviousBackend = null;
            loginApi.mReloginPreviousUser = null;
        }
        if (GameDayHelper.isGameDayFlowInForeground()) {
            //game day flow is dismissed when app comes back to foreground
            GameDayHelper.gameDayFlowIsDismissed();
        }
    }

    /**
     * Marks the entrance as started and lets the presenter launch the login flow.
     */
    public void loadEntrance() {
        // Without this check getContext() would be null and the child fragment manager unusable.
        if (!isAdded()) {
            return;
        }
        TMLoginApi.getInstance(getContext()).setEntranceStart();
        mPresenter.launchLogin();

    }

    @Override
    public void launchModernAccounts() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Replaces the container without a back-stack entry. commitAllowingStateLoss lets this run
        // after the state has been saved, but the change can be lost if the activity is recreated.
        fragmentManager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer,
                ModernAccountEntryPointFragment.newInstance()).commitAllowingStateLoss();
    }

    @Override
    public void launchModernAccountsQuickLogin(TMLoginApi.BackendName backendName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The empty-named back-stack entry lets Back return to the fragment that was shown before
        // quick login.
        fragmentManager.beginTransaction()
                .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer,
                        QuickModernAccountsLoginFragment.Companion.newInstance(backendName))
                .addToBackStack("")
                .commitAllowingStateLoss();
    }

    @Override
    public void launchDualLogin() {
        Log.d(TAG, "MainView.loadEntrance() - launch DualLogin WebView");
        // Dual login runs as its own activity with a zero countdown; FLAG_ACTIVITY_NEW_TASK allows
        // the start from a non-activity context.
        Intent launchSdkIntent = new Intent(getContext(), DualLoginView.class);
        launchSdkIntent.putExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
        launchSdkIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.dualLogin.name());
        launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchSdkIntent);
    }

    @Override
    public void launchFederated() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Reuses an entrance fragment already registered under FRAG_ENTRANCE, so its state
        // survives; a new one is made only when none is found.
        Fragment entranceView = fragmentManager.findFragmentByTag(FRAG_ENTRANCE);
        Log.d(TAG, "MainView.loadEntrance() - launch FederatedLogin in fragment");
        if (entranceView == null) {
            entranceView = FederatedEntranceView.getInstance(null);
        }

        // popBackStackImmediate throws once the state is saved, so the pop is skipped then.
        // Otherwise it removes the earlier entrance entry and everything above it, which keeps a
        // single entrance entry after the replace below.
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate(FRAG_ENTRANCE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragmentManager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, entranceView, FRAG_ENTRANCE)
                .addToBackStack(FRAG_ENTRANCE).commitAllowingStateLoss();
    }

    @Override
    public void launchIdentity() {
        Log.d(TAG, "MainView.loadEntrance() - launch Identity WebView");
        // Identity login always opens for the HOST backend, in a separate activity.
        Intent launchSdkIntent = new Intent(mContext, IdentityLoginView.class);
        launchSdkIntent.putExtra("Backend_Name_Key", HOST);
        launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchSdkIntent);
    }

    @Override
    public void launchSportsXR() {
        FragmentManager frgamentManager = getChildFragmentManager();
        // Like quick login, SportsXR is pushed with an empty back-stack name so Back can leave it.
        frgamentManager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer,
                SportsXRLoginFragment.Companion.newInstance()).addToBackStack("").commitAllowingStateLoss();
    }

    /**
     * Start the event list view as fragment.
     *
     * @param hostAccessToken TicketMaster access token
     */
    public void loadEventList(String hostAccessToken, String archticsAccessToken) {
        // A detached fragment cannot start the list; callers such as onLoginAllCompleted may reach
        // here after the fragment has been removed.
        if (!isAdded()) {
            return;
        }
        // Refresh stale member info first; the event list is loaded after the update.
        if (UserInfoManager.getInstance(getContext()).regetMemberInfoIfDirty()) {
            // When the member info must be fetched again this returns at once and shows nothing;
            // the list is expected to load again after that update.
            Log.d(TAG, "MemberInfo is dirty. Update MemberInfo before loading EventList.");
            return;
        }
        MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(ARCHTICS);
        // The terms-of-use check uses the ARCHTICS member info stored on the device, which may be
        // null.
        UserInfoManager.getInstance(getContext()).checkTermsOfUse(memberInfo);

        TmxEventListView eventsListFragment = TmxEventListView.newInstance(hostAccessToken, archticsAccessToken);

        // Checked again just before the transaction, since the member-info calls above run in
        // between.
        if (isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, eventsListFragment, FRAG_EVENTS)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Checks run in a fixed order, so an open transfer dialog wins over the tickets screen beneath
     * it. For example, with both isTransferDialogShown and isTicketsShown true this returns
     * Transfer. Only when no static flag is set does the visible child fragment decide, and an
     * unrecognised fragment or no fragment gives Unknown.
     */
    public SDKState getSdkState() {
        if (TmxTransferDialogView.isTransferDialogShown) {
            return SDKState.Transfer;
        }
        if (TmxResaleDialogView.isResaleDialogShown) {
            return SDKState.Resale;
        }
        if (TmxEventTicketsView.isTicketsShown) {
            return SDKState.Tickets;
        }
        if (IdentityLoginView.isIdentityLoginShown) {
            return SDKState.Login;
        }
        if (DualLoginView.isDualLoginShown) {
            return SDKState.Login;
        }
        Fragment fr = getVisibleFragment();
        if (fr == null) {
            return SDKState.Unknown;
        }
        if (fr instanceof FederatedEntranceView) {
            return SDKState.Login;
        }
        if (fr instanceof TmxEventListView) {
            return SDKState.EventList;
        }
        if (fr instanceof TermsOfUseDialogFragment) {
            return SDKState.SystemDialog;
        }
        return SDKState.Unknown;
    }

    private Fragment getVisibleFragment(){
        // When several child fragments are visible, the last one in the manager's list is
        // returned. An exception, such as when the fragment is not attached, is logged and gives
        // null.
        Fragment found = null;
        try {
            List<Fragment> fragentList = getChildFragmentManager().getFragments();
            for (Fragment fr : fragentList) {
                if (fr.isVisible()) {
                    found = fr;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fragment may be not attached");
        }
        return found;
    }

    Fragment getFragmentByClass(String className){
        // Matches by substring of the fully qualified class name, and the last match wins. For
        // example, "TmxEventListView" matches com.dranotix.presencesdk.eventlist.TmxEventListView,
        // and a shorter string may match several classes.
        Fragment found = null;
        try {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();
            for (Fragment fr : fragmentList) {
                  if (fr.getClass().getName().contains(className)) {
                    found = fr;
                   }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fragment may be not attached");
        }
        return found;
    }

    public void showTermsOfUse(TermsOfUseDialogFragment.TermsOfUseListener listener) {
        if (getActivity() == null) {
            return;
        }
        // Added as a dialog with no container, under FRAG_DIALOG_TERMS; while it is visible,
        // getSdkState reports SystemDialog.
        TermsOfUseDialogFragment dialogFragment = TermsOfUseDialogFragment.newInstance();
        dialogFragment.setListener(listener);
        getChildFragmentManager().beginTransaction()
                .add(dialogFragment, FRAG_DIALOG_TERMS)
                .commitAllowingStateLoss();
    }

    @Override
    public void onLoginFailed(final BackendName backendName, final String errorMessage) {
        // Runs later on mHandler, so the view and the attachment are checked at run time rather
        // than at call time.
        mHandler.post(() -> {
            if (mView != null && isAdded()) {

                // Only hosts that are neither the TM nor the LN app are sent back to the entrance;
                // in those two apps the snackbar alone is shown.
                if (!CommonUtils.checkIfTmApp(mContext) && !CommonUtils.checkIfLnApp(mContext)) {
                    loadEntrance();
                }

                // Stays on screen until the OK action is tapped; the backend name and the error
                // message are not used in the text.
                Snackbar errorSnackBar = Snackbar.make(mView,
                        getString(R.string.presence_sdk_login_error_member_info_failure_message),
                        Snackbar.LENGTH_INDEFINITE);
                errorSnackBar.setAction(getString(R.string.presence_sdk_login_error_user_button_ok),
                        v -> errorSnackBar.dismiss())
                        .show();
            }
        });
    }

    @Override
    public void onLoginCancelled(final BackendName backendName) {
        // A cancel with no backend is ignored unless the entrance flow is active.
        if (backendName == null && !TMLoginApi.getInstance(getContext()).mIsEntrance) {
            return;
        }
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        if (!PresenceSDK.getPresenceSDK(getContext()).isLoggedIn()) {
            // Closes the entrance only when no user is logged in; the check goes through
            // PresenceSDK rather than the login API.
            loginApi.setEntranceCompleted();
        }
        // A non-null previous relogin backend means this cancel ended a relogin, so the list may
        // need to reload.
        if (loginApi.mReloginPreviousBackend != null) {
            performReloadAfterRelogin();
        }
    }

    @Override
    public void onLoginMethodUsed(final BackendName backendName, LoginMethod method) {
    }

    @Override
    public void onLoginForgotPasswordClicked(final BackendName backendName) {
    }

    @Override
    public void onCacheCleared() {

    }

    @Override
    public void onMemberUpdated(BackendName backendName, @Nullable UserInfoManager.MemberInfo member) {
        //do nothing.
    }

    @Override
    public void onLogoutSuccessful(BackendName backendName) {
    }

    @Override
    public void onLogoutAllSuccessful() {

    }

    @Override
    public void onLogoutFailed(BackendName backendName, String result) {

    }

    @Override
    public void onTokenRefreshed(BackendName backendName, String accessToken) {
        // After a token refresh the presenter refreshes again with the same host-app flags as
        // onViewCreated.
        mPresenter.refreshView(this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
    }

    @Override
    public void onRefreshTokenFailed(BackendName backendName) {

    }

    @Override
    public void onLoginWindowDidDisplay(BackendName backendName) {

    }

    /**
     * Tracks the login for the given backend once it succeeds.
     *
     * @param backendName BackendName of current Login process including BackendName.HOST & BackendName.ARCHTICS
     * @param accessToken unused
     */
    @Override
    public void onLoginSuccessful(final BackendName backendName, final String accessToken) {

        // Posted to mHandler; the consumer key of the backend's login configuration goes to
        // analytics as the client id, with success set to true.
        mHandler.post(() -> {
            TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
            if (null == loginApi) {
                Log.d(TAG, "login api is null.");
                return;
            }
            if (mContext == null || mContext.getApplicationContext() == null) {
                return;
            }
            String clientId = mConfigManager.getLoginConfiguration(backendName).getConsumerKey();
            TmxProxyAnalyticsApi.getInstance(mContext).trackLogin(backendName, clientId, true);
        });
    }

    @Override
    public void onLoginAllCompleted() {
        // The entrance is closed and the config refresh is forced even when the fragment is
        // detached; only the screen update below needs isAdded.
        TMLoginApi.getInstance(getContext()).setEntranceCompleted();
        ConfigManager.getInstance(getContext()).forceRefreshApigeeConfig();

        if (!isAdded()) {
            return;
        }
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        if (null == loginApi) {
            Log.d(TAG, "login api is null.");
            return;
        }

        Log.d("FederatedLoginAPI", "Main View::onLoginAllCompleted() -> load EventList.");

        // A stored relogin backend sends the flow through the relogin reload; otherwise the list
        // loads with the current HOST and ARCHTICS tokens.
        if(loginApi.mReloginPreviousBackend != null){
            performReloadAfterRelogin();
        } else {
            loadEventList(TokenManager.getInstance(mContext).getAccessToken(HOST), TokenManager.getInstance(mContext).getAccessToken(ARCHTICS));
        }
    }

    private void performReloadAfterRelogin(){
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        UserInfoManager.MemberInfo newInfo = mUserInfoManager.getMemberInfoFromStorage(loginApi.mReloginPreviousBackend);
        String newUser = newInfo != null ? newInfo.getEmail() : null;
        String oldUser = loginApi.mReloginPreviousUser;
        if(loginApi.mReloginPreviousState != SDKState.EventList){
            Log.d("Relogin", "MainView:: ReloginListener Cancelled - Postpone drop relogin flags");
            dropReloginFlag = true;
        } else {
            loginApi.mReloginPreviousBackend = null;
            loginApi.mReloginPreviousUser = null;
        }
        if (newUser != null && newUser.equals(oldUser)) {
            Log.d("Relogin", "MainView:: No need to reload after relogin");
            return;
        }
        Log.d("Relogin", "MainView:: reload EventList");
        loadEventList(TokenManager.getInstance(mContext).getAccessToken(HOST), TokenManager.getInstance(mContext).getAccessToken(ARCHTICS));
    }

    /**
     * This is the callback for when event is selected from the event list fragment.
     */
    @Override
    public void onListFragmentInteraction(TmxEventListModel.EventInfo eventInfo) {
        // Any error banner is dismissed before the tickets activity opens.
        ErrorBannerHelper.dismissErrorBanner(errorBanner);

        Intent eventTickets = new Intent(getActivity(), TmxEventTicketsView.class);

        Bundle bundle = new Bundle();
        // Both tokens are read when the event is tapped, not when the list was built, so the
        // tickets screen gets the latest values.
        bundle.putString("host_access_token",
                TokenManager.getInstance(mContext).getAccessToken(HOST));
        bundle.putString("archtics_access_token",
                TokenManager.getInstance(mContext).getAccessToken(ARCHTICS));
        bundle.putParcelable("selected_event", eventInfo);
        eventTickets.putExtras(bundle);

        startActivity(eventTickets);
    }

    @Override
    public void onError(NotificationInfoState errorCondition) {
        // Replaces the container with an error screen. Retry refreshes the presenter only for the
        // offline, generic and zero-tickets conditions; any other condition does nothing.
        Bundle args = new Bundle();
        args.putString("error_type_key", "event_list_error");
        args.putSerializable("notification_info_state_key", errorCondition);

        TmxNotificationInfoView errorView = TmxNotificationInfoView.newInstance(args);
        errorView.setRetryCallback(retryCondition -> {
            switch (retryCondition) {
                case OFFLINE_ERROR:
                case GENERIC_ERROR:
                case ZERO_TICKETS_ERROR:
                    mPresenter.refreshView(this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
                    break;
            }
        });

        if (isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, errorView, "ErrorView")
                    .commitAllowingStateLoss();
        }

    }

//=================== error bar related =======================================================================

    public void displayErrorBanner(ErrorBannerHelper.ErrorType errorType, long lastUpdatedLong, boolean repeated, TmxSnackbar.TmxSnackbarCallback callback) {
        // Built with a zero vertical shift and shown through the single-banner method below.
        TmxSnackbar errorBanner = ErrorBannerHelper.makeErrorBanner((ViewGroup)mView, errorType, lastUpdatedLong, repeated, callback, 0);
        displayErrorBanner(errorBanner);
    }

    public void displayErrorBanner(String line1, String line2, TmxSnackbar.ButtonType buttonType, int vShift) {
        TmxSnackbar errorBanner = TmxSnackbar.make((ViewGroup)mView, line1, line2, buttonType, vShift);
        displayErrorBanner(errorBanner);
    }

    public void displayErrorBanner(TmxSnackbar banner) {
        // The old banner is always hidden first; during Login the method then returns, so no
        // banner is left on screen.
        hideErrorBanner();
        if (getSdkState() == SDKState.Login) {
            return;
        }

        errorBanner = banner;
        if (errorBanner != null) {
            errorBanner.show((ViewGroup)mView);
        }
    }

    public void hideErrorBanner() {
        if (errorBanner != null) {
            errorBanner.dismiss();
            errorBanner = null;
        }
    }

    //=================== session expiration dialog related =======================================================

    public void showReloginDialog(BackendName mBackendName) {
        // The state comes from PresenceSDK, and the broadcast or dialog receives it along with the
        // backend.
        SDKState state = PresenceSDK.getPresenceSDK(mContext).getSdkState();

        // When the tickets activity is in front, the alert is handed to it by local broadcast.
        // String concatenation turns a null backend into "null".
        if (TmxEventTicketsView.isTicketsShown){
            Intent intent = new Intent();
            intent.setAction(FAILURE_DIALOG_BROADCAST);
            intent.putExtra(FAILURE_DIALOG_PARAM_BACKEND, ""+mBackendName);
            intent.putExtra(FAILURE_DIALOG_PARAM_STATE, ""+state);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            // Otherwise the dialog is shown on the hosting activity.
            TmxSessionExpiredAlert.showFailureAlertDialog(getActivity(), mBackendName, state);
        }
    }

    /**
     * Returns true only when the visible fragment is the federated entrance and it handles Back
     * itself; in every other case the caller handles Back.
     */
    public boolean handleBackInsideFragment() {
        Fragment fr = getVisibleFragment();
        if (fr == null) {
            return false;
        }
        if (fr instanceof FederatedEntranceView) {
            return ((FederatedEntranceView)fr).handleBack();
        }

        return false;
    }
}
