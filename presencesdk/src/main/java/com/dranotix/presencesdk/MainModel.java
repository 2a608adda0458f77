/*
 * Gives the presenter one place to read tokens and login state from the token, user-info and login
 * managers, and to choose which login flow to show from configuration. getTypeOfLogin checks its
 * rules in a fixed priority order and returns the first match as a BackendLogin, which pairs a
 * Login kind with a backend name.
 */
package com.dranotix.presencesdk;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;

public class MainModel {
    /**
     * The Presence LoginApi interface to forward calls
     */
    private final TMLoginApi mLoginApi;
    private final ConfigManager mConfigManager;

    private final TokenManager mTokenManager;
    private final UserInfoManager mUserInfoManager;

    public MainModel(TokenManager tokenManager, UserInfoManager userInfoManager, TMLoginApi loginApi,
                     ConfigManager configManager) {
        mTokenManager = tokenManager;
        mUserInfoManager = userInfoManager;
        mLoginApi = loginApi;
        mConfigManager = configManager;
    }

    String getAccessToken(TMLoginApi.BackendName backendName) {
        return mTokenManager.getAccessToken(backendName);
    }

    void refreshAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener listener) {
        mTokenManager.refreshAccessToken(backendName, listener);
    }

    /**
     * Null and zero-length input both count as empty, so an unset consumer key and a blank one
     * lead to the same result.
     */
    boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    boolean isLoggedIn(TMLoginApi.BackendName backendName) {
        return mLoginApi.isLoggedIn(backendName);
    }

    void forceGetArchticsUserInfoFromServer() {
        mUserInfoManager.forceGetUserInfoFromServer(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Decides which login experience to show.
     */
    BackendLogin getTypeOfLogin() {
        // A non-empty SportsXR consumer key takes priority over every other setting checked below.
        if (!isEmpty(mConfigManager.getSportsXRServiceSettings().getConsumerKey())) {
            return new BackendLogin(Login.SPORTSXR, null);
        }
        if (mConfigManager.mHostLoginModernAccountsEnabled ||
                mConfigManager.mArchticsLoginModernAccountsEnabled) {
            // If both modern-accounts flags are set, ARCHTICS is chosen over HOST.
            TMLoginApi.BackendName backendName = mConfigManager.mArchticsLoginModernAccountsEnabled ?
                    TMLoginApi.BackendName.ARCHTICS : TMLoginApi.BackendName.HOST;

            // Quick login needs its flag on and the disable flag off, so quick login true with
            // disable true falls through to plain MODERN_ACCOUNTS, which carries a null backend.
            if ((mConfigManager.getQuickLogin() && !mConfigManager.getDisableQuickLogin())) {
                return new BackendLogin(Login.MODERN_ACCOUNTS_QUICK_LOGIN, backendName);
            }
            return new BackendLogin(Login.MODERN_ACCOUNTS, null);
        }

        if (mConfigManager.getHostEnvironment() == PresenceSDK.HostEnvironment.UK) {
            return new BackendLogin(Login.IDENTITY, null);
        }

        // The comparison ignores case, so a locale of "es-mx" also selects IDENTITY.
        if (mConfigManager.getLocale().equalsIgnoreCase("es-MX")) {
            return new BackendLogin(Login.IDENTITY, null);
        }

        if (mConfigManager.mDualLoginIdentityEnabled) {
            return new BackendLogin(Login.DUAL_IDENTITY, null);
        }

        // FEDERATED is returned only when none of the earlier rules matched.
        return new BackendLogin(Login.FEDERATED, null);
    }

    /**
     * Immutable result of getTypeOfLogin; getBackendName is null for every Login kind except
     * MODERN_ACCOUNTS_QUICK_LOGIN.
     */
    static final class BackendLogin {
        private final Login mLogin;
        private final TMLoginApi.BackendName mBackendName;

        public BackendLogin(Login login, TMLoginApi.BackendName backendName) {
            mLogin = login;
            mBackendName = backendName;
        }

        public Login getLogin() {
            return mLogin;
        }

        public TMLoginApi.BackendName getBackendName() {
            return mBackendName;
        }
    }

    enum Login {
        MODERN_ACCOUNTS_QUICK_LOGIN,
        MODERN_ACCOUNTS,
        DUAL_IDENTITY,
        FEDERATED,
        IDENTITY,
        SPORTSXR,
    }
}
