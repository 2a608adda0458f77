/*
 * Drives a two-step federated sign-in screen. It validates the typed credentials and logs the same
 * email and password into both the HOST and ARCHTICS backends through FederatedLoginAPI. From the
 * pair of resulting account states it then shows an error, opens a second link-accounts page, or
 * hands off to the event list. On that second page a new password is retried against the HOST
 * account alone. The scenario field, set after the first login, decides whether the keyboard's
 * enter key repeats step one or step two. The view is held weakly and bound through setView, which
 * also registers a config listener that re-evaluates the sign-in button; unbindView removes that
 * listener.
 */
package com.dranotix.presencesdk.entrance;

import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FederatedEntrancePresenterImpl implements FederatedEntrancePresenter {
    private static final String TAG = FederatedEntrancePresenterImpl.class.getSimpleName();
    /**
     * Held weakly so the presenter does not keep a destroyed fragment alive; each callback
     * re-reads it through getView() and may get null.
     */
    private WeakReference<FederatedEntranceView> viewRef;
    /**
     * Starts at LOGIN and changes only in proceedToSecondPage; passwordEnterPressed and the log
     * lines in linkAccountsPressed read it.
     */
    private Scenario scenario = Scenario.LOGIN;
    /**
     * Obtained lazily on the first setView and reused afterwards; unbindView relies on setView
     * having set it.
     */
    private ConfigManager configManager;
    /**
     * Last values passed to updateSignInButton(String, String), kept so the config callbacks can
     * re-check the button without fresh input.
     */
    private String emailInput = "";
    private String passwordInput = "";

    enum Scenario {
        LOGIN, LINK_ACCOUNTS, RETRY_LOGIN_HOST;
    }

    @Override
    public void updateSignInButton(String email, String password) {
        this.emailInput = email;
        this.passwordInput = password;
        updateSignInButton();
    }

    /**
     * Both outcomes recompute the button, because its enabled state and the error text depend on
     * whether the config entry is present.
     */
    private PresenceSdkConfigListener configListener = new PresenceSdkConfigListener() {
        @Override
        public void onPresenceSdkConfigSuccessful() {
            updateSignInButton();
        }

        @Override
        public void onPresenceSdkConfigFailed(String errorMessage) {
            updateSignInButton(); // still need to update, just to display correct error message.
        }
    };

    @Override
    public void logInPressed(String email, String password) {
        // A cleared weak reference means there is no screen to validate against or report progress
        // to, so nothing is started.
        if (this.getView() == null) {
            Log.e(TAG, "FederatedLogin Log In pressed, but view is null.");
            return;
        }
        this.getView().hideKeyboard();

        // With true, a failing field shows its message and is marked, and the method returns
        // before any request is sent or progress is stored.
        if (!validateLoginData(email, password, true)) {
            return;
        }

        TMLoginApi loginApi = TMLoginApi.getInstance(this.getView().getContext());
        final FederatedLoginAPI federatedLogin = loginApi.federatedLogin;
        // Progress is set true here and reset only in proceedToEventsScreen, so a failed login or
        // an error leaves it true.
        FederatedLoginAPI.storeProgress(this.getView().getContext(), true);

        // Both entries carry identical credentials; afterwards each backend's result is looked up
        // again by name through findAccount.
        List<FederatedLoginAPI.OneLoginData> accs = new ArrayList<>();
        accs.add(new FederatedLoginAPI.OneLoginData(email, password, TMLoginApi.BackendName.HOST));
        accs.add(new FederatedLoginAPI.OneLoginData(email, password, TMLoginApi.BackendName.ARCHTICS));

        this.getView().showProgress(true);

        federatedLogin.loginAll(accs, new FederatedLoginAPI.LoginListener() {
            @Override
            public void onLoginCompleted() {
                // The callback can arrive after the screen is gone; in that case the progress
                // indicator is left as it was and no routing happens.
                if (FederatedEntrancePresenterImpl.this.getView() == null) {
                    Log.e(TAG, "FederatedLogin Success comes but view is null.");
                    return;
                }

                getView().showProgress(false);

                TMLoginApi.getInstance(getView().getContext());

                loginCompletedFlow();
            }

            // Login states: 1, 2, 4, 5 as reported by OneLoginData.getState(); 5 is a successful login
            void loginCompletedFlow() {
                // The two states are compared as a pair below, and the first matching branch wins.
                final int hostState = federatedLogin.findAccount(TMLoginApi.BackendName.HOST).getState();
                final int archticsState = federatedLogin.findAccount(TMLoginApi.BackendName.ARCHTICS).getState();

                Log.i(TAG, "FEDERATED LOGIN completed."
                        + "HOST: " + hostState
                        + " ARCHTICS: " + archticsState);

                // Neither backend reached state 5, so the login is reported as failed; for example
                // host 2 with archtics 1 lands here, and so does host 4 with archtics 4.
                if (hostState != 5
                        && archticsState != 5) {
                    FederatedLoginAPI.OneLoginData acc = federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
                    boolean showLockedDialog = false;
                    // Only the HOST account's error text decides between the locked message and
                    // the generic failure message.
                    if(acc != null && acc.error != null) {
                        // Any one of these three substrings anywhere in the error text selects the
                        // locked message.
                        if(acc.error.contains("PASSWORD_INVALID_1_ATTEMPTS_REMAINING") ||
                                acc.error.contains("PASSWORD_INVALID_2_ATTEMPTS_REMAINING") ||
                                acc.error.contains("ACCOUNT_LOCKED")) {
                            showLockedDialog = true;
                        }
                    }

                    if(showLockedDialog) {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_locked);
                    }
                    else {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_failed);
                    }
                } else if (hostState == 5
                        && archticsState == 5) {
                    // Both backends at 5: the link-accounts page opens, and a later password
                    // submit goes to linkAccountsPressed.
                    proceedToSecondPage(Scenario.LINK_ACCOUNTS);
                } else if (hostState == 2
                        && archticsState == 5) {
                    // Host 2 with archtics 5 also opens the second page, but the scenario marks it
                    // as a HOST retry; the request sent there is the same one.
                    proceedToSecondPage(Scenario.RETRY_LOGIN_HOST);
                } else if (hostState == 1
                        && archticsState == 5) {
                    // Host 1 with archtics 5, and below host 5 with archtics 1, both skip the
                    // second page and go straight to the event list.
                    proceedToEventsScreen();
                } else if (hostState == 5
                        && archticsState == 1) {
                    proceedToEventsScreen();
                } else if (hostState == 4
                        || archticsState == 4) {
                    // Reached only by pairs that the branches above missed. For example host 5
                    // with archtics 4 gets here, while host 4 with archtics 4 was already taken as
                    // a failure.
                    proceedToEventsScreen();
                } else {
                    // Any other pair, for example host 5 with archtics 2, is logged with readable
                    // state names and still proceeds to the event list.
                    Log.e(TAG, "FEDERATED LOGIN unknown logic case."
                            + "HOST: " + FederatedLoginAPI.OneLoginData.loginStateName(hostState)
                            + " ARCHTICS: " + FederatedLoginAPI.OneLoginData.loginStateName(archticsState));
                    proceedToEventsScreen();
                }
            }

            @Override
            public void onError(final String mess) {
                if (FederatedEntrancePresenterImpl.this.getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null. Error:" + mess);
                    return;
                }
                getView().showProgress(false);
                // Connectivity is checked first, so an offline device sees the no-connection
                // message instead of the generic one.
                if (!TmxNetworkUtil.isDeviceConnected(FederatedEntrancePresenterImpl.this.getView().getContext())) {
                    getView().showErrorMessage(R.string.presence_sdk_error_no_connection);
                    return;
                }

                // Both branches show the same unknown-error message; only the logging differs by
                // whether a message came back.
                if (!TextUtils.isEmpty(mess)) {
                    Log.e(TAG, "FEDERATED LOGIN request fails:" + mess);
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                } else {
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                }
            }
        });
    }

    @Override
    public void noThanksPressed() {
        PresenceEventAnalytics.sendAnalyticEvent(getView().getContext(),
                "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_NO_THANKS_BUTTON_PRESSED");
        // Only the HOST backend is logged out before moving on to the event list.
        TMLoginApi loginApi = TMLoginApi.getInstance(getView().getContext());
        loginApi.logOut(TMLoginApi.BackendName.HOST, false);
        this.getView().hideKeyboard();
        proceedToEventsScreen();
    }

    @Override
    public void linkAccountsPressed(String password) {
        PresenceEventAnalytics.sendAnalyticEvent(getView().getContext(),
                "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_BUTTON_PRESSED");
        this.getView().hideKeyboard();

        final TMLoginApi loginApi = TMLoginApi.getInstance(getView().getContext());

        // Only the password is checked here, because the request below reuses the HOST account
        // from the first step with just its password replaced.
        if (TextUtils.isEmpty(password)) {
            this.getView().showErrorMessage(R.string.presence_sdk_error_empty_password);
            this.getView().markPassword();
            return;
        }

        // The scenario affects only this log line; both cases send the same single-account request
        // below.
        if (scenario == Scenario.LINK_ACCOUNTS) {
            Log.d(TAG, "2nd page scenario => LINK_ACCOUNTS");
        } else if (scenario == Scenario.RETRY_LOGIN_HOST) {
            Log.d(TAG, "2nd page scenario => RETRY_LOGIN_HOST " + " Retrying HOST login with new password");
        }
        FederatedLoginAPI.OneLoginData acc = loginApi.federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
        // Without a HOST account there is nothing to retry, so the flow falls through to the event
        // list instead of showing an error.
        if (acc == null) {
            Log.e(TAG, "Could not found former HOST account, proceed to EventList (2)");
            proceedToEventsScreen();
            return;
        }

        // The found account object is updated in place and sent on its own, so the ARCHTICS result
        // from step one is not requested again.
        acc.setPassword(password);
        List<FederatedLoginAPI.OneLoginData> accs = new ArrayList<>();
        accs.add(acc);
        this.getView().showProgress(true);
        loginApi.federatedLogin.loginAll(accs, new FederatedLoginAPI.LoginListener() {
            @Override
            public void onLoginCompleted() {
                if (FederatedEntrancePresenterImpl.this.getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null.");
                    return;
                }
                getView().showProgress(false);
                final FederatedLoginAPI.OneLoginData acc = loginApi.federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
                if (acc == null) {
                    Log.e(TAG, "Could not found former HOST account, proceed to EventList (3)");
                    proceedToEventsScreen();
                    return;
                }
                // Any state other than 5 counts as failure. The user stays on this page with the
                // password field marked for another attempt.
                if (acc.getState() != 5) {
                    boolean showLockedDialog = false;

                    if(acc.error != null) {
                        if(acc.error.contains("PASSWORD_INVALID_1_ATTEMPTS_REMAINING") ||
                                acc.error.contains("PASSWORD_INVALID_2_ATTEMPTS_REMAINING") ||
                                acc.error.contains("ACCOUNT_LOCKED"))
                        {
                            showLockedDialog = true;
                        }
                    }

                    if (showLockedDialog) {
                        FederatedEntrancePresenterImpl.this.getView().showErrorMessage(R.string.presence_sdk_error_login_locked);
                    } else {
                        FederatedEntrancePresenterImpl.this.getView().showErrorMessage(R.string.presence_sdk_error_login_failed);
                    }

                    FederatedEntrancePresenterImpl.this.getView().markPassword();
                } else {
                    proceedToEventsScreen();
                }
            }

            @Override
            public void onError(final String mess) {
                if (FederatedEntrancePresenterImpl.this.getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null. Error:" + mess);
                    return;
                }
                getView().showProgress(false);
                // Same error handling as the first step: the offline check comes first, then a
                // generic message whether or not text came back.
                if (!TmxNetworkUtil.isDeviceConnected(FederatedEntrancePresenterImpl.this.getView().getContext())) {
                    getView().showErrorMessage(R.string.presence_sdk_error_no_connection);
                    return;
                }

                if (!TextUtils.isEmpty(mess)) {
                    Log.e(TAG, "FederatedLoginFailed(linkAccount screen):" + mess);
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                } else {
                    Log.e(TAG, "FederatedLoginFailed(linkAccount screen): Unknown error");
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                }
            }
        });
    }

    @Override
    public void passwordEnterPressed(String login, String password) {
        // On the first page both fields are used; once on the second page only the password
        // matters, so the login text is dropped.
        if (scenario == Scenario.LOGIN) {
            logInPressed(login, password);
        } else {
            linkAccountsPressed(password);
        }
    }

    @Override
    public void forgotPasswordArchtics() {
        // The sliding panel is closed before leaving the screen so it is not still open on return.
        this.getView().hideSlidingPanel();
        EntranceView.launchForgotPasswordArchtics(this.getView().getContext());
    }

    @Override
    public void forgotPasswordHost() {
        this.getView().hideSlidingPanel();
        // Opens the same HOST web view as createAccountHost, but passes 20 where that method
        // passes 10.
        EntranceView.launchWebView(this.getView().getContext(), TMLoginApi.BackendName.HOST,
                20);
    }

    @Override
    public void createAccountArchtics() {
        this.getView().hideSlidingPanel();
        EntranceView.launchForgotPasswordArchtics(this.getView().getContext());
    }

    @Override
    public void createAccountHost() {
        this.getView().hideSlidingPanel();
        EntranceView.launchWebView(this.getView().getContext(), TMLoginApi.BackendName.HOST,
                10);
    }

    @Override
    public void forgotPasswordPressed() {
        // On the first page a sliding panel offers the choice of backend; on the link-accounts
        // page this goes straight to the HOST flow.
        if (!this.getView().isLinkAccountsPageDisplayed()) {
            this.getView().showSlidingPanelForgotPassword();
        } else {
            forgotPasswordHost();
        }
    }

    @Override
    public void createAccountPressed() {
        this.getView().showSlidingPanelCreateAccount();
    }

    @Override
    public void termsPressed() {
        EntranceView.showTermsAndConditions(this.getView().getContext());
    }

    @Override
    public void setView(FederatedEntranceView fragment) {
        // The fragment must be non-null on the first call, because its context is used right after
        // to obtain the ConfigManager.
        this.viewRef = new WeakReference<>(fragment);
        if (null == configManager){
            configManager = ConfigManager.getInstance(this.getView().getContext());
        }
        configManager.registerConfigListener(configListener);
    }

    @Override
    public void unbindView(FederatedEntranceView fragment) {
        // Only the listener is removed; the weak view reference stays until it is cleared or
        // replaced by the next setView.
        configManager.unregisterConfigListener(configListener);
    }

    @Override
    public FederatedEntranceView getView() {
        // Null until setView runs; afterwards it is null only once the fragment has been
        // collected.
        if (null == this.viewRef) {
            return null;
        }
        return this.viewRef.get();
    }

    /**
     * Checks run in order (empty email, email format, empty password), and the first failure
     * returns false, so at most one field is marked.
     */
    private boolean validateLoginData(String email, String password, boolean showErrorMessage) {
        if (TextUtils.isEmpty(email)) {
            if (showErrorMessage) {
                this.getView().showErrorMessage(R.string.presence_sdk_error_empty_email);
                this.getView().markEmail();
            }
            return false;
        }
        // an invalid email is only rejected when errors are shown
        if (!CommonUtils.isEmailValid(email) && showErrorMessage) {
            this.getView().showErrorMessage(R.string.presence_sdk_error_invalid_email);
            this.getView().markEmail();
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            if (showErrorMessage) {
                this.getView().showErrorMessage(R.string.presence_sdk_error_empty_password);
                this.getView().markPassword();
            }
            return false;
        }
        return true;
    }

    private void updateSignInButton(){
        boolean isApigeeEntryAvailable = this.configManager.isApigeeEntryPresent();
        // Short-circuits: without the config entry the button is disabled and the typed data is
        // not validated at all.
        boolean isLoginDataValid = isApigeeEntryAvailable && validateLoginData(emailInput, passwordInput, false);
        if (this.getView() == null) {
            Log.e(TAG, "FederatedLogin Log In pressed, but view is null.");
            return;
        }
        // With showErrorMessage false, a non-empty but badly formed email still enables the
        // button; the format is only enforced when Log In is pressed.
        this.getView().toggleSignInButton(isLoginDataValid);
        // A missing entry shows the pending message while a fetch is running and the unknown-error
        // message otherwise; the listener calls this again once the fetch ends.
        if (!isApigeeEntryAvailable) {
            if (configManager.fetchingApigeeDataInProgress()) {
                this.getView().showErrorMessage(R.string.presence_sdk_error_pending);
            }else {
                this.getView().showErrorMessage(R.string.presence_sdk_error_unknown);
            }
        }
    }

    private void proceedToSecondPage(Scenario scenario) {
        // Stored before the page is shown, so an enter press on the new page already routes to
        // linkAccountsPressed.
        this.scenario = scenario;
        this.getView().showLinkAccounts();
    }

    private void proceedToEventsScreen() {
        // The analytics action depends on which page is visible at hand-off, telling link-page
        // exits apart from direct exits after login.
        final String action = this.getView().isLinkAccountsPageDisplayed()
                ? "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_LINK_ACCOUNTS_SCREEN_DISMISSED"
                : "com.dranotix.presencesdk.eventanalytic.action.ACTION_FED_LOGIN_SCREEN_DISMISSED_AFTER_SUCCESS_LOGIN_NO_LINK";
        PresenceEventAnalytics.sendAnalyticEvent(getView().getContext(), action);

        // Clears the progress flag set in logInPressed before control passes to the event list.
        FederatedLoginAPI.storeProgress(this.getView().getContext(), false);
        TMLoginApi.getInstance(this.getView().getContext()).proceedToEventList();
    }
}
