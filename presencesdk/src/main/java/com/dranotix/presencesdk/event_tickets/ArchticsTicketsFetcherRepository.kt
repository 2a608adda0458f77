package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.eventlist.TmxEventListModel
import com.dranotix.presencesdk.util.Either
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import retrofit2.http.GET
import retrofit2.http.Path

internal class ArchticsTicketsFetcherRepository(private val service: Service) :
    TicketsFetcherRepository {

    interface Service {
        @GET("events/securetickets/{eventId}.json")
        suspend fun getTickets(@Path("eventId") eventId: String): TmxEventTicketsResponseBody
    }

    /**
     * Any exception from the request other than cancellation is returned as Either.Error instead of propagating, and a
     * successful body is passed back unchanged as Either.Data.
     */
    override suspend fun fetchTickets(
        eventInfo: TmxEventListModel.EventInfo,
        isNfcSupported: Boolean,
        coroutineScope: CoroutineScope
    ): Either<String, TmxEventTicketsResponseBody> =
        try {
            Either.Data(service.getTickets(eventInfo.mEventId ?: ""))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Either.Error("")
        }
}
