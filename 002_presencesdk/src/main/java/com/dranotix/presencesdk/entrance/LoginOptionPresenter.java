/*
 * Holds a TMLoginApi and a nullable LoginOptionView. onTakeView stores the view and refreshes it,
 * and signIntoTicketmaster starts a login against the HOST backend through the TMLoginApi passed
 * to the constructor.
 */
package com.dranotix.presencesdk.entrance;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

class LoginOptionPresenter {

    private final String TAG = getClass().getSimpleName();

    @Nullable
    private LoginOptionView mView;

    private TMLoginApi mLoginApi;

    LoginOptionPresenter(TMLoginApi loginApi) {
        mLoginApi = loginApi;
    }

    void onTakeView(LoginOptionView view) {
        mView = view;
        refreshView();
    }

    private void refreshView() {
    }

    void signIntoTicketmaster() {
        mLoginApi.logIn(TMLoginApi.BackendName.HOST);
    }

    @SuppressLint("ShowToast")
    void signIntoTeamAccount() {
        Log.w(TAG, "Feature not yet implemented");
    }
}
