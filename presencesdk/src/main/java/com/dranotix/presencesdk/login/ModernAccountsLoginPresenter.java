package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.util.Log;

/**
 * getView() is assumed attached everywhere except the asynchronous model callbacks, the only places
 * that check for null.
 */
class ModernAccountsLoginPresenter extends BasePresenter<ModernAccountsLoginContract.View>
        implements ModernAccountsLoginContract.Presenter {

    private static final String TAG = ModernAccountsLoginPresenter.class.getSimpleName();

    private ModernAccountsLoginModel mModel;

    ModernAccountsLoginPresenter(ModernAccountsLoginModel modernAccountsLoginModel) {
        mModel = modernAccountsLoginModel;
    }

    @Override
    public void startModernAccountsLogin() {
        getView().showModernAccountsLogin(mModel.getModernAccountsUri());
    }

    @Override
    public void handleDeepLink(String authorizationCode, boolean isOnline) {
        // Connectivity is checked first, so offline the offline error shows even when the code is
        // missing.
        if (isOnline) {
            if (authorizationCode != null && !authorizationCode.isEmpty()) {
                mModel.exchangeTokens(authorizationCode, this::manageExchangeTokenResult);
            } else {
                getView().displayLoginFailed();
            }
        } else {
            getView().displayOfflineError();
        }
    }

    @Override
    public void onRestartCalled() {
        //on return from the custom tabs we will call the onFinishLogin to deal
        // with when the user wants to cancel his login
        getView().onFinishLogin();
    }

    /**
     * On success the view finishes once user information returns, whatever its result. On failure
     * the dialog's OK finishes it.
     */
    public void manageExchangeTokenResult(boolean success) {
        if (success) {
            mModel.getUserInformation(result -> {
                if (getView() != null) {
                    getView().onFinishLogin();
                }
            });
        } else {
            Log.d(TAG, "Could not exchange token for modern accounts");
            if (getView() != null) {
                getView().displayLoginFailed();
            }
        }
    }

    @Override
    public void onDialogOkayTapped() {
        getView().onFinishLogin();
    }
}
