/*
 * Gives every ConfigRepo method an empty body, so a subclass overrides only what it needs; any
 * method it leaves alone does nothing and never calls its callback.
 */
package com.dranotix.presencesdk.login.apigee;

public abstract class AbstractConfigRepo implements ConfigRepo {
    @Override
    public void setConsumerKey(String consumerKey) {
    }

    @Override
    public void refreshApigeeKeys(ConfigResponseCallback callback) {
    }

    @Override
    public void checkApigeeKeys(ConfigResponseCallback callback) {
    }

    @Override
    public void getApigeeKeys(ConfigResponseCallback callback) {
    }

    @Override
    public void storeApigeeData(TmxGetApigeeResponseBody apigeeResponseBody) {
    }

}
