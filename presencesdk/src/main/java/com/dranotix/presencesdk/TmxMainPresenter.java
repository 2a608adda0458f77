/*
 * Picks what the main screen shows from the host and Archtics tokens held by the model, and starts
 * the login flow the model reports. refreshView returns early without a view. It starts a refresh
 * for each backend whose cached token has expired, and loads nothing further in that pass if any
 * refresh began. Otherwise it shows the event list when either token is valid, or the login
 * entrance when neither is and isTMApp and isLNApp are both false. launchLogin maps the model's
 * login type to one view launcher.
 */
package com.dranotix.presencesdk;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

class TmxMainPresenter extends BasePresenter<MainContract.View> implements MainContract.Presenter {
    private static final String TAG = TmxMainPresenter.class.getSimpleName();

    private MainModel mModel;

    TmxMainPresenter(MainModel model) {
        mModel = model;
    }

    @Override
    public void refreshView(PresenceLoginListener listener, boolean isTMApp, boolean isLNApp) {
        if (getView() == null) {
            Log.e(MainView.TAG, "MainPresenter.refreshView() MainView is null");
            return;
        }

        // Tokens stay empty for a backend that is not logged in, which the later checks treat as
        // no session.
        String hostToken = "", archticsToken = "";
        boolean refreshLaunched = false;
        if (mModel.isLoggedIn(TMLoginApi.BackendName.HOST)) {
            hostToken = mModel.getAccessToken(TMLoginApi.BackendName.HOST);
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.HOST))){
            // Cached token... but it's expired
            Log.d("FederatedLoginAPI", "Host has logged in before, but token is expired -> refresh Host token");
            mModel.refreshAccessToken(TMLoginApi.BackendName.HOST, listener);
            refreshLaunched = true;
        }

        if (mModel.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            archticsToken = mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS))){
            // Cached token... but it's expired
            Log.d("FederatedLoginAPI", "Archtics has logged in before, but token is expired -> refresh Archtics token");
            mModel.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, listener);
            refreshLaunched = true;
        }

        // Returning here skips loading even when the other backend is valid. For example, host
        // logged in but Archtics expired starts the Archtics refresh and shows nothing now.
        if (refreshLaunched) {
            Log.d(TAG, "refreshLaunched...");
            return;
        }

        // With both tokens empty and either isTMApp or isLNApp true, nothing is loaded.
        if (mModel.isEmpty(hostToken) && mModel.isEmpty(archticsToken)) {
            if (!isTMApp && !isLNApp) {
                Log.d(TAG, "MainView.starting login!");
                getView().loadEntrance();
            }
        } else {
            Log.d(TAG, "MainView.starting EventList!");
            if (!mModel.isEmpty(archticsToken)) {
                Log.d(TAG, "been Logged into Archtics previously. Refresh userInfo for Archtics from server");
                // "force" Archtics user info to update from server
                mModel.forceGetArchticsUserInfoFromServer();
            }
            // One of the two tokens may be an empty string here.
            getView().loadEventList(hostToken, archticsToken);
        }
    }

    @Override
    public void launchLogin() {
        MainModel.BackendLogin backendLogin = mModel.getTypeOfLogin();
        // A login type not covered by a case launches nothing.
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
            case IDENTITY:
                getView().launchIdentity();
                break;
            case SPORTSXR:
                getView().launchSportsXR();
                break;
        }
    }
}
