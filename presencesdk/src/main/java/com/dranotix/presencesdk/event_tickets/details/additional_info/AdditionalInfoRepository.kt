/*
 * Abstracts loading extra info for an event's given ticket ids, yielding an error string or
 * response bodies.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info

import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo
import com.dranotix.presencesdk.util.Either

interface AdditionalInfoRepository {
    suspend fun fetch(eventInfo: EventInfo, ticketIds: List<String>): Either<String, List<AdditionalInfoResponseBody>>
}
