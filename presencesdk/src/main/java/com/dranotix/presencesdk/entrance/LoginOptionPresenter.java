/*
 * Presenter that holds a TMLoginApi and an optional LoginOptionView; onTakeView attaches the view,
 * and each sign-in choice either calls the API or logs a warning.
 */
package com.dranotix.presencesdk.entrance;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

class LoginOptionPresenter {
    private final String TAG = getClass().getSimpleName();

    private TMLoginApi mLoginApi;

    @Nullable
    private LoginOptionView mView;

    LoginOptionPresenter(TMLoginApi loginApi) {
        mLoginApi = loginApi;
    }

    void onTakeView(LoginOptionView view) {
        mView = view;
        refreshView();
    }

    private void refreshView() {

    }

    /**
     * Starts login on the HOST backend, passing null as the second argument.
     */
    void signIntoTicketmaster() {
        mLoginApi.logIn(TMLoginApi.BackendName.HOST, null);
    }

    @SuppressLint("ShowToast")
    void signIntoTeamAccount() {
        Log.w(TAG, "Feature not yet implemented");
    }

}
