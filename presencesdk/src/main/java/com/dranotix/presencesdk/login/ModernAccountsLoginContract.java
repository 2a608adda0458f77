/*
 * Links the login screen to its presenter. The activity implements View, and
 * ModernAccountsLoginPresenter implements Presenter and drives the View callbacks.
 */
package com.dranotix.presencesdk.login;

interface ModernAccountsLoginContract {

    interface View {
        void showModernAccountsLogin(String modernAccountsLoginUri);

        void displayOfflineError();

        void displayLoginFailed();

        void onFinishLogin();
    }

    interface Presenter {
        void startModernAccountsLogin();

        void handleDeepLink(String authorizationCode, boolean isOnline);

        void onRestartCalled();

        void onDialogOkayTapped();
    }
}
