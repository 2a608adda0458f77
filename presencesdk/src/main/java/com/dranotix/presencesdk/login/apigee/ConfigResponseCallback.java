/*
 * Receives a parsed configuration body on success, or a bare error signal without details.
 */
package com.dranotix.presencesdk.login.apigee;

public interface ConfigResponseCallback {

    void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody);

    void onError();
}
