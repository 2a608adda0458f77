/*
 * Fetches extra info for the tickets through the repository and, on success, passes the ticket
 * response and the fetched bodies to EventTicketsAdditionalInfo.Builder, returning the built
 * response body. A repository error is passed on with the same message.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo
import com.dranotix.presencesdk.util.Either

class ArchticsAdditionalInfoFetcher(
        private val additionalInfoRepository: AdditionalInfoRepository
) : AdditionalInfoFetcherInterface {

    override suspend fun fetchAdditionalInfo(
            eventsResponseBody: TmxEventTicketsResponseBody,
            eventInfo: EventInfo,
            ticketIds: List<String>
    ): Either<String, AdditionalInfoWithOrderId> {
        val fetchResult = additionalInfoRepository.fetch(eventInfo, ticketIds)
        return fetchResult.wrap(
                { code -> Either.Error(code) },
                { body ->
                    val ticketWithPrices = EventTicketsAdditionalInfo.Builder(eventsResponseBody)
                            .setPriceCodes(body)
                            .build()
                    // The order id is always empty here, unlike in the host fetcher, which takes
                    // it from the event's host data.
                    Either.Data(AdditionalInfoWithOrderId(ticketWithPrices.responseBody, ""))
                }
        )
    }
}
