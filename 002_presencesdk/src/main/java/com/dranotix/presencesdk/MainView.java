/*
 * Hosts the SDK's screens as child fragments in one container: the entrance or login screen, the
 * event list and a full-screen error view. It also starts the dual-login and ticket activities and
 * shows error banners, terms-of-use, relogin and game-day dialogs. It acts as the login listener:
 * callbacks posted through its Handler decide whether to show the entrance, load the event list or
 * reload after a relogin. The relogin fields are shared on the TMLoginApi singleton. getSdkState
 * reads static flags of other screens, then the visible child fragment, and the banner code uses
 * that state. onCreate registers the listener and builds the presenter, onViewCreated hands the
 * view to the presenter, and onDestroy unregisters and drops pending posts.
 */
package com.dranotix.presencesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.common.TmxErrorCallback;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.GameDayDialogFragment;
import com.dranotix.presencesdk.customui.TmxSnackbar;
import com.dranotix.presencesdk.entrance.EntranceView;
import com.dranotix.presencesdk.entrance.FederatedEntrancePresenter;
import com.dranotix.presencesdk.entrance.FederatedEntrancePresenterImpl;
import com.dranotix.presencesdk.entrance.FederatedEntranceView;
import com.dranotix.presencesdk.entrance.TermsOfUseDialogFragment;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListView;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.PresenceInternalLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxSessionExpiredAlert;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

/**
 * Implements the internal login listener, the event list's click callback and the error callback,
 * so login events, event selection and list errors all arrive here.
 */
