/*
 * Extension functions that map network response types into the SDK's own event and ticket models
 * by passing their fields positionally to each model's constructor.
 */
package com.dranotix.presencesdk.eventlist

import com.dranotix.presencesdk.event_tickets.PSDKEventTicket
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody

fun TmxEventListResponseBody.TmEvent.convertToPSDKEvent(): PSDKEvent {
    // Stays empty when venue is null; otherwise the let block sets it to the venue's address while
    // yielding the venue name.
    var mEventVenueDetails: String = ""
    val mEventVenue = venue?.let {
        mEventVenueDetails = it.venueAddress
        it.venueName
    }

    // Arguments are positional, so their order must match PSDKEvent's constructor.
    return PSDKEvent(
        tapEventId, mHostOrders, isSeriesChild, eventName, eventDate, mEventVenue,
        mEventVenueDetails, mHostEventId, eventStatus, mVenue, mEventTypeName
    )
}

fun TmxEventTicketsResponseBody.EventTicket.convertToPSDKEventTicket(): PSDKEventTicket {
    return PSDKEventTicket(
        mEventId,
        mEventName,
        mTicketId,
        mSeatLabel,
        mSectionLabel,
        mRowLabel,
        mOrderId,
        mOrderStatus,
        delivery,
        mTransferStatus,
        mPurchaseDate
    )
}
