/*
 * Gives a default body to each of the thirteen PresenceLoginListener callbacks, and each body only
 * writes a debug log line. A subclass can override just the events it cares about without calling
 * super, since the defaults do nothing else. The class is abstract but declares no abstract
 * methods, so it can only be used through a subclass, which may be an anonymous one.
 */
package com.dranotix.presencesdk.login;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.util.Log;

public abstract class PresenceSimpleLoginListener implements PresenceLoginListener {

    private static final String TAG = PresenceSimpleLoginListener.class.getSimpleName();

    @Override
    public void onLoginSuccessful(TMLoginApi.BackendName backendName, String accessToken) {
        // Logs only the backend. The access token is never written to the log.
        Log.d(TAG, "onLoginSuccessful() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onLoginFailed(TMLoginApi.BackendName backendName, String errorMessage) {
        // Unlike onLogoutFailed, this logs the error message along with the backend.
        Log.d(TAG, "onLoginFailed() called with: backendName = [" + backendName
                + "], errorMessage = [" + errorMessage + "]");
    }

    @Override
    public void onLoginCancelled(TMLoginApi.BackendName backendName) {
        Log.d(TAG, "onLoginCancelled() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onLoginMethodUsed(TMLoginApi.BackendName backendName,
                                  TMLoginApi.LoginMethod loginMethod) {
        Log.d(TAG, "onLoginMethodUsed() called with: backendName = [" + backendName
                + "], method = [" + loginMethod + "]");
    }

    @Override
    public void onLoginForgotPasswordClicked(TMLoginApi.BackendName backendName) {
        Log.d(TAG, "onLoginForgotPasswordClicked() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onCacheCleared() {
        Log.d(TAG, "onCacheCleared() called");
    }

    @Override
    public void onMemberUpdated(TMLoginApi.BackendName backendName,
                                @Nullable UserInfoManager.MemberInfo member) {
        // The member is logged through string concatenation, so a null member shows as "null" and
        // any other uses its toString.
        Log.d(TAG, "onMemberUpdated() called with: backendName = [" + backendName
                + "], member = [" + member + "]");
    }

    @Override
    public void onLogoutSuccessful(TMLoginApi.BackendName backendName) {
        Log.d(TAG, "onLogoutSuccessful() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onLogoutAllSuccessful() {
        Log.d(TAG, "onLogoutAllSuccessful() called");
    }

    @Override
    public void onLogoutFailed(TMLoginApi.BackendName backendName, String errorMessage) {
        // Logs only the backend. The error message is not logged, unlike in onLoginFailed.
        Log.d(TAG, "onLogoutFailed() called with: backendName = [" + backendName + "]");

    }

    @Override
    public void onTokenRefreshed(TMLoginApi.BackendName backendName, String newAccessToken) {
        // Logs only the backend. The refreshed access token is never written to the log.
        Log.d(TAG, "onTokenRefreshed() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onRefreshTokenFailed(TMLoginApi.BackendName backendName) {
        Log.d(TAG, "onRefreshTokenFailed() called with: backendName = [" + backendName + "]");
    }

    @Override
    public void onLoginWindowDidDisplay(TMLoginApi.BackendName backendName) {
        // The login window event arrives with a backend, and only that backend is logged.
        Log.d(TAG, "onLoginWindowDidDisplay() called with: backendName = [" + backendName + "]");
    }
}
