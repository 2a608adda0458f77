/*
 * Decides, at startup or refresh, which screen the main view shows, based on the login state that
 * MainModel reports for the HOST and ARCHTICS backends. refreshView either starts a token refresh
 * and stops, or loads the entry screen, or loads the event list with whatever valid tokens exist.
 * launchLogin maps the model's login type onto one view launch method.
 */
package com.dranotix.presencesdk;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

class TmxMainPresenter
        extends BasePresenter<MainContract.View>
        implements MainContract.Presenter {
    private static final String TAG = TmxMainPresenter.class.getSimpleName();

    /**
     * Holds the login state and token store; it is set once in the constructor and every decision
     * here reads it.
     */
    private MainModel mModel;

    TmxMainPresenter(MainModel model) {
        super();
        mModel = model;
    }

    @Override
    public void refreshView(PresenceLoginListener listener, boolean isTMApp, boolean isLNApp) {
        // With no attached view there is nothing to update, so the call ends before any token work
        // starts.
        if (getView() == null) {
            Log.e(MainView.TAG, "MainPresenter.refreshView() MainView is null");
            return;
        }

        // An empty string means there is no usable token, and isEmpty checks on these values
        // decide the branch at the end.
        String hostToken = "";
        String archticsToken = "";
        boolean refreshLaunched = false;

        //if it's loggedIn, simple need to get the previously saved token
        //but if it's not loggedIn, need to check with server to refresh token otherwise
        if (mModel.isLoggedIn(TMLoginApi.BackendName.HOST)) {
            hostToken = mModel.getAccessToken(TMLoginApi.BackendName.HOST);
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.HOST))) {
            Log.d("FederatedLoginAPI", "Host has logged in before, but token is expired -> refresh Host token");
            mModel.refreshAccessToken(TMLoginApi.BackendName.HOST, listener);
            refreshLaunched = true;
        }

        if (mModel.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            archticsToken = mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS))) {
            Log.d("FederatedLoginAPI", "Archtics has logged in before, but token is expired -> refresh Archtics token");
            mModel.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, listener);
            refreshLaunched = true;
        }

        // For example, if HOST is logged in but ARCHTICS has a stale token, a refresh starts and
        // this return skips loading any screen, even with a valid host token.
        if (refreshLaunched) {
            Log.d(TAG, "refreshLaunched...");
            return;
        }

        if (mModel.isEmpty(hostToken) && mModel.isEmpty(archticsToken)) {
            //go back to starting point
            if (!isTMApp && !isLNApp) {
                Log.d(TAG, "MainView.starting login!");
                getView().loadEntrance();
            }
        } else {
            //go to eventlist!
            Log.d(TAG, "MainView.starting EventList!");
            if (!mModel.isEmpty(archticsToken)) {
                //guarantee to update info of Archtics user from server
                Log.d(TAG, "been Logged into Archtics previously. Refresh userInfo for Archtics from server");
                mModel.forceGetArchticsUserInfoFromServer();
            }
            // One of the two tokens may still be empty here; the event list receives both as they
            // are.
            getView().loadEventList(hostToken, archticsToken);
        }
    }

    @Override
    public void launchLogin() {
        MainModel.BackendLogin backendLogin = mModel.getTypeOfLogin();
        // A login type not listed in these cases makes no view call.
        switch (backendLogin.getLogin()) {
            case MODERN_ACCOUNTS_QUICK_LOGIN:
                getView().launchModernAccountsQuickLogin(backendLogin.getBackendName());
                break;
            case MODERN_ACCOUNTS:
                getView().launchModernAccounts();
                break;
            case DUAL_IDENTITY:
                getView().launchDualLogin();
                break;
            case FEDERATED:
                getView().launchFederated();
                break;
        }
    }
}
