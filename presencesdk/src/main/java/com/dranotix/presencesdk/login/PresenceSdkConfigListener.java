/*
 * Reports whether SDK configuration succeeded, or failed with an error message.
 */
package com.dranotix.presencesdk.login;

public interface PresenceSdkConfigListener {

    void onPresenceSdkConfigSuccessful();
    void onPresenceSdkConfigFailed(String error);
}
