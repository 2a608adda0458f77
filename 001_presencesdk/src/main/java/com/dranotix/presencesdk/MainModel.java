/*
 * Wraps the token, user-info, login and config managers, passing token reads, refreshes and login
 * checks through per backend, and picks a login flow from config flags.
 */
package com.dranotix.presencesdk;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;

public class MainModel {
	enum Login {
		MODERN_ACCOUNTS, DUAL_IDENTITY, FEDERATED
	}
	private final TokenManager mTokenManager;
	private final UserInfoManager mUserInfoManager;
	private final TMLoginApi mLoginApi;
	private final ConfigManager mConfigManager;
	public MainModel(TokenManager tokenManager,
	                 UserInfoManager userInfoManager,
	                 TMLoginApi loginApi,
	                 ConfigManager configManager) {
		this.mTokenManager = tokenManager;
		this.mUserInfoManager = userInfoManager;
		this.mLoginApi = loginApi;
		this.mConfigManager = configManager;
	}

	String getAccessToken(TMLoginApi.BackendName backendName){
		return mTokenManager.getAccessToken(backendName);
	}

	void refreshAccessToken(TMLoginApi.BackendName backendName, PresenceLoginListener listener){
		mTokenManager.refreshAccessToken(backendName, listener);
	}

	/**
	 * Returns true for null as well as zero-length input, so callers need no separate null check.
	 */
	boolean isEmpty(@Nullable final CharSequence str) {
		return null == str || str.length() == 0;
	}

	boolean isLoggedIn(TMLoginApi.BackendName backendName){
		return mLoginApi.isLoggedIn(backendName);
	}

	/**
	 * Fixed to the ARCHTICS backend, unlike the other methods here, which take the backend as a
	 * parameter.
	 */
	void forceGetArchticsUserInfoFromServer(){
		mUserInfoManager.forceGetUserInfoFromServer(TMLoginApi.BackendName.ARCHTICS);
	}

	/**
	 * Either modern-accounts flag outranks dual identity, and FEDERATED is the fallback; e.g. host
	 * flag off, Archtics flag on, dual identity on gives MODERN_ACCOUNTS.
	 */
	Login getTypeOfLogin(){
		if (mConfigManager.mHostLoginModernAccountsEnabled || mConfigManager.mArchticsLoginModernAccountsEnabled) {
			return Login.MODERN_ACCOUNTS;
		} else if (mConfigManager.mDualLoginIdentityEnabled) {
			return Login.DUAL_IDENTITY;
		} else {
			return Login.FEDERATED;
		}
	}
}
