package com.dranotix.presencesdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.Log;

/**
 * Picks the first screen when a view attaches: it refreshes an expired Host or Archtics token, or
 * else shows the entrance screen or the event list. The manager singletons are fetched once from
 * the given context.
 */
class TmxMainPresenter {
    @Nullable
    private MainView mView;
    private final ConfigManager mConfigManager;
    private final TMLoginApi mLoginApi;
    private final TokenManager mTokenManager;
    private final UserInfoManager mUserInfoManager;


    TmxMainPresenter(Context context) {
        mLoginApi = TMLoginApi.getInstance(context);
        mConfigManager = ConfigManager.getInstance(context);
        mUserInfoManager = UserInfoManager.getInstance(context);
        mTokenManager = TokenManager.getInstance(context);
    }

    /**
     * Each attach reruns refreshView, so attaching again while a token is still expired starts
     * another refresh.
     */
    void onTakeView(MainView view) {
        this.mView = view;
        refreshView();
    }

    /**
     * Refreshes the main view: launches the token refresh flow for expired tokens,
     * otherwise shows the entrance screen or the event list.
     */
    private void refreshView() {
        if (mView != null) {
            // This is set when either backend starts a refresh. Both backends are checked before
            // returning, so both refreshes can start in one pass.
            boolean refreshFlowLaunched = false;

            /**
             * Check the login state of Host. If it has logged in before then get current valid host access token
             * If it doesn't have logged in before, a token shouldn't be returned
             * we could launch the refresh flow to retrieve the new access token in case that the user has logged it.
             */
            String validHostAccessToken = "";
            String validArchticsAccessToken = "";
            // A logged-in backend yields its valid token. If not logged in, a non-empty stored
            // token means it has expired and is refreshed. An empty or null stored token means no
            // earlier login and leaves the local token empty.
            if (mLoginApi.isLoggedIn(TMLoginApi.BackendName.HOST)) {
                validHostAccessToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
            } else if (!TextUtils.isEmpty(mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST))){
                // Token exists but is no longer valid -> the token is expired
                Log.d("FederatedLoginAPI", "Host has logged in before, but token is expired -> refresh Host token");

                // Launch refresh host token flow
                mTokenManager.refreshAccessToken(TMLoginApi.BackendName.HOST, this.mView);

                refreshFlowLaunched = true;
            }

            /**
             * Check the login state of Archtics. If it has logged in before then get the Archtics access token
             * If it doesn't have logged in before, a token shouldn't be returned
             * we could launch the refresh flow to retrieve the new access token in case that the user has logged it.
             */
            if (mLoginApi.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
                validArchticsAccessToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
            } else if (!TextUtils.isEmpty(mTokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS))){
                // Token exists but is no longer valid -> the token is expired
                Log.d("FederatedLoginAPI", "Archtics has logged in before, but token is expired -> refresh Archtics token");

                // Launch refresh archtics token flow
                mTokenManager.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, this.mView);

                refreshFlowLaunched = true;
            }

            // If the refresh flow is launched from either Host or Archtics then we need to wait for that.
            // So return here.
            if (refreshFlowLaunched) {
                // No screen is loaded on this path, even when the other backend already holds a
                // valid token.
                return;
            }

            // TextUtils.isEmpty treats null like empty. When both tokens are absent, the entrance
            // loads only if checkIfTmApp is false and isApigeeDataComes or isApigeeEntryPresent
            // holds; otherwise the view is left unchanged.
            if(TextUtils.isEmpty(validHostAccessToken) && TextUtils.isEmpty(validArchticsAccessToken)) {
                // If neither Host nor Archtics has any valid token --> Redirect to Entrance screen
                if (!this.mConfigManager.checkIfTmApp() && (ConfigManager.isApigeeDataComes() || this.mConfigManager.isApigeeEntryPresent())) {
                    this.mView.loadEntrance();
                }
            } else {
                //if there was already previous Archtics login (means if there is valid access token for Archtics)
                if (!TextUtils.isEmpty(validArchticsAccessToken)) {
                    // Fetch Archtics UserInfo from Server
                    Log.d("Login FLOW","been Logged into Archtics previously. Refresh userInfo for Archtics from server");
                    // Only Archtics user info is refetched here. A valid Host token alone skips
                    // this step.
                    UserInfoManager.getInstance(this.mView.getContext()).forceGetUserInfoFromServer(TMLoginApi.BackendName.ARCHTICS);
                }

                // At least one token is non-empty here. The other may be empty or null.
                this.mView.loadEventList(validHostAccessToken, validArchticsAccessToken);
            }
        }
    }

    /**
     * Returns true only for a non-empty token whose stored Archtics member info requires
     * acceptance. An empty or null token, or no stored info, gives false, and the token is checked
     * only for emptiness.
     */
    boolean needToShowTermsOfUse(String archticsAccessToken){

        if(!TextUtils.isEmpty(archticsAccessToken)){
            UserInfoManager.MemberInfo memberInfo = this.mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);

            if(memberInfo != null) {
                return memberInfo.isTouAcceptanceRequired();
            }
        }

        return false;
    }

}
