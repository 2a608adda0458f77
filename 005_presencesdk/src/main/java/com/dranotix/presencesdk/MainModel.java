/*
 * Gathers the token, user-info, login and config managers passed in at construction, so the
 * presenter reads tokens and login state through one object. Most methods forward to one manager,
 * while getTypeOfLogin reads ConfigManager flags to pick a login kind and, for quick login only, a
 * backend.
 */
package com.dranotix.presencesdk;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;

/**
 * MainModel implements data access needed by the MainPresenter.
 */

public class MainModel {

    private final TokenManager mTokenManager;
    private final UserInfoManager mUserInfoManager;
    private final TMLoginApi mLoginApi;
    private final ConfigManager mConfigManager;

    public MainModel(TokenManager tokenManager, UserInfoManager userInfoManager,
                     TMLoginApi loginApi, ConfigManager configManager) {
        this.mTokenManager = tokenManager;
        this.mUserInfoManager = userInfoManager;
        this.mLoginApi = loginApi;
        this.mConfigManager = configManager;
    }

    /**
     * A valid access token is needed in order to make API calls to the backend.
     * This method returns the access token provided by the token manager.
     */
    String getAccessToken(TMLoginApi.BackendName backendName) {
        return mTokenManager.getAccessToken(backendName);
    }

    /**
     * Call this method to refresh your access token. The result is delivered
     * through the listener.
     */
    void refreshAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener listener) {
        // The refreshed result arrives only through the listener, not as a return value.
        mTokenManager.refreshAccessToken(backendName, listener);
    }

    /**
     * Determine whether a charsequence is empty
     */
    boolean isEmpty(@Nullable CharSequence str) {
        // Null counts as empty, so callers need no separate null check.
        return str == null || str.length() == 0;
    }

    boolean isLoggedIn(TMLoginApi.BackendName backendName) {
        return mLoginApi.isLoggedIn(backendName);
    }

    void forceGetArchticsUserInfoFromServer() {
        // The ARCHTICS backend is fixed here, whatever backend getTypeOfLogin picked.
        mUserInfoManager.forceGetUserInfoFromServer(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Kinds that getTypeOfLogin can return, checked in priority order: modern accounts (quick or
     * not), then dual identity, then federated.
     */
    enum Login {MODERN_ACCOUNTS_QUICK_LOGIN, MODERN_ACCOUNTS, DUAL_IDENTITY, FEDERATED}

    /**
     * Holds the chosen login kind and its backend; the backend is null for every kind except
     * MODERN_ACCOUNTS_QUICK_LOGIN.
     */
    static final class BackendLogin {
        private final Login mLogin;
        private final TMLoginApi.BackendName mBackendName;

        public BackendLogin(Login login, TMLoginApi.BackendName name) {
            mLogin = login;
            mBackendName = name;
        }

        public Login getLogin() {
            return mLogin;
        }

        public TMLoginApi.BackendName getBackendName() {
            return mBackendName;
        }
    }

    BackendLogin getTypeOfLogin() {
        if (mConfigManager.mHostLoginModernAccountsEnabled || mConfigManager.mArchticsLoginModernAccountsEnabled) {
            final TMLoginApi.BackendName backendName;
            // Archtics wins, so with both modern-accounts flags set the backend is ARCHTICS.
            if (mConfigManager.mArchticsLoginModernAccountsEnabled) {
                backendName = TMLoginApi.BackendName.ARCHTICS;
            } else {
                backendName = TMLoginApi.BackendName.HOST;
            }
            // Quick login needs getQuickLogin true and getDisableQuickLogin false; quick login on
            // but disabled gives MODERN_ACCOUNTS with a null backend, dropping the one chosen
            // above.
            if (mConfigManager.getQuickLogin() && !mConfigManager.getDisableQuickLogin()) {
                return new BackendLogin(Login.MODERN_ACCOUNTS_QUICK_LOGIN, backendName);
            } else {
                return new BackendLogin(Login.MODERN_ACCOUNTS, null);
            }
        } else if (mConfigManager.mDualLoginIdentityEnabled) {
            return new BackendLogin(Login.DUAL_IDENTITY, null);
        }

        // Reached only when neither modern-accounts flag nor the dual identity flag is set.
        return new BackendLogin(Login.FEDERATED, null);
    }

}
