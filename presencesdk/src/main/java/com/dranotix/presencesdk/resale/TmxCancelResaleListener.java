/*
 * Callbacks for the three stages of cancelling a resale posting: started, succeeded with its
 * posting id, and failed.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

public interface TmxCancelResaleListener {
    void onResaleDeleteStarted();

    void onResaleDeleteSuccess(@Nullable String postingId);

    void onResaleDeleteFailed();
}
