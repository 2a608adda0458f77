/*
 * Holds event details as the remote source returns them, before they are mapped to the domain
 * model.
 */
package com.dranotix.presencesdk.transfer.inapp.details.data.model

/**
 * Name, image link and venue may be null, while the date, the streaming flag and the counts are
 * always present.
 */
internal data class EventDetailsDataModel(
    val eventName: String?,
    val eventImageLink: String?,
    val streamingEvent: Boolean,
    val ticketCount: Int,
    val transferCount: Int,
    val transferCompleteCount: Int,
    val resaleCount: Int,
    val resaleSoldCount: Int,
    val eventDate: String,
    val eventVenue: String?,
)
