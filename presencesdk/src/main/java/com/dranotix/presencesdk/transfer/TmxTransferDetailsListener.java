package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the outcome of a transfer details request made through TmxTransferDetailsPresenter.
 */
public interface TmxTransferDetailsListener {

    /**
     *
     * @param statusCode Status code for the failed request
     * @param statusDescription Description for the failed request
     */
    void onDetailsError(int statusCode, @Nullable String statusDescription);

    /**
     *
     * @param orderDetails List of orderDetails for the transfer request
     */
    void onDetailsResponse(@Nullable List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> orderDetails);
}
