/*
 * Handles a VIEW deep link by configuring the Presence SDK and then making sure the user is logged
 * in to the team. onCreate calls configurePresenceSdk. That method registers this activity as
 * config listener, then passes the consumer key and team name from string resources to setConfig.
 * Login can be started from two places: right after setConfig, or from the config-success callback
 * through handleExperienceDeeplink(true). The loginFlowStarted flag makes sure only one of these
 * paths actually starts a login flow. Login results arrive on the PresenceLoginListener callbacks,
 * which mostly just log.
 */
package com.dranotix.presencesdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.CommonUtils;

public class PresenceDeeplinkActivity extends AppCompatActivity implements PresenceLoginListener, PresenceSdkConfigListener{

    private static final String TAG = PresenceDeeplinkActivity.class.getSimpleName();

    /**
     * Set just before startLoginFlow is called. It is never reset, so this activity instance
     * starts at most one login flow, even if both the setConfig path and the config-success path
     * see the user as logged out.
     */
    private boolean loginFlowStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();

        // Intents with any other action skip configuration entirely, so no listener is registered
        // and no login is started.
        if (Intent.ACTION_VIEW.equals(action)) {
            configurePresenceSdk();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the config listener in every case, since configurePresenceSdk may have left
        // it registered after an empty resource or a failed config.
        PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);
        super.onDestroy();
    }

    private void configurePresenceSdk() {
        Log.d(TAG, "Configuring Presence SDK");
        // Registering before setConfig means a config callback fired by that call can still reach
        // this activity.
        PresenceSDK.getPresenceSDK(getApplicationContext()).registerConfigListener(this);
        String consumerKey =  CommonUtils.getStringResourceByName(getApplicationContext(),"presenceSDKconsumerKey");
        String teamName = CommonUtils.getStringResourceByName(getApplicationContext(), "presenceSDKTeamName");
        // Both resources must be non-empty; otherwise only an error is logged and the config
        // listener stays registered until onDestroy.
        if(!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(teamName)) {
            PresenceSDK.getPresenceSDK(getApplicationContext()).setConfig(consumerKey, teamName, true);
            // With false, handleExperienceDeeplink starts nothing, so an already logged-in user
            // triggers no further action here.
            if (isLoggedIn()) {
                handleExperienceDeeplink(false);
            } else if (!loginFlowStarted) {
                loginFlowStarted = true;
                PresenceSDK.getPresenceSDK(getApplicationContext()).startLoginFlow(TMLoginApi.BackendName.ARCHTICS, this);
            }
        } else {
            Log.e(TAG, "ExperienceSDK parameters: 'presenceSDKconsumerKey' or 'presenceSDKTeamName' is not found in App Resources");
        }
    }

    /**
     * Acts only when tryLogin is true, and then starts a login only if the user is logged out and
     * no flow was started before. It is protected, so a subclass can override this step.
     */
    protected void handleExperienceDeeplink(boolean tryLogin){
        if(tryLogin) {
            if (!isLoggedIn() && !loginFlowStarted) {
                loginFlowStarted = true;
                PresenceSDK.getPresenceSDK(getApplicationContext()).startLoginFlow(TMLoginApi.BackendName.ARCHTICS, this);
            }
        }
    }

    private boolean isLoggedIn(){
        return PresenceSDK.getPresenceSDK(getApplicationContext()).isLoggedIntoTeam();
    }
    //region Presence SDK Config callbacks
    @Override
    public void onPresenceSdkConfigSuccessful() {
        Log.i(TAG, "Successfully configured Presence SDK");
        // Removed on success, so later config events are not handled again; failure leaves it
        // registered until onDestroy.
        PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);
        // Passing true lets this path start the login when the setConfig path has not already done
        // so.
        handleExperienceDeeplink(true);
    }

    @Override
    public void onPresenceSdkConfigFailed(String errorMessage) {
        Log.e(TAG, "Error configuring presence sdk");
    }
    //endregion

    //region Login listener callbacks
    @Override
    public void onLoginSuccessful(BackendName backendName, String ticketmasterSSO) {
        Log.i(TAG, "Inside onLoginSuccessful");
        // With false nothing further happens after a successful login, and loginFlowStarted stays
        // true.
        handleExperienceDeeplink(false);
    }

    @Override
    public void onLoginCancelled(BackendName backendName) {
        Log.i(TAG, "Inside onLoginCancelled");
    }

    @Override
    public void onCacheCleared() {
        Log.i(TAG, "Inside onCacheCleared");
    }

    @Override
    public void onLogoutSuccessful(BackendName backendName) {

        Log.i(TAG, "Inside onLogoutSuccessful");
    }

    @Override
    public void onLogoutAllSuccessful() {
        Log.i(TAG, "Inside onLogoutAllSuccessful");
    }

    @Override
    public void onLoginFailed(TMLoginApi.BackendName backendName, String errorMessage) {
        // No retry is attempted; because loginFlowStarted stays true, this activity will not start
        // another login flow.
        Log.i(TAG, "Inside onLoginFailed");

    }

    @Override
    public void onLoginMethodUsed(TMLoginApi.BackendName backendName, TMLoginApi.LoginMethod loginMethod) {
        Log.i(TAG, "Inside onLoginMethodUsed");

    }

    @Override
    public void onLoginForgotPasswordClicked(TMLoginApi.BackendName backendName) {
        Log.i(TAG, "Inside onLoginForgotPasswordClicked");
    }

    @Override
    public void onMemberUpdated(TMLoginApi.BackendName backendName, @Nullable UserInfoManager.MemberInfo memberInfo) {
        Log.i(TAG, "Inside onMemberUpdated");

    }

    @Override
    public void onLogoutFailed(BackendName backendName, String s) {
        Log.i(TAG, "Inside onLogoutFailed() " + backendName);

    }

    @Override
    public void onTokenRefreshed(BackendName backendName, String ticketmasterSSO) {
        Log.i(TAG, "Inside onTokenRefreshed");

    }

    @Override
    public void onRefreshTokenFailed(BackendName backendName) {
        Log.i(TAG, "Inside onRefreshTokenFailed");

    }

    @Override
    public void onLoginWindowDidDisplay(BackendName backendName) {
        Log.i(TAG, "Inside onLoginWindowDidDisplay");

    }
    //endregion
}
