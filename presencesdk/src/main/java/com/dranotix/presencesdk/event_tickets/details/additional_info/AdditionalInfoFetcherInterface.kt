/*
 * Declares the suspending contract for adding fetched extra ticket info to an event's ticket
 * response, returning either an error string or the combined result with an order id.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo
import com.dranotix.presencesdk.util.Either

interface AdditionalInfoFetcherInterface {
    suspend fun fetchAdditionalInfo(
            eventsResponseBody: TmxEventTicketsResponseBody,
            eventInfo: EventInfo,
            ticketIds: List<String>
    ): Either<String, AdditionalInfoWithOrderId>
}
