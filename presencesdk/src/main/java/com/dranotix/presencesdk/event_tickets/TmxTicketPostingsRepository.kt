/*
 * Fetches an event's posting items with a Retrofit GET and wraps the outcome in Either.
 * fetchPostingTickets makes one request and turns failures into an error message.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody
import com.dranotix.presencesdk.util.Either
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.http.GET
import retrofit2.http.Query

internal class TmxTicketPostingsRepository(private val service: Service) : TicketPostingsRepository {

    interface Service {
        /**
         * The eventId is sent as the event_id query parameter.
         */
        @GET("postings/postings")
        suspend fun getPostingTickets(@Query("event_id") eventId: String): List<TmxPostingDetailsResponseBody.TmxPostingItem>
    }

    /**
     * Any exception from the request, except cancellation, is returned as Either.Error, not thrown.
     */
    override suspend fun fetchPostingTickets(
        eventId: String
    ): Either<String, List<TmxPostingDetailsResponseBody.TmxPostingItem>> =
        try {
            Either.Data(service.getPostingTickets(eventId))
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being caught by
            // the general handler below.
            throw exception
        } catch (exception: Exception) {
            // Falls back to toString when the message is null.
            Either.Error(exception.message ?: exception.toString())
        }
}
