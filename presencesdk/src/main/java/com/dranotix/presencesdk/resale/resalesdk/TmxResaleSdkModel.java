/*
 * Holds the inputs that the resale web flow needs: the order id to open and a token manager that
 * supplies the host access token. Of the stored dependencies, the methods here read only the order
 * id and the token manager.
 */
package com.dranotix.presencesdk.resale.resalesdk;

import com.dranotix.presencesdk.base.Reader;
import com.dranotix.presencesdk.localization.LocalizationMap;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;

public class TmxResaleSdkModel {

    private LocalizationMap mLocalizationMap;
    private ConfigManager mConfigManager;
    private Reader<String, Integer> mStringReader;
    private final String mOrderId;
    private TokenManager mTokenManager;

    public TmxResaleSdkModel(LocalizationMap localizationMap,
                             ConfigManager configManager,
                             Reader<String, Integer> stringReader,
                             String orderId,
                             TokenManager tokenManager) {

        mLocalizationMap = localizationMap;
        mConfigManager = configManager;
        mStringReader = stringReader;
        mOrderId = orderId;
        mTokenManager = tokenManager;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /**
     * This asks the token manager on every call, so a token refreshed after construction is what
     * gets returned.
     */
    public String getAccessToken() {
        return mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
    }
}
