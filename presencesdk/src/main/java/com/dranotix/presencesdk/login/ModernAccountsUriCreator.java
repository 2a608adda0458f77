/*
 * Builds a login URL from the web scheme, the login domain and the endpoint. Each map entry is
 * added as key=value in the map's iteration order, with no encoding. The builder is returned so
 * callers can append more.
 */
package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.util.Log;

import java.util.Map;

class ModernAccountsUriCreator {

    private static final String TAG = ModernAccountsUriCreator.class.getSimpleName();

    static StringBuilder create(String endpoint, Map<String, String> queryParamsMap) {

        //create URI
        final StringBuilder identityURI = new StringBuilder(TmxGlobalConstants.WEB_SCHEME + "://" + TmxGlobalConstants.MODERN_ACCOUNTS_LOGIN_DOMAIN + endpoint);
        int queryParmIndex = 0;
        for (Map.Entry<String, String> mapEntry : queryParamsMap.entrySet()) {
            if (queryParmIndex == 0) {
                identityURI.append('?');
            } else {
                identityURI.append('&');
            }
            identityURI.append(mapEntry.getKey());
            identityURI.append('=');
            identityURI.append(mapEntry.getValue());
            queryParmIndex++;
        }
        Log.d(TAG, "ModernAccount: WidgetURI= " + identityURI.toString());

        return identityURI;
    }
}
