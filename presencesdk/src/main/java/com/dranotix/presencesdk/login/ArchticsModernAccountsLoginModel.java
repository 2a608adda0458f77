package com.dranotix.presencesdk.login;

import android.content.Context;

import androidx.core.util.Consumer;

import com.dranotix.presencesdk.TmxGlobalConstants;

import java.util.Map;

/**
 * Modern Accounts login steps for the ARCHTICS backend. The params are the merged ARCHTICS login query
 * parameters, whose redirect_uri is sent again with the code exchange.
 */
class ArchticsModernAccountsLoginModel extends ModernAccountsLoginModel {

    private static final String REDIRECT_URI_KEY = "redirect_uri";

    ArchticsModernAccountsLoginModel(Context context, Map<String, String> params, UserInfoManager userInfoManager) {
        super(context, params, userInfoManager);
    }

    @Override
    String getModernAccountsUri() {
        return ModernAccountsUriCreator.create(TmxGlobalConstants.ARCHTICS_MODERN_ACCOUNTS_LOGIN_PATH, mParams).toString();
    }

    @Override
    void exchangeTokens(String authorizationCode, Consumer<Boolean> callback) {
        ModernAccountApi.exchangeTokens(mContext, authorizationCode, callback,
                TMLoginApi.BackendName.ARCHTICS, mParams.get(REDIRECT_URI_KEY));
    }

    @Override
    void getUserInformation(Consumer<Boolean> callback) {
        mUserInfoManager.requestUserInfo(TMLoginApi.BackendName.ARCHTICS, callback);
    }
}
