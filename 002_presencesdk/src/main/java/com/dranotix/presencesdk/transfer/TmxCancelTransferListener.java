package com.dranotix.presencesdk.transfer;

import android.support.annotation.Nullable;

/**
 * Receives cancel-transfer progress. Started fires right after the request is queued, before any
 * response or error.
 */
public interface TmxCancelTransferListener {
    /**
     * Callbacks on start.
     *
     * @param transferId id to be canceled
     */
    void onTransferCancelStarted(@Nullable String transferId);

    /**
     * Callback on response.
     */
    void onTransferCancelResponse(@Nullable TmxCancelTransferResponseBody responseBody);

    /**
     * Callback on error.
     *
     * @param statusCode http status code
     * @param details extra details on error
     */
    void onTransferCancelError(int statusCode, @Nullable String details);
}
