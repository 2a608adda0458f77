/*
 * Decides whether the stored device token should be validated for an event and runs that
 * validation through ValidatorApi. Validation is needed only when a token exists and host
 * verification is enabled for a host event. Any validation error deletes the stored token after
 * the caller has been told, so a later shouldValidateDvt returns false until a new token is saved.
 */
package com.dranotix.presencesdk.mfa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.Log;

public class ValidatorModel {
    private static final String TAG = ValidatorModel.class.getSimpleName();

    private boolean mIsMfaEnabledHost;
    private boolean mIsMfaEnabledArchtics;

    private ValidatorApi mValidatorApi;

    public ValidatorModel(boolean isMfaEnabledHost, boolean isMfaEnabledArchtics, ValidatorApi validatorApi) {
        mIsMfaEnabledHost = isMfaEnabledHost;
        mIsMfaEnabledArchtics = isMfaEnabledArchtics;
        mValidatorApi = validatorApi;
    }

    public boolean isHostMfaEnabled(boolean isEventHost) {
        // Both must be true; for example, an event that is not a host event gives false even with
        // the host flag on.
        return isEventHost && mIsMfaEnabledHost;
    }

    public boolean shouldValidateDvt(boolean isEventHost) {
        // The token check runs first; with no token stored the result is false whatever the flags
        // are.
        return mValidatorApi.hasDvt() && isHostMfaEnabled(isEventHost);
    }

    public String getDvt() {
        return mValidatorApi.readDvt();
    }

    public boolean hasDvt() {
        return mValidatorApi.hasDvt();
    }

    public void validateDeviceToken(@NonNull final TmxNetworkRequestListener callback) {
        mValidatorApi.validateDvt(new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String data) {
                Log.d(TAG, "onResponse() called with: response = [" + data + "]");
                callback.onResponse(data);
            }

            @Override
            public void onError(int statusCode, @Nullable String errorMessage) {
                Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + errorMessage + "]");
                callback.onError(statusCode, errorMessage);
                // Deletion happens after the callback returns, so the token is still present while
                // the callback runs.
                mValidatorApi.deleteDvt();
            }
        });
    }
}
