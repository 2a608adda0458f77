/*
 * Hosts the SDK's entry flow in one fragment. A presenter starts the login sequence, and this view
 * swaps child fragments (login entrances, the event list, an error view) into a single container
 * or opens login and ticket activities. Login results arrive through listener callbacks registered
 * in onCreate and removed in onDestroy. onLoginFailed and onLoginSuccessful defer their work
 * through a Handler, and onLoginAllCompleted either loads the event list or runs the relogin
 * reload check. Relogin state is kept in fields of the shared TMLoginApi plus a local flag that
 * onResume uses to clear them later. getSdkState derives a coarse state from dialog and activity
 * flags, then from the visible child fragment; that state gates error banners and travels with
 * relogin failure alerts.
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
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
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

/**
 * Presence SDK entrance.
 * Login, display events list, and then make jump into different view by event.
 */
public final class MainView extends Fragment
        implements PresenceInternalLoginListener, TmxEventListView.OnListFragmentInteractionListener, TmxErrorCallback, MainContract.View {

    static final String TAG = MainView.class.getSimpleName();

    /**
     * Used both as the fragment tag and as the back-stack entry name, so launchFederated can find
     * an existing entrance fragment and pop its entry before adding it again.
     */
    public static final String FRAG_ENTRANCE = "EntranceFragment";
    private static final String FRAG_EVENTS = "EventListFragment";
    private final static String FRAG_DIALOG_TERMS = "TermsOfUseDialogFragment";


    public final static String RELOGIN_TAG = "Relogin";

    // Broadcast message - Server failure when user submit purchase
    public static final String FAILURE_DIALOG_BROADCAST = "TmxEventTicketsView.failureDialogBroadcast";
    /**
     * Extra keys for the failure broadcast. Both values are sent as strings built by concatenating
     * with "", so a null backend or state arrives as the text "null".
     */
    public static final String FAILURE_DIALOG_PARAM_BACKEND = "FailureDialogParamBACKEND";
    public static final String FAILURE_DIALOG_PARAM_STATE = "FailureDialogParamSTATE";

    /**
     * Built in onCreate and given this view in onViewCreated. Its refreshView calls back into the
     * MainContract.View methods below.
     */
    private TmxMainPresenter mPresenter;
    private TMLoginApi mLoginApi;
    private ConfigManager mConfigManager;
    private UserInfoManager mUserInfoManager;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. onDestroy removes everything still queued.
     */
    private final Handler mHandler = new Handler();
    /**
     * Root view set in onCreateView. It is cast to ViewGroup as the parent for error banners and
     * used as the anchor for the login failure snackbar.
     */
    private View mView;
    /**
     * Captured in onCreate so callbacks and listeners can still reach a Context when getContext()
     * would return null after detach.
     */
    private Context mContext;
    /**
     * The one banner currently on screen. displayErrorBanner replaces it and hideErrorBanner
     * dismisses and clears it.
     */
    private TmxSnackbar errorBanner;

    // Set when the relogin flags must be dropped on the next resume
    private boolean dropReloginFlag = false;

    /**
     * Creates the MainView.
     *
     * @return <code>MainView</code> object.
     */
    public static MainView newInstance() {
        // Takes no arguments; all setup happens in the lifecycle methods.
        return new MainView();
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the fragment is attached, so getContext() is available for these
        // singletons.
        mLoginApi = TMLoginApi.getInstance(getContext());
        mConfigManager = ConfigManager.getInstance(getContext());
        mUserInfoManager = UserInfoManager.getInstance(getContext());

        // The model receives the same manager singletons this view keeps in fields, so both
        // operate on shared instances.
        MainModel mainModel = new MainModel(TokenManager.getInstance(getContext()), mUserInfoManager, mLoginApi, mConfigManager);
        mPresenter = new TmxMainPresenter(mainModel);


        /* As Presence SDK will use new accounts instead of Classic Login system,
        ** remove all previously-stored credentials if exist.
         */
        PresenceEntry.shared.deleteSecretStorage(getContext());
        // Runs on every creation of this fragment, not only on the first launch.
        PresenceEntry.shared.deleteOnBoardingPreference(getContext());


        // Prevent stuck loading for Federated login if it was interrupted.
        if(getContext() != null && FederatedLoginAPI.hasLoginBeingInterrupted(getContext())){
            // Reached only when a federated login was recorded as interrupted. The stored progress
            // flag is reset and every backend is logged out, so start-up continues from a
            // logged-out state.
            Log.e("FederatedLoginAPI", "Federated Login being interrupted, logging out!");
            FederatedLoginAPI.storeProgress(getContext(), false);

            // Make sure all Access Token is cleared for a new launch.
            mLoginApi.logOutAll();
        }



        // Register for login api callbacks
        TmxLoginNotifier.getInstance().registerLoginListener(this);

        // Assigned after the listener is registered. Registration does not invoke a callback
        // synchronously here, so mContext is set before any callback reads it.
        mContext = getContext();


        // Force entire SDK to lock in portrait mode
        if (getActivity() != null) {
            // The lock is set on the hosting activity and so outlasts this fragment unless
            // something else resets it.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Log.i(TAG, "Tmx sdk is starting.");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.presence_sdk_fragment_main, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before refreshView, which decides whether to call loadEntrance, a launch method or
        // loadEventList on this view.
        mPresenter.setView(this);

        // Start Login Process
        mPresenter.refreshView(this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message, so runnables posted by
        // onLoginFailed and onLoginSuccessful do not run after destruction.
        super.onDestroy();

        // Remove all messages in queue
        mHandler.removeCallbacksAndMessages(null);

        // Unregister login api
        TmxLoginNotifier.getInstance().unregisterLoginListener(this);
    }


    @Override
    public void onResume(){
        super.onResume();

        // If re-login alert has been dropped, we should reset the previous
        if(dropReloginFlag) {
            // The flag is reset first so the clean-up runs once per setting. Nulling the relogin
            // backend and user on the shared TMLoginApi stops later onLoginCancelled and
            // onLoginAllCompleted calls from taking the performReloadAfterRelogin path.
            dropReloginFlag = false;
            TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
            loginApi.mReloginPreviousBackend = null;
            loginApi.mReloginPreviousUser = null;
        }

        // Mark the game day flow as dismissed when returning to this view
        if(GameDayHelper.isGameDayFlowInForeground()) {
            // Only called when the game day flow is reported as in the foreground.
            GameDayHelper.gameDayFlowIsDismissed();
        }

    }

    @Override
    public void loadEntrance() {
        // The presenter can call this after detach, and getContext() and the child fragment
        // manager both need an attached fragment.
        if (!isAdded()) {
            return;
        }

        // Flag entrance into login
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        // Marks the entrance as running on the shared login API. onLoginCancelled checks
        // mIsEntrance when it gets no backend, and onLoginCancelled or onLoginAllCompleted end the
        // entrance with setEntranceCompleted.
        loginApi.setEntranceStart();


        mPresenter.launchLogin();
    }


    // Start Modern Account UI
    @Override
    public void launchModernAccounts() {

        FragmentManager manager = getChildFragmentManager();
        // Replaces the container content without a back-stack entry. commitAllowingStateLoss lets
        // this run after state is saved, at the cost of the change being lost if the state is
        // restored.
        manager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, ModernAccountEntryPointFragment.newInstance() ).commitAllowingStateLoss();

    }


    // Start Modern Account UI for quick login on the given backend
    @Override
    public void launchModernAccountsQuickLogin(TMLoginApi.BackendName backendName) {

        FragmentManager manager = getChildFragmentManager();
        // Unlike launchModernAccounts, this one is added to the back stack under an empty name, so
        // Back returns to the container's previous content.
        manager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, QuickModernAccountsLoginFragment.Companion.newInstance(backendName) ).addToBackStack("").commitAllowingStateLoss();
    }



    @Override
    public void launchDualLogin() {
        Log.d(TAG, "MainView.loadEntrance() - launch DualLogin WebView");

        // Login runs in a separate activity rather than in this fragment's container. The mode
        // extra is the enum constant's name() as a string.
        Intent intent = new Intent(getContext(), DualLoginView.class);

        // LoginActivity should auto-countdown
        intent.putExtra("CountDown_Timer_Num_Of_Sec_Key", 0);

        // Set Login Mode
        intent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.dualLogin.name());

        // This is a SDK launch of the Activity, not original Activity from the clickable Intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.startActivity(intent);
    }


    @Override
    public void launchFederated(){


        FragmentManager manager = getChildFragmentManager();
        // Reuses the entrance fragment already registered under FRAG_ENTRANCE, or creates one.
        Fragment fragment = manager.findFragmentByTag(FRAG_ENTRANCE);

        Log.d(TAG, "MainView.loadEntrance() - launch FederatedLogin in fragment");

        if (fragment == null) {
            fragment = FederatedEntranceView.getInstance(null);
        }

        // popBackStackImmediate throws IllegalStateException after state is saved, hence the
        // guard. The inclusive pop removes the entrance entry and everything above it, so repeated
        // launches do not pile up entrance entries.
        if(!manager.isStateSaved()) {
            manager.popBackStackImmediate(FRAG_ENTRANCE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Named FRAG_ENTRANCE so the next launchFederated can pop exactly this entry.
        manager.beginTransaction().replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, fragment, FRAG_ENTRANCE).addToBackStack(FRAG_ENTRANCE).commitAllowingStateLoss();
    }


    @Override
    public void loadEventList(String hostAccessToken, String archticsAccessToken) {
        if (!isAdded()) {
            return;
        }
        // Check if MemberInfo is dirty and needs regetting. If it is dirty, get MemberInfo first.
        if(UserInfoManager.getInstance(getContext()).regetMemberInfoIfDirty()){
            Log.d(TAG, "MemberInfo is dirty. Update MemberInfo before loading EventList.");
            return;
        }

        UserInfoManager userInfoManager = UserInfoManager.getInstance(getContext());
        // The Archtics member info is read from storage and passed to checkTermsOfUse even when it
        // is null.
        MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(BackendName.ARCHTICS);
        userInfoManager.checkTermsOfUse(memberInfo);

        TmxEventListView eventsListFragment = TmxEventListView.newInstance(hostAccessToken, archticsAccessToken);
        // Checked again after the member-info and terms calls, because the fragment may have been
        // detached in the meantime.
        if (isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, eventsListFragment, FRAG_EVENTS)
                    .commitAllowingStateLoss();
        }
    }




    //=========== SDK STATE PORTION OF MAIN VIEW ==================================================//


    /**
     * Get current SDK state
     */
    public SDKState getSdkState(){

        // Check various dialog class
        if(TmxTransferDialogView.isTransferDialogShown){
            // Order decides precedence: transfer, resale, tickets, identity login and dual login
            // flags win over whatever child fragment is visible. For example, if the transfer flag
            // is set while the event list is visible, the result is Transfer.
            return SDKState.Transfer;
        }
        if(TmxResaleDialogView.isResaleDialogShown){
            return SDKState.Resale;
        }

        if(TmxEventTicketsView.isTicketsShown){
            return SDKState.Tickets;
        }
        if(IdentityLoginView.isIdentityLoginShown){
            return SDKState.Login;
        }
        if(DualLoginView.isDualLoginShown){
            return SDKState.Login;
        }

        // Reached only when none of the flags above is set. The state then comes from the last
        // visible child fragment.
        Fragment fr = getVisibleFragment();

        if(fr == null){
            return SDKState.Unknown;
        }

        if(fr instanceof FederatedEntranceView){
            return SDKState.Login;
        }

        if(fr instanceof TmxEventListView){
            return SDKState.EventList;
        }

        // Any other visible fragment, such as the error view added by onError, gives Unknown.
        if(fr instanceof TermsOfUseDialogFragment){
            return SDKState.SystemDialog;
        }

        return SDKState.Unknown;
    }

    /**
     * Returns the last visible fragment in getFragments() order, or null if none is visible. It
     * also returns null when getChildFragmentManager() throws because the fragment is not
     * attached.
     */
    private Fragment getVisibleFragment(){
        List<Fragment> fragentList;
        Fragment found = null;

        try{
            fragentList = getChildFragmentManager().getFragments();
            for(Fragment fr : fragentList){
	          if(fr.isVisible()){
	              found = fr;
	          }
            }
        }catch(Exception e){
            Log.e(TAG, "Fragment may be not attached");
        }

        return found;
    }



    /**
     * Matches by substring of the fully qualified class name, so a short name can match several
     * classes; the last match in the list wins. Returns null when nothing matches or the manager
     * throws.
     */
    Fragment getFragmentByClass(String className){
        List<Fragment> fragentList;
        Fragment found = null;

        try{
            fragentList = getChildFragmentManager().getFragments();
            for(Fragment fr : fragentList){
                if(fr.getClass().getName().contains(className)){
                    found = fr;
                }
            }
        }catch(Exception e){
            Log.e(TAG, "Fragment may be not attached");
        }

        return found;
    }

    /**
     * Returns quietly without an activity. The dialog is added with a tag and no container id, so
     * it takes no place in this view's layout.
     */
    public void showTermsOfUse(final TermsOfUseDialogFragment.TermsOfUseListener listener) {
        if (getActivity() == null) {
            return;
        }

        TermsOfUseDialogFragment fragment = TermsOfUseDialogFragment.newInstance();
        // The listener is set before the commit so it is in place when the dialog starts running.
        fragment.setListener(listener);

        getChildFragmentManager()
                .beginTransaction()
                .add(fragment, FRAG_DIALOG_TERMS)
                .commitAllowingStateLoss();
    }

    // ================= Implement PresenceInternalLoginListener ============================//


    @Override
    public void onLoginFailed(BackendName backendName, String uuid) {
        // The work is deferred, so the fragment may be detached or its view gone by the time it
        // runs; the first check inside handles that.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mView == null || !isAdded()) {
                    return;
                }

                // Only allow for Public App to go back to Federated login page
                if ((! CommonUtils.checkIfTmApp(mContext)) && (! CommonUtils.checkIfLnApp(mContext))) {
                    loadEntrance();
                }


                // Uses LENGTH_INDEFINITE, so the snackbar stays until its OK action dismisses it.
                final Snackbar errorSnackBar = Snackbar.make(mView,
                        getString(R.string.presence_sdk_login_error_member_info_failure_message),
                        Snackbar.LENGTH_INDEFINITE);
                errorSnackBar.setAction(getString(R.string.presence_sdk_login_error_user_button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorSnackBar.dismiss();
                            }
                        }).show();

                // The failed login is tracked only when a login configuration exists for the
                // backend. It is tracked with a null email and success set to false.
                if (mContext != null && mContext.getApplicationContext() != null && mConfigManager.getLoginConfiguration(backendName) != null) {
                    String appId = mConfigManager.getLoginConfiguration(backendName).getConsumerKey();
                    // Track the failed login
                    TmxProxyAnalyticsApi.getInstance(mContext).trackLogin(backendName, null, appId, false);
                }
            }
        });
    }

    @Override
    public void onLoginCancelled(BackendName backendName) {

        // Without a backend, only proceed while the entrance login is still in progress.
        if (backendName == null) {
            // A cancel with no backend is ignored unless the entrance login is still marked as
            // running.
            TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
            if (! loginApi.mIsEntrance) {
                return;
            }
        }


        // Update TmxLoginApi to flag main entrance finished
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());

        PresenceSDK presence = PresenceSDK.getPresenceSDK(getContext());
        // The entrance is completed only while nobody is logged in. With a live session the
        // entrance flag is left as it is.
        boolean isLoggedin = presence.isLoggedIn();

        // If already logged in, there is nothing we should do.
        if ( ! isLoggedin) {
            loginApi.setEntranceCompleted();
        }


        // A recorded relogin backend means a relogin alert was in progress, so the reload check
        // runs.
        if (loginApi.mReloginPreviousBackend != null) {
            performReloadAfterRelogin();
        }
    }

    /**
     * This and the other callbacks with empty bodies are deliberately ignored by this view.
     */
    @Override
    public void onLoginMethodUsed(BackendName backendName, TMLoginApi.LoginMethod loginMethod) {
    }

    @Override
    public void onLoginForgotPasswordClicked(BackendName backendName) {
    }

    @Override
    public void onCacheCleared() {
    }

    @Override
    public void onMemberUpdated(BackendName backendName, @Nullable MemberInfo member) {
    }

    @Override
    public void onLogoutSuccessful(BackendName backendName) {
    }

    @Override
    public void onLogoutAllSuccessful() {
    }

    @Override
    public void onLogoutFailed(BackendName backendName, String errorMessage) {
    }

    @Override
    public void onTokenRefreshed(BackendName backendName, String accessToken) {
        // A token refresh for any backend re-runs the same start-up decision as onViewCreated.
        mPresenter.refreshView(this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
    }

    @Override
    public void onRefreshTokenFailed(BackendName backendName) {
    }

    @Override
    public void onLoginWindowDidDisplay(BackendName backendName) {
    }

    @Override
    public void onLoginSuccessful(BackendName backendName, String accessToken) {

        // Deferred onto the handler, so onDestroy can still cancel it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
                if (null == loginApi) {
                    Log.d(TAG, "login api is null.");
                    return;
                }
                if (mContext != null && mContext.getApplicationContext() != null) {
                    MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(backendName);
                    // Falls back to an empty email when no member info is stored, so analytics
                    // receives "" rather than null.
                    String email = (memberInfo == null ? "" : memberInfo.getEmail());
                    String appId = mConfigManager.getLoginConfiguration(backendName).getConsumerKey();

                    TmxProxyAnalyticsApi.getInstance(mContext).trackLogin(backendName, email, appId, true);
                }
            }
        });
    }


    // Called once all logins have finished: load the event list, or reload it after a relogin.
    @Override
    public void onLoginAllCompleted(){

        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
        // Completing the entrance and refreshing the config happen before the isAdded check, so
        // both take place even after detach.
        loginApi.setEntranceCompleted();

        // Refresh the Apigee config now that login has finished.
        ConfigManager.getInstance(getContext()).forceRefreshApigeeConfig();


        // Now, if the current fragment has been destroyed, there is nothing we can do here.
        if (! isAdded()) {
            return;
        }


        if (null == loginApi) {
            Log.d(TAG, "login api is null.");
            return;
        }

        Log.d("FederatedLoginAPI", "Main View::onLoginAllCompleted() -> load EventList.");

        // After a relogin, performReloadAfterRelogin decides whether to reload. Otherwise the list
        // loads with the current HOST and ARCHTICS tokens.
        if (loginApi.mReloginPreviousBackend != null) {
            performReloadAfterRelogin();
        } else {
            loadEventList(  TokenManager.getInstance(mContext).getAccessToken(BackendName.HOST),
                            TokenManager.getInstance(mContext).getAccessToken(BackendName.ARCHTICS));
        }
    }


    // After a relogin alert was cancelled or dropped, check if there is a need to refresh the event list.
    private void performReloadAfterRelogin() {
        TMLoginApi loginApi = TMLoginApi.getInstance(getContext());

        // newUser is the email now stored for the relogin backend; oldUser is the one recorded
        // before the relogin.
        MemberInfo info = mUserInfoManager.getMemberInfoFromStorage(loginApi.mReloginPreviousBackend);
        String newUser = (info!=null) ? info.getEmail() : null;
        String oldUser = loginApi.mReloginPreviousUser;


        //(cancelled)
        if (loginApi.mReloginPreviousState != SDKState.EventList) {
            Log.d("Relogin", "MainView:: ReloginListener Cancelled - Postpone drop relogin flags");
            dropReloginFlag = true;
        } else {  //(dropped)
            loginApi.mReloginPreviousBackend = null;
            loginApi.mReloginPreviousUser = null;
        }


        // The list is reloaded unless the email is unchanged and non-null. For example, "a" to "a"
        // skips the reload, "a" to "b" reloads, and null to null also reloads.
        if (newUser != null && newUser.equals(oldUser)) {
            Log.d("Relogin","MainView:: No need to reload after relogin");
        } else {


            Log.d("Relogin","MainView:: reload EventList");
          loadEventList( TokenManager.getInstance(mContext).getAccessToken(BackendName.HOST),
                            TokenManager.getInstance(mContext).getAccessToken(BackendName.ARCHTICS));
        }
    }


    // ======================= Implement OnListFragmentInteractionListener ======================//

    @Override
    public void onListFragmentInteraction(TmxEventListModel.EventInfo eventInfo) {
        // Dismisses any banner before leaving for the tickets activity.
        ErrorBannerHelper.dismissErrorBanner(errorBanner);


        Intent intent = new Intent(getActivity(), TmxEventTicketsView.class);
        Bundle bundle = new Bundle();
        // The tickets activity gets both current tokens and the selected event as a Parcelable
        // under fixed keys.
        bundle.putString("host_access_token",
                TokenManager.getInstance(mContext).getAccessToken(BackendName.HOST));
        bundle.putString("archtics_access_token",
                TokenManager.getInstance(mContext).getAccessToken(BackendName.ARCHTICS));
        bundle.putParcelable("selected_event",
                eventInfo);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    // ======================= Implement OnErrorCallback ========================================//
    @Override
    public void onError(final TmxNotificationInfoView.NotificationInfoState errorCondition) {
        Bundle args = new Bundle();
        args.putString("error_type_key", "event_list_error");
        args.putSerializable("notification_info_state_key", errorCondition);

        final TmxNotificationInfoView errorView = TmxNotificationInfoView.newInstance(args);
        // Only offline, generic and zero-tickets errors retry by re-running refreshView. Other
        // states do nothing on retry.
        errorView.setRetryCallback(new TmxNotificationInfoView.RetryCallback() {
            @Override
            public void onRetry(TmxNotificationInfoView.NotificationInfoState errorCondition) {
                switch(errorCondition){
                    case OFFLINE_ERROR:
                    case GENERIC_ERROR:
                    case ZERO_TICKETS_ERROR:
                        mPresenter.refreshView(MainView.this, CommonUtils.checkIfTmApp(mContext), CommonUtils.checkIfLnApp(mContext));
                        break;
                    default:

                        break;
                }
            }
        });


        // Replaces the container content with the error view under the tag "ErrorView". While it
        // is visible, getSdkState reports Unknown.
        if (isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, errorView, "ErrorView")
                    .commitAllowingStateLoss();
        }
    }



    //=========== ERROR MANAGEMENT PORTION OF MAIN VIEW ===========================================//

    public void displayErrorBanner(final ErrorBannerHelper.ErrorType errorType, long lastUpdatedTime, boolean showTicketSwap, final TmxSnackbar.TmxSnackbarCallback callback) {

        // Builds a banner anchored to the root view with a vertical shift of 0, then passes it to
        // the common overload.
        TmxSnackbar errorBanner = ErrorBannerHelper.makeErrorBanner((ViewGroup)mView, errorType, lastUpdatedTime, showTicketSwap, callback, 0);
        displayErrorBanner(errorBanner);

    }

    public void displayErrorBanner(String text1, String text2, TmxSnackbar.ButtonType buttonType, int vShift) {

        // Builds a plain two-text banner with the caller's button type and shift, then hands it to
        // the common overload.
        TmxSnackbar errorBanner = TmxSnackbar.make((ViewGroup)mView, text1, text2, buttonType, vShift);
        displayErrorBanner(errorBanner);
    }

    public void displayErrorBanner(TmxSnackbar banner){
        // The old banner is removed first. In the Login state the old banner is therefore gone,
        // and the new one is neither shown nor stored.
        hideErrorBanner();

        SDKState state = getSdkState();
        // No error banner while logging in
        if (state == SDKState.Login) {
            return;
        }

        errorBanner = banner;
        if (errorBanner != null) {
            // A null banner leaves the field null, so nothing is shown.
            errorBanner.show((ViewGroup)mView);
        }
    }

    public void hideErrorBanner() {
        // Nulling the field after dismiss keeps repeated calls from dismissing the same banner
        // twice.
        if (errorBanner != null) {
            errorBanner.dismiss();
            errorBanner = null;
        }
    }


    public void showReloginDialog(final BackendName mBackendName) {

        PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
        // The state is read through PresenceSDK and is passed along with the alert.
        final SDKState sdkState = presenceSDK.getSdkState();


        // When tickets are shown, let the tickets view present the failure dialog
        if(TmxEventTicketsView.isTicketsShown){
            // While the tickets view is showing, the failure goes out as a local in-process
            // broadcast for that view to present. Otherwise this view shows the alert on its
            // activity.
            Intent intent = new Intent();
            intent.setAction(FAILURE_DIALOG_BROADCAST);
            intent.putExtra(FAILURE_DIALOG_PARAM_BACKEND, mBackendName + "");
            intent.putExtra(FAILURE_DIALOG_PARAM_STATE, sdkState + "");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        }
        else{
            TmxSessionExpiredAlert.showFailureAlertDialog(getActivity(), mBackendName, sdkState);
        }

    }


    // Handle Back button
    public boolean handleBackInsideFragment(){

        // Returns true only when the visible entrance fragment consumes Back. Any other case, or
        // no visible fragment, returns false.
        Fragment fr = getVisibleFragment();
        if(fr == null){
            return false;
        }

        if(fr instanceof FederatedEntranceView){
           return ((FederatedEntranceView) fr).handleBack();
        }

        return false;
    }
}
