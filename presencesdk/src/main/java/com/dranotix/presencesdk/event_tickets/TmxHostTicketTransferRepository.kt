/*
 * Fetches host transfer tickets by joining the input list into one string for the service, and
 * returns failures as Either.Error.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody
import com.dranotix.presencesdk.util.Either
import kotlin.coroutines.cancellation.CancellationException

internal class TmxHostTicketTransferRepository(
    private val service: TicketTransferRepository.Service
) : TicketTransferRepository<List<String>> {

    override suspend fun fetchTransferTickets(
        input: List<String>
    ): Either<String, List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>> =
        try {
            // joinToString uses ", " as separator, e.g. ["a","b"] becomes "a, b"; an empty list
            // sends an empty string.
            Either.Data(service.getHostTransferTickets(input.joinToString()))
        } catch (exception: Exception) {
            // The catch-all also catches CancellationException, so it is rethrown here to let
            // coroutine cancellation propagate rather than become an error value.
            if (exception is CancellationException) throw exception
            // A null exception message becomes an empty string.
            Either.Error(exception.message.orEmpty())
        }
}
