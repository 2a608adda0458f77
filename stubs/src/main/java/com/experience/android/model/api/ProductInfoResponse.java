/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * One product of an event and the window it is on sale in (null dates: not on sale).
 */
package com.experience.android.model.api;

import java.util.Date;

public class ProductInfoResponse {
    private final Date openDate;
    private final Date closeDate;

    public ProductInfoResponse(Date openDate, Date closeDate) {
        this.openDate = openDate;
        this.closeDate = closeDate;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }
}
