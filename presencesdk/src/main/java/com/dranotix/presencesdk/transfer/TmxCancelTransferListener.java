/*
 * Callback contract for cancelling a ticket transfer: start, parsed response with the transfer id,
 * or error.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

public interface TmxCancelTransferListener {
    void onTransferCancelStarted(@Nullable String transferId);

    void onTransferCancelResponse(@Nullable TmxCancelTransferResponseBody tmxCancelTransferResponseBody, String transferUuid);

    void onTransferCancelError(int statusCode, @Nullable String errorBody);
}
