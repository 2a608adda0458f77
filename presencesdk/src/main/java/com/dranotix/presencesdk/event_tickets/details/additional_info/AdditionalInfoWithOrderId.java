/*
 * Pairs a tickets response with an order ID in two final fields. OnDemandAdditionalInfoRepo builds
 * one after merging price codes into the response and passes it to its consumer.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

/**
 * An object that holds events tickets with additional info (ex: price codes) and order ID
 */
public class AdditionalInfoWithOrderId {

    private final TmxEventTicketsResponseBody mEventTicketsResponseBody;
    private final String mOrderId;

    public AdditionalInfoWithOrderId(final TmxEventTicketsResponseBody eventTicketsResponseBody,
                                     final String orderId) {
        this.mEventTicketsResponseBody = eventTicketsResponseBody;
        this.mOrderId = orderId;
    }

    public TmxEventTicketsResponseBody getTicketsWithAdditionalInfo() {
        return mEventTicketsResponseBody;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
