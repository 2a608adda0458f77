/*
 * Callbacks an SDK client implements to learn about login, logout, token refresh, cache and member
 * info events; most of them carry the backend involved. Method has one constant per callback,
 * twelve in all, each naming one event. onMemberUpdated may receive null member info.
 */
package com.dranotix.presencesdk.login;

import android.support.annotation.Nullable;

import com.dranotix.presencesdk.login.TMLoginApi.BackendName;

public interface PresenceLoginListener {

    void onLoginSuccessful(BackendName backend, String memberId);
    void onLoginFailed(BackendName backend, String message);
    void onLoginCancelled(BackendName backendName);
    void onLoginMethodUsed(BackendName backendName, TMLoginApi.LoginMethod loginMethod);
    void onLoginForgotPasswordClicked(BackendName backend);
    void onCacheCleared();
    void onMemberUpdated(BackendName backendName, @Nullable UserInfoManager.MemberInfo memberInfo);
    void onLogoutSuccessful(BackendName backend);
    void onLogoutAllSuccessful();
    void onTokenRefreshed(BackendName backend, String accessToken);
    void onRefreshTokenFailed(BackendName backend);
    void onLoginWindowDidDisplay(BackendName backend);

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
        LOGIN_WINDOW_DID_DISPLAY
    }
}
