/*
 * Base for the backend-specific login models, which share the context, query parameters and user
 * info manager given by the subclasses. It declares three steps: building the login URI,
 * exchanging the authorization code for tokens, and fetching user info. The last two report
 * success through a Boolean consumer.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.Map;

abstract class ModernAccountsLoginModel {

    protected Context mContext;
    protected Map<String, String> mParams;
    UserInfoManager mUserInfoManager;

    ModernAccountsLoginModel(Context context, Map<String, String> params, UserInfoManager userInfoManager) {
        mContext = context;
        mParams = params;
        mUserInfoManager = userInfoManager;
    }

    abstract String getModernAccountsUri();

    abstract void exchangeTokens(String authorizationCode, Consumer<Boolean> callback);

    abstract void getUserInformation(Consumer<Boolean> callback);

}
