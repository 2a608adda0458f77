/*
 * Callback contract through which the login API reports sign-in, sign-out, token refresh, cache
 * and member-info events, each tagged with the backend it concerns where one applies. TMLoginApi
 * does not call these methods itself; it passes a Method constant and the arguments to
 * TmxLoginNotifier.notifyLoginListeners.
 */
package com.dranotix.presencesdk.login;

import androidx.annotation.Nullable;

public interface PresenceLoginListener {

    void onLoginSuccessful(final TMLoginApi.BackendName backendName, final String userName);

    void onLoginFailed(final TMLoginApi.BackendName backendName, final String errorMessage);

    void onLoginCancelled(final TMLoginApi.BackendName backendName);

    void onLoginMethodUsed(final TMLoginApi.BackendName backendName, final TMLoginApi.LoginMethod loginMethod);

    void onLoginForgotPasswordClicked(final TMLoginApi.BackendName backendName);

    void onCacheCleared();

    void onMemberUpdated(TMLoginApi.BackendName backendName, @Nullable UserInfoManager.MemberInfo memberInfo);

    void onLogoutSuccessful(final TMLoginApi.BackendName backendName);

    void onLogoutAllSuccessful();

    void onLogoutFailed(TMLoginApi.BackendName backendName, final String errorMessage);

    void onTokenRefreshed(final TMLoginApi.BackendName backendName, final String errorMessage);

    void onRefreshTokenFailed(final TMLoginApi.BackendName backendName);

    void onLoginWindowDidDisplay(final TMLoginApi.BackendName backendName);

    /**
     * One constant per callback, so a notification can be sent by value. The constants are not in
     * the same order as the methods above; LOGOUT_FAILED comes last.
     */
    enum Method {
        LOGIN_SUCCESSFUL,
        LOGIN_FAILED,
        LOGIN_CANCELLED,
        LOGIN_METHOD_USED,
        FORGOT_PASSWORD_CLICKED,
        CACHE_CLEARED,
        MEMBER_UPDATED,
        LOGOUT_SUCCESSFUL,
        LOGOUT_ALL_SUCCESSFUL,
        TOKEN_REFRESHED,
        REFRESH_TOKEN_FAILED,
        LOGIN_WINDOW_DID_DISPLAY,
        LOGOUT_FAILED
    }
}
