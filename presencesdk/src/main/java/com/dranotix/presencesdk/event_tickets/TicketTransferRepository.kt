package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody
import com.dranotix.presencesdk.util.Either
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Fetches the transfers of an event's tickets. T is what names them: the Archtics event id, or
 * the host order ids.
 */
internal interface TicketTransferRepository<T> {

    interface Service {
        @GET("transfers.json")
        suspend fun getArchticsTransferTickets(@Query("eventId") eventId: String): List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>

        @GET("transfers.json")
        suspend fun getHostTransferTickets(@Query("orderIds[]") orderIds: String): List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>
    }

    suspend fun fetchTransferTickets(
        input: T
    ): Either<String, List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>>
}
