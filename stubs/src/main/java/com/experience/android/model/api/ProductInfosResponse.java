/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The products an event offers; null where the event offers none of that kind.
 */
package com.experience.android.model.api;

public class ProductInfosResponse {
    private final ProductInfoResponse upgrades;
    private final ProductInfoResponse sitWithFriends;
    private final ProductInfoResponse notGoing;

    public ProductInfosResponse(ProductInfoResponse upgrades, ProductInfoResponse sitWithFriends,
                                ProductInfoResponse notGoing) {
        this.upgrades = upgrades;
        this.sitWithFriends = sitWithFriends;
        this.notGoing = notGoing;
    }

    public ProductInfoResponse getUpgrades() {
        return upgrades;
    }

    public ProductInfoResponse getSitWithFriends() {
        return sitWithFriends;
    }

    public ProductInfoResponse getNotGoing() {
        return notGoing;
    }
}
