/*
 * Converts domain event details into the UI model, copying every event field unchanged and filling
 * event id, invite id and sender name from the caller's arguments.
 */
package com.dranotix.presencesdk.transfer.inapp.details.ui.mapper

import com.dranotix.presencesdk.transfer.inapp.details.domain.model.EventDetails
import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

/**
 * Nullable fields such as name, image, date and venue stay null, and counts pass through
 * unchecked.
 */
fun EventDetails.mapToUI(eventId: String, inviteId: String, senderName: String) =
    EventDetailUIModel(
        eventId = eventId,
        inviteId = inviteId,
        eventName = this.eventName,
        eventImageLink = this.eventImageLink,
        streamingEvent = this.streamingEvent,
        ticketCount = this.ticketCount,
        transferCount = this.transferCount,
        transferCompleteCount = this.transferCompleteCount,
        resaleCount = this.resaleCount,
        resaleSoldCount = this.resaleSoldCount,
        eventDate = this.eventDate,
        senderName = senderName,
        eventVenue = this.eventVenue
    )
