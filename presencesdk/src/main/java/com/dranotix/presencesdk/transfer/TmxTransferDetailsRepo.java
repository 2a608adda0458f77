package com.dranotix.presencesdk.transfer;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

import java.util.List;

/**
 * Fetches the transfers of an Archtics event or of host orders; the listener gets the raw
 * response, which callers parse with TmxTransferDetailsResponseBody.
 */
public interface TmxTransferDetailsRepo {

    void getTransferDetailsArchtics(String eventId, TmxNetworkRequestListener listener);

    void getTransferDetailsHost(List<String> orderIds, TmxNetworkRequestListener listener);
}
