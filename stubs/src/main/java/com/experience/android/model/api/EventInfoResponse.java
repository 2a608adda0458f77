/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * What the marketplace knows of one event: its game (null when it sells nothing for it) and products.
 */
package com.experience.android.model.api;

public class EventInfoResponse {
    private final String eventId;
    private final String gameId;
    private final ProductInfosResponse productInfosResponse;

    public EventInfoResponse(String eventId, String gameId, ProductInfosResponse productInfosResponse) {
        this.eventId = eventId;
        this.gameId = gameId;
        this.productInfosResponse = productInfosResponse;
    }

    public String getEventId() {
        return eventId;
    }

    public String getGameId() {
        return gameId;
    }

    public ProductInfosResponse getProductInfosResponse() {
        return productInfosResponse;
    }
}
