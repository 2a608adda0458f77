/*
 * Callbacks reporting that a resale posting delete started, succeeded with its id, or failed.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

public interface TmxCancelResaleListener {
    void onResaleDeleteStarted();
    void onResaleDeleteSuccess(@Nullable String postingId);
    void onResaleDeleteFailed();
}
