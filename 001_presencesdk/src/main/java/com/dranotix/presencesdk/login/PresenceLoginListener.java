package com.dranotix.presencesdk.login;

import androidx.annotation.Nullable;

/**
 * Interface that is used as a listener for Presence Login.
 */
public interface PresenceLoginListener {

    /**
     * One value per callback below, matched by name; LOGIN_SUCCESSFUL goes with onLoginSuccessful,
     * and so on. Values are sent through TmxLoginNotifier together with a backend; the login
     * activity, for example, sends LOGIN_CANCELLED with HOST or ARCHTICS each time it restarts.
     */
    enum Method {
        LOGIN_SUCCESSFUL,           // User has successfully logged in.
        LOGIN_FAILED,               // Login Flow has error.
        LOGIN_CANCELLED,            // User has cancelled the Login Flow (without performing a successful login).
        LOGIN_METHOD_USED,          // The login method chosen.
        FORGOT_PASSWORD_CLICKED,    // User clicked on the Forgot Password link.
        /**
         * The CACHE_CLEARED callback, like the one for LOGOUT_ALL_SUCCESSFUL, takes no backend.
         */
        CACHE_CLEARED,              // Cache has been cleared.
        /**
         * Its callback may receive a null member.
         */
        MEMBER_UPDATED,             // Token transfer after login and user/member info fetched.
        LOGOUT_SUCCESSFUL,          // Logout process has successfully reached the endpoint.
        /**
         * Covers both backends, so onLogoutAllSuccessful takes no backend parameter.
         */
        LOGOUT_ALL_SUCCESSFUL,      // Process that hits both Host and Archtics endpoints.
        TOKEN_REFRESHED,            // Host Access Token was refreshed using the Refresh Token.
        REFRESH_TOKEN_FAILED,       // The Refresh Token grant type failed.
        /**
         * The login window has been shown; paired with onLoginWindowDidDisplay, which does take
         * the backend.
         */
        LOGIN_WINDOW_DID_DISPLAY,
        /**
         * Its callback carries an error message, like the one for LOGIN_FAILED.
         */
        LOGOUT_FAILED               // Logout process has failed.
    }

    /**
     * Tells the listener that a Login has succeeded.
     *
     * @param backendName The name of the backend the user has logged into.
     * @param accessToken The access token as a String.
     */
    void onLoginSuccessful(TMLoginApi.BackendName backendName, String accessToken);

    /**
     * Tells the listener that a Login has failed.
     *
     * @param backendName The name of the backend the user has logged into.
     * @param errorMessage String message about how the login failed.
     */
    void onLoginFailed(TMLoginApi.BackendName backendName, String errorMessage);

    /**
     * Tells the listener that a Login has been cancelled.
     *
     * @param backendName The name of the backend the user has logged into.
     */
    void onLoginCancelled(TMLoginApi.BackendName backendName);

    /**
     * Tells the listener that a login method has been used.  Results of the login will not be
     * sent until the login success or login failed notification has been given.
     *
     * @param backendName The name of the backend the user has logged into.
     * @param loginMethod  The chosen login method.
     */
    void onLoginMethodUsed(TMLoginApi.BackendName backendName, TMLoginApi.LoginMethod loginMethod);

    /**
     * Tells the listener that Forgot Password was clicked.
     *
     * @param backendName The name of the backend the user has logged into.
     */
    void onLoginForgotPasswordClicked(TMLoginApi.BackendName backendName);

    /**
     * Tells the listener that the Cache has been cleared.
     */
    void onCacheCleared();

    /**
     * Tells the listener that the Member information has been updated.
     *
     * @param backendName The name of the backend the member is updated from.
     * @param member      The member info, or null.
     */
    void onMemberUpdated(TMLoginApi.BackendName backendName, @Nullable UserInfoManager.MemberInfo member);

    /**
     * Tells the listener that the Logout has succeeded.
     *
     * @param backendName The name of the backend the user has logged into.
     */
    void onLogoutSuccessful(TMLoginApi.BackendName backendName);

    /**
     * Tells the listener that all logouts have processed and have succeeded.
     */
    void onLogoutAllSuccessful();

    /**
     * Tells the listener that the Logout has failed.
     *
     * @param backendName The name of the backend the user has logged into.
     * @param errorMessage String message about how the logout failed.
     */
    void onLogoutFailed(TMLoginApi.BackendName backendName, String errorMessage);

    /**
     * Tells the listener that the Host Access Token has been refreshed.
     *
     * @param backendName The name of the backend the Access Token has been refreshed from.
     * @param newAccessToken The new access token as a String.
     */
    void onTokenRefreshed(TMLoginApi.BackendName backendName, String newAccessToken);

    /**
     * Tells the listener that the refresh token process has failed.
     *
     * @param backendName The name of the backend the Access Token has failed to be refreshed.
     */
    void onRefreshTokenFailed(TMLoginApi.BackendName backendName);

    /**
     * Tells the listener that the login window has been displayed.
     */
    void onLoginWindowDidDisplay(TMLoginApi.BackendName backendName);

}
