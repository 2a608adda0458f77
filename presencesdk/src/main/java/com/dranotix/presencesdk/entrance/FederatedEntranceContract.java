/*
 * Declares the two sides of the federated entrance screen. The Presenter receives button presses
 * and text changes and runs the login flows. The View applies the results to the screen and
 * reports page and connectivity state back to the Presenter.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.StringRes;

import com.dranotix.presencesdk.login.FederatedLoginAPI;
import com.dranotix.presencesdk.login.TMLoginApi;

interface FederatedEntranceContract {

    interface Presenter {

        /**
         * Takes an email and password and submits them to both the HOST and ARCHTICS backends.
         */
        void logInPressed(String email, String password, FederatedLoginAPI federatedLogin);

        void noThanksPressed(TMLoginApi loginApi);

        /**
         * Takes only a password; the email comes from the HOST account stored by the earlier
         * log-in.
         */
        void linkAccountsPressed(String password, FederatedLoginAPI federatedLogin);

        void forgotPasswordPressed();

        void createAccountPressed();

        void passwordEnterPressed(String login, String password, FederatedLoginAPI federatedLogin);

        void forgotPasswordArchtics();

        void forgotPasswordHost();

        void createAccountArchtics();

        void createAccountHost();

        /**
         * Called on each edit so the sign-in button can be re-enabled or disabled.
         */
        void credentialsTextChanged(String email, String password, boolean isApiGeeEntryAvailable);

        void updateSignInButton(boolean isApiGeeEntryAvailable);
    }

    interface View {

        void hideKeyboard();

        void showProgress(boolean progressVisibility);

        void showErrorMessage(@StringRes int messageId);

        void markPassword();

        void hideSlidingPanel();

        /**
         * Chooses whether forgot-password opens a sliding panel or the web view.
         */
        boolean isLinkAccountsPageDisplayed();

        void showSlidingPanelForgotPassword();

        void showSlidingPanelCreateAccount();

        void markEmail();

        void toggleSignInButton(boolean enabled);

        void showLinkAccounts();

        void storeFederatedLoginAPIprogress();

        boolean isDeviceConnected();

        void proceedToEventsScreen();

        void sendToAnalyticsPasswordPressed();

        void launchWebViewForgotPassword();
    }
}
