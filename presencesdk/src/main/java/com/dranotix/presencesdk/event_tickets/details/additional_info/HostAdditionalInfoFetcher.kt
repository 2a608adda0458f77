/*
 * Follows the same path as the Archtics fetcher: it fetches from the repository, passes any
 * failure message on unchanged, and on success builds the ticket response with the fetched bodies
 * through EventTicketsAdditionalInfo.Builder. It differs only in attaching an order id taken from
 * the event's host data.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo
import com.dranotix.presencesdk.util.Either

class HostAdditionalInfoFetcher(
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
                    // The takeIf check keeps get(0) from throwing on an empty list. With
                    // mHostOrders null or empty and mHostEventId null, the order id is the empty
                    // string.
                    Either.Data(
                            AdditionalInfoWithOrderId(
                                    ticketWithPrices.responseBody,
                                    // First host order's id, else the host event id, else empty
                                    eventInfo.mHostOrders?.takeIf { it.isNotEmpty() }?.get(
                                            0
                                    )?.mOrderId ?: eventInfo.mHostEventId ?: ""
                            )
                    )
                }
        )
    }
}
