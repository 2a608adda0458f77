package com.dranotix.presencesdk;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

/**
 * Decides whether the main screen shows login or events, based on the stored host and Archtics
 * tokens.
 */
class TmxMainPresenter extends BasePresenter<MainContract.View> implements MainContract.Presenter {
    private static final String TAG = TmxMainPresenter.class.getSimpleName();
    private MainModel mModel;

    TmxMainPresenter(final MainModel model) {
        mModel = model;
    }

    /**
     * kick off refreshing view elements.
     * Expired tokens of a previous login are refreshed first.
     * IF not logged in yet -> show Entrance to login.
     * ELSE show the EventList for the current tokens.
     */
    @Override
    public void refreshView(final PresenceLoginListener loginListener,
                            boolean isTMUS, boolean isLN) {

        // Without a view nothing can be loaded, so no token refresh is started either.
        if (getView() == null) {
            Log.e(MainView.TAG, "MainPresenter.refreshView() MainView is null");
            return;
        }

        // Empty strings mean no usable token for that backend. They are filled only when
        // isLoggedIn confirms the token.
        String hostAccessToken = "";
        String archticsAccessToken = "";
        boolean refreshLaunched = false;
        // if hostAccessToken is still valid
        if (mModel.isLoggedIn(TMLoginApi.BackendName.HOST)) {
            hostAccessToken = mModel.getAccessToken(TMLoginApi.BackendName.HOST);
            // if has logged in previously but hostAccessToken is expired -> refresh it.
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.HOST))) {
            Log.d("FederatedLoginAPI", "Host has logged in before, but token is expired -> refresh Host token");
            // A stored but non-valid token means an earlier login. Such a token is refreshed
            // instead of asking the user to log in again.
            mModel.refreshAccessToken(TMLoginApi.BackendName.HOST, loginListener);
            refreshLaunched = true;
        }

        if (mModel.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            archticsAccessToken = mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
            // if has logged in previously but ArchticsAccessToken is expired -> refresh it.
        } else if (!mModel.isEmpty(mModel.getAccessToken(TMLoginApi.BackendName.ARCHTICS))) {
            Log.d("FederatedLoginAPI", "Archtics has logged in before, but token is expired -> refresh Archtics token");
            mModel.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, loginListener);
            refreshLaunched = true;
        }

        // Both backends may start a refresh in the same pass. If either one does, nothing is
        // loaded now, even when the other backend's token is valid. The result goes only to
        // loginListener.
        if (refreshLaunched) {
            Log.d(TAG, "refreshLaunched...");
            return;
        }

        if (mModel.isEmpty(hostAccessToken) && mModel.isEmpty(archticsAccessToken)) {
            // TMUS and LN apps get no entrance screen when neither backend is logged in.
            if (isTMUS || isLN) {
                // Nothing to show here for these apps.
            } else {
                Log.d(TAG, "MainView.starting login!");
                getView().loadEntrance();
            }
        } else {
            Log.d(TAG, "MainView.starting EventList!");
            // User info is fetched from the server only when the Archtics token is valid.
            if (!mModel.isEmpty(archticsAccessToken)) {
                Log.d(TAG, "been Logged into Archtics previously. Refresh userInfo for Archtics from server");
                mModel.forceGetArchticsUserInfoFromServer();
            }
            // One of the two tokens may be empty here; at least one is not.
            getView().loadEventList(hostAccessToken, archticsAccessToken);
        }
    }

    @Override
    public void launchLogin() {
        // No default branch and no view null check here. Any other login type does nothing, and a
        // null type throws NullPointerException.
        switch (mModel.getTypeOfLogin()) {
            case MODERN_ACCOUNTS:
                getView().launchModernAccounts();
                break;
            case DUAL_IDENTITY:
                getView().launchDualLogin();
                break;
            case FEDERATED:
                getView().launchFederated();
        }
    }
}
