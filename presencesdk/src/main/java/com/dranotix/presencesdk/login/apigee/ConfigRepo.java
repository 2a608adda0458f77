/*
 * Contract shared by the local, remote and combining configuration sources; results come back
 * through ConfigResponseCallback, not through return values.
 */
package com.dranotix.presencesdk.login.apigee;

public interface ConfigRepo {
    void setConsumerKey(String consumerKey);

    void refreshApigeeKeys(ConfigResponseCallback callback);

    void checkApigeeKeys(ConfigResponseCallback callback);

    void getApigeeKeys(ConfigResponseCallback callback);

    void storeApigeeData(TmxGetApigeeResponseBody apigeeResponseBody);
}
