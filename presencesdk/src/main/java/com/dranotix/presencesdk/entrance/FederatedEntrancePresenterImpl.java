/*
 * Validates the credentials typed on the entrance screen and drives a two-page federated login
 * against the HOST and ARCHTICS backends. On the first page, log-in sends the same email and
 * password to both backends in one loginAll call. The listener then maps the pair of result states
 * to an error message, the second page or the events screen. The second page resubmits only the
 * HOST account with a new password. The scenario field, set only by proceedToSecondPage, decides
 * which of these flows the password field's Enter key starts, while emailInput and passwordInput
 * keep the latest typed text so updateSignInButton can re-validate it.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.VisibleForTesting;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * Checks entered data and enables the "Sign In" button if data are valid.
 * Button interaction. Acts as facade between View and Model - just redirects call from View to Model and get responses.
 */

public class FederatedEntrancePresenterImpl extends BasePresenter<FederatedEntranceContract.View>
        implements FederatedEntranceContract.Presenter {
    private static final String TAG = FederatedEntrancePresenterImpl.class.getSimpleName();

    /**
     * Flow handled by the password field: the first login page, or the second page
     * for linking accounts or retrying the HOST login.
     */
    enum Scenario {
        LOGIN,
        LINK_ACCOUNTS,
        RETRY_LOGIN_HOST
    }
    /**
     * Starts at LOGIN and changes only in proceedToSecondPage, which routes later Enter presses to
     * the second-page flow.
     */
    private Scenario scenario = Scenario.LOGIN;
    /**
     * Empty rather than null, so validating before the first text change fails at the empty-email
     * check.
     */
    private String emailInput = "";
    private String passwordInput = "";

    private FederatedEntranceModel mModel;

    public FederatedEntrancePresenterImpl(FederatedEntranceModel model) {
        mModel = model;
    }

    @Override
    public void credentialsTextChanged(String email, String password, boolean isApiGeeEntryAvailable) {
        // Stored before updateSignInButton is called, because that method validates these fields
        // rather than its arguments.
        emailInput = email;
        passwordInput = password;
        updateSignInButton(isApiGeeEntryAvailable);
    }

    @Override
    public void logInPressed(String email, String password, FederatedLoginAPI federatedLogin) {
        if (getView() == null) {
            Log.e(TAG, "FederatedLogin Log In pressed, but view is null.");
            return;
        }

        // The keyboard is hidden even when validation below fails and returns.
        getView().hideKeyboard();
        // Passes true, so a failing check also shows its error message and marks the offending
        // field.
        if (!validateLoginData(email, password, true)) {
            return;
        }

        getView().storeFederatedLoginAPIprogress();

        // Both entries share the same credentials, and only the backend differs; the listener
        // later looks each one up with findAccount.
        List<FederatedLoginAPI.OneLoginData> accs = new ArrayList<>();
        accs.add(new FederatedLoginAPI.OneLoginData(email, password, TMLoginApi.BackendName.HOST));
        accs.add(new FederatedLoginAPI.OneLoginData(email, password, TMLoginApi.BackendName.ARCHTICS));
        getView().showProgress(true);
        // Callbacks may arrive after the view has detached, so each one checks getView for null
        // first.
        federatedLogin.loginAll(accs, new FederatedLoginAPI.LoginListener() {
            @Override
            public void onLoginCompleted() {
                if (getView() == null) {
                    Log.e(TAG, "FederatedLogin Success comes but view is null.");
                    return;
                }
                getView().showProgress(false);
                loginCompletedFlow();
            }

            // The checks run top-down, and the first match wins. For example, HOST
            // STATE_FAILED_PASSWORD with ARCHTICS STATE_SUCCESS skips the all-failed and
            // both-succeeded checks and reaches RETRY_LOGIN_HOST.
            void loginCompletedFlow() {
                final int hostState = federatedLogin.findAccount(TMLoginApi.BackendName.HOST).getState();
                final int archticsState = federatedLogin.findAccount(TMLoginApi.BackendName.ARCHTICS).getState();
                Log.i(TAG, "FEDERATED LOGIN completed." +
                        "HOST: " + hostState +
                        " ARCHTICS: " + archticsState);

                // Neither backend succeeded. The message depends only on the HOST error text: a
                // text containing one of the few-attempts-left or locked markers gets the locked
                // message, and anything else gets the generic failure.
                if (hostState != FederatedLoginAPI.OneLoginData.STATE_SUCCESS && archticsState != FederatedLoginAPI.OneLoginData.STATE_SUCCESS) {
                    final FederatedLoginAPI.OneLoginData acc = federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
                    if (acc != null &&
                            acc.error != null &&
                            (acc.error.contains("PASSWORD_INVALID_1_ATTEMPTS_REMAINING") ||
                                    acc.error.contains("PASSWORD_INVALID_2_ATTEMPTS_REMAINING") ||
                                    acc.error.contains("ACCOUNT_LOCKED"))) {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_locked);
                    } else {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_failed);
                    }
                    return;
                }

                // With both backends signed in, the user is sent to the link-accounts page.
                if (hostState == FederatedLoginAPI.OneLoginData.STATE_SUCCESS && archticsState == FederatedLoginAPI.OneLoginData.STATE_SUCCESS) {
                    proceedToSecondPage(Scenario.LINK_ACCOUNTS);
                    return;
                }

                // The all-failed case has already returned, so ARCHTICS succeeded here; the user
                // is offered a HOST retry with another password.
                if (hostState == FederatedLoginAPI.OneLoginData.STATE_FAILED_PASSWORD) {
                    proceedToSecondPage(Scenario.RETRY_LOGIN_HOST);
                    return;
                }

                // ARCHTICS succeeded here as well, and the user goes straight on to the events
                // screen without linking.
                if (hostState == FederatedLoginAPI.OneLoginData.STATE_FAILED_USER) {
                    getView().proceedToEventsScreen();
                    return;
                }

                if (hostState == FederatedLoginAPI.OneLoginData.STATE_SUCCESS && archticsState == FederatedLoginAPI.OneLoginData.STATE_FAILED_USER) {
                    getView().proceedToEventsScreen();
                    return;
                }

                // Any remaining combination with neither state STATE_FAILED_USERINFO is logged as
                // unexpected, but it still proceeds to the events screen.
                if (hostState != FederatedLoginAPI.OneLoginData.STATE_FAILED_USERINFO && archticsState != FederatedLoginAPI.OneLoginData.STATE_FAILED_USERINFO) {
                    Log.e(TAG, "FEDERATED LOGIN unknown logic case." +
                            "HOST: " + FederatedLoginAPI.OneLoginData.loginStateName(hostState) +
                            " ARCHTICS: " + FederatedLoginAPI.OneLoginData.loginStateName(archticsState));
                    getView().proceedToEventsScreen();
                    return;
                }

                // Reached when either backend reports STATE_FAILED_USERINFO.
                getView().proceedToEventsScreen();
            }

            @Override
            public void onError(String message) {
                if (getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null. Error:" + message);
                    return;
                }
                getView().showProgress(false);

                // Connectivity is checked first, so when offline the no-connection message
                // replaces any error text.
                if (!getView().isDeviceConnected()) {
                    getView().showErrorMessage(R.string.presence_sdk_error_no_connection);
                    return;
                }

                // The message text is only logged, and the user sees the unknown-error message
                // whether or not the text is empty.
                if (!mModel.isEmpty(message)) {
                    Log.e(TAG, "FEDERATED LOGIN request fails:" + message);
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                } else {
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                }
            }
        });
    }

    @Override
    public void noThanksPressed(TMLoginApi loginApi) {
        // Logs out the HOST session before leaving for the events screen.
        loginApi.logOut(TMLoginApi.BackendName.HOST);
        getView().hideKeyboard();
        getView().proceedToEventsScreen();
    }

    /**
     * Handles the second page for both LINK_ACCOUNTS and RETRY_LOGIN_HOST. The request is the same
     * in both cases, and the scenario only changes the log line.
     */
    @Override
    public void linkAccountsPressed(String password, FederatedLoginAPI federatedLogin) {
        getView().hideKeyboard();

        // Only emptiness is checked here, since no email is entered on this page.
        if (mModel.isEmpty(password)) {
            getView().showErrorMessage(R.string.presence_sdk_error_empty_password);
            getView().markPassword();
            return;
        }

        if (scenario == Scenario.LINK_ACCOUNTS) {
            Log.d(TAG, "2nd page scenario => LINK_ACCOUNTS");
        } else if (scenario == Scenario.RETRY_LOGIN_HOST) {
            Log.d(TAG, "2nd page scenario => RETRY_LOGIN_HOST  Retrying HOST login with new password");
        }

        // Reuses the HOST account object left in federatedLogin by the first-page loginAll;
        // without one there is nothing to retry.
        final FederatedLoginAPI.OneLoginData acc = federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
        if (acc == null) {
            Log.e(TAG, "Could not found former HOST account, proceed to EventList (2)");
            getView().proceedToEventsScreen();
            return;
        }

        // The new password is set on that stored object, so the single-entry loginAll below sends
        // it, and ARCHTICS is not contacted again.
        acc.setPassword(password);

        List<FederatedLoginAPI.OneLoginData> accs = new ArrayList<>();
        accs.add(acc);

        getView().showProgress(true);
        federatedLogin.loginAll(accs, new FederatedLoginAPI.LoginListener() {
            @Override
            public void onLoginCompleted() {
                if (getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null.");
                    return;
                }
                getView().showProgress(false);

                final FederatedLoginAPI.OneLoginData acc = federatedLogin.findAccount(TMLoginApi.BackendName.HOST);
                if (acc == null) {
                    Log.e(TAG, "Could not found former HOST account, proceed to EventList (3)");
                    getView().proceedToEventsScreen();
                    return;
                }

                // On failure the user stays on the page with the password field marked, and the
                // locked-versus-failed message uses the same HOST error markers as the first page.
                if (acc.getState() != FederatedLoginAPI.OneLoginData.STATE_SUCCESS) {
                    if ( acc.error != null &&
                            (acc.error.contains("PASSWORD_INVALID_1_ATTEMPTS_REMAINING") ||
                                    acc.error.contains("PASSWORD_INVALID_2_ATTEMPTS_REMAINING") ||
                                    acc.error.contains("ACCOUNT_LOCKED"))) {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_locked);
                    } else {
                        getView().showErrorMessage(R.string.presence_sdk_error_login_failed);
                    }
                    getView().markPassword();
                    return;
                }

                getView().proceedToEventsScreen();
            }

            @Override
            public void onError(String message) {
                if (getView() == null) {
                    Log.e(TAG, "FederatedLogin Error comes but view is null. Error:" + message);
                    return;
                }
                getView().showProgress(false);
                // Error handling mirrors the first-page listener: the no-connection message when
                // offline, otherwise the unknown-error message.
                if (!getView().isDeviceConnected()) {
                    getView().showErrorMessage(R.string.presence_sdk_error_no_connection);
                    return;
                }

                if (!mModel.isEmpty(message)) {
                    Log.e(TAG, "FederatedLoginFailed(linkAccount screen):" + message);
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                } else {
                    Log.e(TAG, "FederatedLoginFailed(linkAccount screen): Unknown error");
                    getView().showErrorMessage(R.string.presence_sdk_error_unknown);
                }
            }
        });
    }

    @Override
    public void passwordEnterPressed(String login, String password, FederatedLoginAPI federatedLogin) {
        // In LOGIN, Enter runs the full two-backend log-in. On the second page it submits the
        // password and then sends the analytics event, even when linkAccountsPressed rejected an
        // empty password.
        if (scenario == Scenario.LOGIN) {
            logInPressed(login, password, federatedLogin);
        } else {
            linkAccountsPressed(password, federatedLogin);
            getView().sendToAnalyticsPasswordPressed();
        }
    }

    @Override
    public void forgotPasswordArchtics() {
        // Each of these four handlers only closes the sliding panel.
        getView().hideSlidingPanel();
    }

    @Override
    public void forgotPasswordHost() {
        getView().hideSlidingPanel();
    }

    @Override
    public void createAccountArchtics() {
        getView().hideSlidingPanel();
    }

    @Override
    public void createAccountHost() {
        getView().hideSlidingPanel();
    }

    @Override
    public void forgotPasswordPressed() {
        // On the first page this opens the forgot-password panel. On the link-accounts page it
        // closes the panel through forgotPasswordHost and opens the web view instead.
        if (!getView().isLinkAccountsPageDisplayed()) {
            getView().showSlidingPanelForgotPassword();
        } else {
            forgotPasswordHost();
            getView().launchWebViewForgotPassword();
        }
    }

    @Override
    public void createAccountPressed() {
        getView().showSlidingPanelCreateAccount();
    }

    @VisibleForTesting
    boolean validateLoginData(String email, String password, boolean showErrorMessage) {
        if (mModel.isEmpty(email)) {
            if (showErrorMessage) {
                getView().showErrorMessage(R.string.presence_sdk_error_empty_email);
                getView().markEmail();
            }
            return false;
        }
        if (!mModel.isEmailValid(email)) {
            if (showErrorMessage) {
                getView().showErrorMessage(R.string.presence_sdk_error_invalid_email);
                getView().markEmail();
            }
            return false;
        }
        if (mModel.isEmpty(password)) {
            if (showErrorMessage) {
                getView().showErrorMessage(R.string.presence_sdk_error_empty_password);
                getView().markPassword();
            }
            return false;
        }
        return true;
    }

    @Override
    public void updateSignInButton(boolean isApiGeeEntryAvailable) {
        // Short-circuits, so validation is skipped when the API entry is unavailable and the
        // button stays disabled.
        boolean isLoginDataValid = isApiGeeEntryAvailable && validateLoginData(emailInput, passwordInput, false);
        if(getView() == null) {
            Log.e(TAG, "FederatedLogin Log In pressed, but view is null.");
            return;
        }
        getView().toggleSignInButton(isLoginDataValid);
        // When the entry is unavailable, the unknown-error message is shown on each call as well
        // as the disabled button.
        if (!isApiGeeEntryAvailable) {
            getView().showErrorMessage(R.string.presence_sdk_error_unknown);
        }
    }

    /**
     * Sets the scenario before showing the page so that the next Enter press goes to
     * linkAccountsPressed.
     */
    private void proceedToSecondPage(Scenario scenario) {
        FederatedEntrancePresenterImpl.this.scenario = scenario;

        getView().showLinkAccounts();
    }
}
