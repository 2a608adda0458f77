/*
 * Data class holding an event in SDK form; convertToPSDKEvent fills it positionally from a network
 * event, so parameter order here governs that call.
 */
package com.dranotix.presencesdk.eventlist

data class PSDKEvent(
    val tapEventId: String?,
    val mHostOrders: List<TmxEventListResponseBody.HostOrder>?,
    val isSeriesChild: Boolean,
    val mEventName: String?,
    val mEventDate: TmxEventListResponseBody.EventDate?,
    val mEventVenue: String?,
    val mEventVenueDetails: String?,
    val mHostEventId: String?,
    val eventStatus: String?,
    val mVenue: TmxEventListResponseBody.Venue?,
    val mEventTypeName: String?
)
