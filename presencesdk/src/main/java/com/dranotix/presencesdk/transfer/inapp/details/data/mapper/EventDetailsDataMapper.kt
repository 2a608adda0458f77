/*
 * Converts a fetched event details record into the domain EventDetails by copying its ten fields
 * across one to one.
 */
package com.dranotix.presencesdk.transfer.inapp.details.data.mapper

import com.dranotix.presencesdk.transfer.inapp.details.data.model.EventDetailsDataModel
import com.dranotix.presencesdk.transfer.inapp.details.domain.model.EventDetails

// Map the data model to the domain model

internal fun EventDetailsDataModel.mapToDomain(): EventDetails {
    // The arguments are positional, so their order must match the EventDetails constructor. The
    // five Int counts share a type, so swapping two of them would still compile but mix up their
    // values.
    return EventDetails(
        this.eventName,
        this.eventImageLink,
        this.streamingEvent,
        this.ticketCount,
        this.transferCount,
        this.transferCompleteCount,
        this.resaleCount,
        this.resaleSoldCount,
        this.eventDate,
        this.eventVenue,
    )
}