public final class MainView extends Fragment implements PresenceInternalLoginListener,
    TmxEventListView.OnListFragmentInteractionListener,
    TmxErrorCallback {

  /**
   * Used both as the fragment tag and as the back-stack entry name, so an inclusive pop by this
   * name removes earlier entrance entries.
   */
  public static final String FRAG_ENTRANCE = "EntranceFragment";
  private static final String FRAG_EVENTS = "EventListFragment";
  private static final String FRAG_DIALOG_TERMS = "TermsOfUseDialogFragment";
  private static final String TAG = MainView.class.getSimpleName();
  public static final String RELOGIN_TAG = "Relogin";

  /**
   * Local broadcast action used instead of a dialog here when the tickets screen is showing; its
   * two extras carry the backend and state as strings.
   */
  public static final String FAILURE_DIALOG_BROADCAST = "TmxEventTicketsView.failureDialogBroadcast";
  public static final String FAILURE_DIALOG_PARAM_BACKEND = "FailureDialogParamBACKEND";
  public static final String FAILURE_DIALOG_PARAM_STATE = "FailureDialogParamSTATE";

  public static final String GAMEDAY_DIALOG_BROADCAST = "TmxEventTicketsView.gamedayDialogBroadcast";
  private static final String PREF_GAMEDAY_LAST_SHOWED = "pref_gameday_dialog_last_showed_time";
  /**
   * Milliseconds, compared against a difference of System.currentTimeMillis values.
   */
  private static final long GAMEDAY_DIALOG_BLOCKED_PERIOD = 30000; //30 seconds

  private TmxMainPresenter mPresenter;
  private TMLoginApi mLoginApi;
  private ConfigManager mConfigManager;
  private UserInfoManager mUserInfoManager;
  /**
   * Login callbacks post their work here; with the no-arg constructor it uses the looper of the
   * thread that creates the fragment.
   */
  private final Handler mHandler = new Handler();

  /**
   * Forwarded to the tickets activity as the "allow_ticketstub_share" extra.
   */
  private boolean isSharingTicketStubEnabled = false;

  private View mView;
  private Context mContext;

  // Error banner
  private TmxSnackbar errorBanner;
  /**
   * Set when a relogin finishes outside the EventList state; the next onResume then clears the
   * relogin fields on TMLoginApi.
   */
  private boolean dropReloginFlag = false;

  // Game dialog
  private GameDayDialogFragment gameDayDialogFragment;

  public static MainView newInstance() {
    return new MainView();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLoginApi = TMLoginApi.getInstance(getContext());
    mConfigManager = ConfigManager.getInstance(getContext());
    mUserInfoManager = UserInfoManager.getInstance(getContext());
    mPresenter = new TmxMainPresenter(getContext());

    // Global flag set from the device's NFC check each time this fragment is created.
    TmxConstants.isPresenceEnabledDevice = PresenceEntry.shared.isNFCEnabled(getContext());
    // Checking if Federated Login is being interrupted
    if (getContext() != null && FederatedLoginAPI.hasLoginBeingInterrupted(getContext())) {
      Log.e("FederatedLoginAPI", "Federated Login being interrupted, logging out!");
      FederatedLoginAPI.storeProgress(getContext(), false);
      mLoginApi.logOutAll();
    }

    // Paired with unregisterLoginListener in onDestroy; without that, the singleton would keep
    // calling a destroyed fragment.
    mLoginApi.registerLoginListener(this);
    mContext = getContext();
    if (getActivity() != null) {
      // The SDK locks the host activity to portrait while this fragment exists.
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    Log.i(TAG,"Tmx sdk is starting.");

  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.presence_sdk_fragment_main, container, false);
    return mView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The presenter gets the view only after mView is inflated, because fragments are placed into
    // the container inside it.
    mPresenter.onTakeView(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops runnables posted by login callbacks so they do not run after destruction.
    mHandler.removeCallbacksAndMessages(null);
    mLoginApi.unregisterLoginListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Deferred reset from performReloadAfterRelogin, done once the user is back in front of this
    // fragment.
    if (dropReloginFlag) {
      dropReloginFlag = false;
      TMLoginApi api = TMLoginApi.getInstance(getContext());
      api.reloginPreviousBackend = null;
      api.reloginPreviousUser = null;
    }


  }

  public void loadEntrance() {

    // getChildFragmentManager throws when the fragment is not attached, so an unattached call does
    // nothing.
    if (!isAdded()) return;

    // Load "Entrance" fragment
    TMLoginApi.getInstance(getContext()).setEntranceStart();
    Fragment entranceView = getChildFragmentManager().findFragmentByTag(FRAG_ENTRANCE);
    // In dual-login mode no fragment is placed: a separate activity starts in dualLogin mode with
    // a countdown of 0 seconds, in a new task.
    boolean isDual = ConfigManager.getInstance(getContext()).mDualLoginIdentityEnabled;
    if (isDual) {
      Intent loginIntent = new Intent(getContext(), DualLoginView.class);
      loginIntent.putExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
      loginIntent.putExtra("simple_webView_LOGIN_MODE", DualLoginView.LoginMode.dualLogin.name());
      loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(loginIntent);
    } else {
      // Reuses an entrance fragment already registered under the tag; otherwise builds one with a
      // fresh presenter.
      if (entranceView == null) {
        FederatedEntrancePresenter presenter = new FederatedEntrancePresenterImpl();
        entranceView = FederatedEntranceView.getInstance(null, presenter);
      }
      FragmentManager fragmentManager = getChildFragmentManager();
      // popBackStackImmediate throws after state is saved, hence the guard. The inclusive pop
      // removes the entrance entry and everything above it, so the stack keeps a single entrance
      // entry.
      if (!fragmentManager.isStateSaved()) {
        fragmentManager.popBackStackImmediate(FRAG_ENTRANCE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
      // commitAllowingStateLoss lets this run after onSaveInstanceState, at the cost that the
      // change may be lost if the activity is restored.
      fragmentManager.beginTransaction()
          .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, entranceView, FRAG_ENTRANCE)
          .addToBackStack(FRAG_ENTRANCE)
          .commitAllowingStateLoss();
    }
  }

  void loadEventList(String p_idenToken, String u_idenToken) {
    if (!isAdded()) return;

    // When member info is dirty and a refetch starts, this call returns without placing the list.
    if (UserInfoManager.getInstance(getContext()).regetMemberInfoIfDirty()) {
      Log.d(TAG, "MemberInfo is dirty. Update MemberInfo before loading EventList.");
      return;
    }

    // Terms of use are checked against the stored ARCHTICS member info before the list is shown.
    UserInfoManager.MemberInfo memberInfo = mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
    UserInfoManager.getInstance(getContext()).checkTermsOfUse(memberInfo);

    // Load "Event List" fragment
    TmxEventListView eventsListFragment = TmxEventListView.newInstance(p_idenToken, u_idenToken);

    // Unlike the entrance, the list replaces the container without adding a back-stack entry.
    if (isAdded()) {
      getChildFragmentManager().beginTransaction()
          .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer,
                  eventsListFragment, FRAG_EVENTS)
          .commitAllowingStateLoss();
    }
  }


  /**
   * The checks run in a fixed priority. For example, if the transfer dialog and tickets flags are
   * both set, the result is Transfer. Only when no static flag is set does the visible child
   * fragment decide. Both entrance view types count as Login, and both dialog fragments count as
   * SystemDialog.
   */
  public SDKState getSdkState() {
    if (TmxTransferDialogView.isTransferDialogShown) {
      return SDKState.Transfer;
    } else if (TmxResaleDialogView.isReasaleDialogShown) {
      return SDKState.Resale;
    } else if (TmxEventTicketsView.isTicketsShown) {
      return SDKState.Tickets;
    } else if (IdentityLoginView.isIdentityLoginShown) {
      return SDKState.Login;
    } else if (DualLoginView.isDualLoginShown) {
      return SDKState.Login;
    } else {
      Fragment found = getVisibleFragment();

      if (found == null) {
        return SDKState.Unknown;
      } else if (found instanceof FederatedEntranceView || found instanceof EntranceView) {
        return SDKState.Login;
      } else if (found instanceof TmxEventListView) {
        return SDKState.EventList;
      } else if (found instanceof TermsOfUseDialogFragment) {
        return SDKState.SystemDialog;
      } else if (found instanceof GameDayDialogFragment) {
        return SDKState.SystemDialog;
      }
    }

    return SDKState.Unknown;
  }

  /**
   * Returns the last visible fragment in the manager's list order, or null when none is visible or
   * the lookup throws.
   */
  private Fragment getVisibleFragment() {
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

  /**
   * Matches a substring of the fully qualified class name, so "EventListView" matches
   * TmxEventListView. The last match in the list wins, and the result is null on no match or
   * failure.
   */
  Fragment getFragmentByClass(String className) {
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

  public void setSharingTicketStubEnabled(boolean sharingTicketStubEnabled) {
    isSharingTicketStubEnabled = sharingTicketStubEnabled;
  }

  /**
   * The dialog is added without a container and tagged, so getVisibleFragment can find it for
   * getSdkState.
   */
  public void showTermsOfUse(TermsOfUseDialogFragment.TermsOfUseListener listener) {
    if(getActivity() == null) {
      return;
    }
    TermsOfUseDialogFragment dialogFragment = TermsOfUseDialogFragment.newInstance();
    dialogFragment.setListener(listener);
    getChildFragmentManager().beginTransaction()
            .add(dialogFragment,FRAG_DIALOG_TERMS)
            .commitAllowingStateLoss();
  }

  // Internal login Listener methods
  @Override public void onLoginFailed(TMLoginApi.BackendName backendName, String string) {

    // The work is posted to the Handler and rechecks mView and isAdded when it runs. Apps not
    // detected as TM apps return to the entrance. The snackbar stays until OK is tapped. Analytics
    // records the failure with a null email.
    mHandler.post(new Runnable() {
      @Override public void run() {
        if (null != mView) {
          if (!isAdded()) {
            return;
          }
          if (!mConfigManager.checkIfTmApp()) {
            loadEntrance();
          }
          final Snackbar errorSnackBar = Snackbar.make(mView,
              getString(R.string.presence_sdk_login_error_member_info_failure_message),
              Snackbar.LENGTH_INDEFINITE);
          errorSnackBar.setAction(getString(R.string.presence_sdk_login_error_user_button_ok),
              new View.OnClickListener() {
                @Override public void onClick(View view) {
                  errorSnackBar.dismiss();
                }
              }).show();
          if (mContext != null && mContext.getApplicationContext() != null) {
            String clientId =
                    mConfigManager.getLoginConfiguration(backendName).getConsumerKey();
            PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi()
                    .trackLogin(backendName, null, clientId, false);
          }
        }
      }
    });
  }

  @Override public void onLoginCancelled(TMLoginApi.BackendName backendName) {

    // A cancel with no backend is ignored unless the entrance flow is running.
    if (backendName == null && !TMLoginApi.getInstance(getContext()).isEntrance)
      return;

    TMLoginApi loginApi = TMLoginApi.getInstance(getContext());
    // If the user is still not logged in, the entrance flow is marked complete anyway.
    if(!PresenceSDK.getPresenceSDK(getContext()).isLoggedIn()) {
      loginApi.setEntranceCompleted();
    }

    // A pending relogin is resolved even though the login was cancelled.
    if (loginApi.reloginPreviousBackend != null) {
      performReloadAfterRelogin();
    }

  }

  @Override public void onLoginMethodUsed(TMLoginApi.BackendName backendName,
      TMLoginApi.LoginMethod loginMethod) {

  }

  @Override public void onLoginForgotPasswordClicked(TMLoginApi.BackendName backendName) {

  }

  @Override public void onCacheCleared() {

  }

  @Override public void onMemberUpdated(TMLoginApi.BackendName backendName, @Nullable UserInfoManager.MemberInfo memberInfo) {

  }

  @Override public void onLogoutSuccessful(TMLoginApi.BackendName backendName) {

  }

  @Override public void onLogoutAllSuccessful() {

  }

  @Override public void onTokenRefreshed(TMLoginApi.BackendName backendName, String string) {

  }

  @Override public void onRefreshTokenFailed(TMLoginApi.BackendName backendName) {

  }

  @Override public void onLoginWindowDidDisplay(TMLoginApi.BackendName backendName) {

  }

  @Override public void onLoginSuccessful(TMLoginApi.BackendName backendName, String string) {

    // Only analytics happens here; the email is the empty string when no member info is stored for
    // that backend.
    mHandler.post(new Runnable() {
      @Override public void run() {
        TMLoginApi api = TMLoginApi.getInstance(getContext());
        if (null == api) {
          Log.d(TAG,"login api is null.");
          return;
        }
        if (mContext != null && mContext.getApplicationContext() != null) {
          String email;
          UserInfoManager.MemberInfo mi =
                  mUserInfoManager.getMemberInfoFromStorage(backendName);
          if (mi == null) {
            email = "";
          } else {
            email = mi.getEmail();
          }
          String clientId = mConfigManager.getLoginConfiguration(backendName).getConsumerKey();
          PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi()
              .trackLogin(backendName, email, clientId, true);
        }
      }
    });
  }

  /**
   * The entrance flag is updated before the isAdded check, so it is set even when the fragment is
   * detached.
   */
  @Override public void onLoginAllCompleted() {

    // Mark "Entrance" flag as done
    TMLoginApi.getInstance(getContext()).setEntranceCompleted();

    if (!isAdded()) return;

    TMLoginApi api = TMLoginApi.getInstance(getContext());
    if (null == api) {
      Log.d(TAG,"login api is null.");
      return;
    }

    Log.d("FederatedLoginAPI","Main View::onLoginAllCompleted() -> load EventList.");

    // A relogin in progress takes the compare-and-maybe-reload path. Otherwise the list loads with
    // the current HOST and ARCHTICS access tokens.
    if (api.reloginPreviousBackend != null ) {
      performReloadAfterRelogin();
    } else {
      loadEventList(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST),
              TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
    }
  }

  /**
   * Compares the email stored for the relogin backend with the user recorded before the relogin.
   * For example, "a" and "a" skip the reload. A different email, or no stored member info, reloads
   * the list.
   */
  private void performReloadAfterRelogin() {

    TMLoginApi api = TMLoginApi.getInstance(getContext());
    UserInfoManager.MemberInfo newInfo = mUserInfoManager.getMemberInfoFromStorage(api.reloginPreviousBackend);
    String currentUser = newInfo != null ? newInfo.getEmail() : null;
    String previousUser = api.reloginPreviousUser;

    // The relogin fields are cleared now only when the relogin started from the event list. From
    // any other state, clearing waits for the next onResume.
    if (api.reloginPreviousState != SDKState.EventList) {
      // Put off resetting the flags until we go back to EVENT State
      Log.d(RELOGIN_TAG, "MainView:: ReloginListener Cancelled - Postpone drop relogin flags");
      dropReloginFlag = true;
    } else {
      api.reloginPreviousBackend = null;
      api.reloginPreviousUser = null;
    }

    if (currentUser != null && currentUser.equals(previousUser)) {
      Log.d(RELOGIN_TAG, "MainView:: No need to reload after relogin");
    } else {
      Log.d(RELOGIN_TAG, "MainView:: reload EventList");
      loadEventList(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST),
              TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
    }


  }


  /**
   * Any open error banner is dismissed before the tickets activity starts. The activity receives
   * both access tokens, the selected event as a Parcelable and the ticket-stub sharing flag.
   */
  @Override public void onListFragmentInteraction(TmxEventListModel.EventInfo eventInfo) {

    ErrorBannerHelper.dismissErrorBanner(errorBanner); // Dismiss Error Banner

    Intent i = new Intent(getActivity(), TmxEventTicketsView.class);
    Bundle b = new Bundle();
    TMLoginApi.getInstance(getActivity());
    b.putString("host_access_token",
            TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
    b.putString("archtics_access_token",
            TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
    b.putParcelable("selected_event", eventInfo);
    b.putBoolean("allow_ticketstub_share",isSharingTicketStubEnabled);
    i.putExtras(b);
    startActivity(i);
  }

  // TmxErrorCallback interface
  @Override public void onError(TmxNotificationInfoView.NotificationInfoState errorCondition) {

    // Replaces the container with a full-screen error view. Retry re-runs the presenter's
    // onTakeView only for offline, generic and zero-tickets errors; other states ignore retry.
    Bundle args = new Bundle();
    args.putString("error_type_key", "event_list_error");
    args.putSerializable("notification_info_state_key", errorCondition);
    TmxNotificationInfoView errorView = TmxNotificationInfoView.newInstance(args);
    errorView.setRetryCallback(new TmxNotificationInfoView.RetryCallback() {
      @Override
      public void onRetry(TmxNotificationInfoView.NotificationInfoState errorCondition) {
        switch (errorCondition) {
          case OFFLINE_ERROR:
          case GENERIC_ERROR:
          case ZERO_TICKETS_ERROR:
            mPresenter.onTakeView(MainView.this);
            break;
          default:
            break;
        }
      }
    });

    if (isAdded()) {
      getChildFragmentManager().beginTransaction()
          .replace(R.id.presence_sdk_TmxMainAcitivy_FragmentContainer, errorView,
              "ErrorView")
          .commitAllowingStateLoss();
    }
  }


  /**
   * Builds a banner from the helper with a vertical shift of 0, then shows it through the shared
   * path.
   */
  public void displayErrorBanner(ErrorBannerHelper.ErrorType errorType, long lastUpdatedLong, boolean repeated,
      TmxSnackbar.TmxSnackbarCallback callback) {
    TmxSnackbar sb = ErrorBannerHelper.makeErrorBanner((ViewGroup)mView, errorType,
                                lastUpdatedLong, repeated, callback,0);
    displayErrorBanner(sb);
  }

  public void displayErrorBanner(String line1, String line2, TmxSnackbar.ButtonType buttonType, int vShift) {
    TmxSnackbar sb = TmxSnackbar.make((ViewGroup)mView, line1, line2, buttonType, vShift);
    displayErrorBanner(sb);
  }

    /**
     * The previous banner is always dismissed first. In the Login state the method returns after
     * that, leaving errorBanner null and nothing shown.
     */
    public void displayErrorBanner(final TmxSnackbar sb) {
        hideErrorBanner(); // Hide previous error banner
        // Do not post Error Banner when in Entrance Screen
        if (getSdkState() == SDKState.Login) {
            return;
        }

        errorBanner = sb;
        if (errorBanner != null) errorBanner.show((ViewGroup) mView);
    }

    public void hideErrorBanner() {
        if (errorBanner != null) {
            errorBanner.dismiss();
            errorBanner = null;
        }
    }

    /**
     * The state comes from PresenceSDK, not getSdkState here. While the tickets screen shows, the
     * alert is handed to it by broadcast, with the backend and state as strings ("null" if
     * absent). Otherwise the alert opens on this activity.
     */
    public void showReloginDialog(TMLoginApi.BackendName mBackendName) {
        SDKState state = PresenceSDK.getPresenceSDK(mContext).getSdkState();

        //If tickets dialog is showing, send the information back for display dialog in EventTickets.
        if (TmxEventTicketsView.isTicketsShown) {
            Intent intent = new Intent();
            intent.setAction(MainView.FAILURE_DIALOG_BROADCAST);
            intent.putExtra(MainView.FAILURE_DIALOG_PARAM_BACKEND, "" + mBackendName);
            intent.putExtra(MainView.FAILURE_DIALOG_PARAM_STATE, "" + state);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            TmxSessionExpiredAlert.showFailureAlertDialog(getActivity(), mBackendName, state);
        }
    }

    /**
     * The timestamp is logged before either path runs, so the blocked period also starts when only
     * the broadcast is sent. For example, if it was last shown at t, a call at t+20000 is skipped
     * and one at t+30000 proceeds.
     */
    public void showGameDayDialog() {
        // No crash
        if (getActivity() == null) return;

        // Never show more than once 30 seconds
        long now = System.currentTimeMillis();
        long last = ErrorBannerHelper.getLastUpdate(PREF_GAMEDAY_LAST_SHOWED);
        if (now - last < GAMEDAY_DIALOG_BLOCKED_PERIOD) return;
        ErrorBannerHelper.logLastUpdate(PREF_GAMEDAY_LAST_SHOWED);

        //If tickets dialog is showing, send the information back for display dialog in EventTickets.
        if (TmxEventTicketsView.isTicketsShown) {
            Intent intent = new Intent();
            intent.setAction(MainView.GAMEDAY_DIALOG_BROADCAST);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            // The previous fragment is passed in and the returned one is stored for the next call.
            gameDayDialogFragment = GameDayDialogFragment.showGameDayDialog(gameDayDialogFragment, getActivity());
        }
    }

    /**
     * Only the federated entrance view can consume back. Any other visible fragment, or none,
     * returns false, leaving back handling to the caller.
     */
    public boolean handleBackInsideFragment() {
        boolean handled = false;
        Fragment fr = getVisibleFragment();
        if (fr == null) return false;

        if (fr instanceof FederatedEntranceView) {
            handled = ((FederatedEntranceView)fr).handleBack();
        }
        return handled;
    }
}
