package com.dranotix.presencesdk.network;

import androidx.annotation.Nullable;

/**
 * statusCode in onError may be ERROR_EMPTY or ERROR_TIMEOUT instead of an HTTP status.
 */
public interface TmxNetworkRequestListener {
    /**
     * Response received.
     * @param response Response string
     */
    void onResponse(@Nullable String response);

    /**
     * Error received.
     * @param statusCode Status code
     * @param errorMessage Error message
     */
    void onError(int statusCode, @Nullable String errorMessage);
}
