/*
 * Builds the query parameters for a modern accounts login: for the HOST or ARCHTICS backend it
 * fills an ordered map of defaults from ConfigManager fields, then lays the integrator's map over
 * it so equal keys take the integrator's value. Any other backend gets an empty map and the
 * integrator's parameters are dropped.
 */
package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.util.DeviceIdUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class LoginQueryParametersFacade {

    private static final String SEPARATOR = "://";
    private static final String MODERN_ACCOUNTS_RESPONSE_TYPE = "code";
    private static final String HOST_SCHEME = "login";
    private static final String ARCHTICS_SCHEME = "archticslogin";


    private ConfigManager mConfigManager;
    private String mLanguage;
    private TMLoginApi.BackendName mBackendName;


    LoginQueryParametersFacade(@NotNull ConfigManager configManager, String language, @NotNull TMLoginApi.BackendName backendName) {
        mConfigManager = configManager;
        mLanguage = language;
        mBackendName = backendName;
    }

    Map<String, String> mergeParameters(@NotNull Map<String, String> integratorsParameters) {
        switch (mBackendName) {
            case HOST:
            	return merge(getHostModernAccountsUrlParams(), integratorsParameters, HOST_SCHEME);
            case ARCHTICS:
            	return merge(getArchticsModernAccountsUrlParams(), integratorsParameters, ARCHTICS_SCHEME);
        }
        
        // Reached for backends other than HOST and ARCHTICS; integrator parameters are not
        // included.
        return new HashMap<>();
    }

    /**
     * Writes into defaultParameters and returns that same map; LinkedHashMap keeps the default key
     * order, overridden keys keep their place and new integrator keys go at the end.
     */
    private Map<String, String> merge(Map<String, String> defaultParameters, Map<String, String> integratorsParameters, String scheme) {
    	defaultParameters.putAll(integratorsParameters);
        return defaultParameters;
    }

    private Map<String,String> getHostModernAccountsUrlParams() {
    		Map<String, String> values = new LinkedHashMap<>();
    		values.put("redirect_uri", mConfigManager.mModernAccountsRedirectScheme +  SEPARATOR + HOST_SCHEME);
    		values.put("response_type", MODERN_ACCOUNTS_RESPONSE_TYPE);
    		// A fresh GUID is generated on each call, so each built map carries its own state
    		// value.
    		values.put("state", DeviceIdUtils.generateGUID());
    		values.put("scope", mConfigManager.mModernAccountsScope);
    		// A null language is stored as a null value, since LinkedHashMap accepts nulls.
    		values.put("lang", mLanguage);
    		values.put("client_id", mConfigManager.mModernAccountsClientId);
    		values.put("integratorId", mConfigManager.mModernAccountsIntegratorId);
    		values.put("placementId", mConfigManager.mModernAccountsPlacementId);
    		values.put("visualPresets", mConfigManager.mModernAccountsVisualPresets);
    		values.put("intSiteToken", mConfigManager.mModernAccountsIntSiteToken);
    		values.put("hideLeftPanel", "true");
    		// Both backends send the same advertiser-based device id and hideLeftPanel value; only
    		// the redirect path and the Archtics-prefixed config fields differ.
    		values.put("deviceId", mConfigManager.getAdvertiserId());
    		return values;
    }

    private Map<String,String> getArchticsModernAccountsUrlParams() {
    		Map<String, String> values = new LinkedHashMap<>();
    		values.put("redirect_uri", mConfigManager.mModernAccountsRedirectScheme +  SEPARATOR + ARCHTICS_SCHEME);
    		values.put("response_type", MODERN_ACCOUNTS_RESPONSE_TYPE);
    		values.put("state", DeviceIdUtils.generateGUID());
    		values.put("scope", mConfigManager.mArchticsModernAccountsScope);
    		values.put("lang", mLanguage);
    		values.put("client_id", mConfigManager.mArchticsModernAccountsClientId);
    		values.put("integratorId", mConfigManager.mArchticsModernAccountsIntegratorId);
    		values.put("placementId", mConfigManager.mArchticsModernAccountsPlacementId);
    		values.put("visualPresets", mConfigManager.mArchticsModernAccountsVisualPresets);
    		values.put("intSiteToken", mConfigManager.mArchticsModernAccountsIntSiteToken);
    		values.put("hideLeftPanel", "true");
    		values.put("deviceId", mConfigManager.getAdvertiserId());
    		return values;
    }

}
