/*
 * Contract between the federated entrance screen and its presenter. The view reports login,
 * linking, forgot-password, create-account and terms actions per backend, and binds or unbinds
 * itself through setView and unbindView.
 */
package com.dranotix.presencesdk.entrance;

public interface FederatedEntrancePresenter {

    void logInPressed(String userName, String password);

    void noThanksPressed();

    void linkAccountsPressed(String userName);

    void forgotPasswordPressed();

    void createAccountPressed();

    void termsPressed();

    void setView(FederatedEntranceView view);

    void unbindView(FederatedEntranceView view);

    FederatedEntranceView getView();

    void passwordEnterPressed(String userName, String password);

    void forgotPasswordArchtics();

    void forgotPasswordHost();

    void createAccountArchtics();

    void createAccountHost();

    void updateSignInButton(String userName, String password);
}
