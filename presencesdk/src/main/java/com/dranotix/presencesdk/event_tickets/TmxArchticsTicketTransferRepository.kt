package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody
import com.dranotix.presencesdk.util.Either
import kotlin.coroutines.cancellation.CancellationException

internal class TmxArchticsTicketTransferRepository(
    private val service: TicketTransferRepository.Service
) : TicketTransferRepository<String> {

    /**
     * Input goes straight to the service; any exception thrown by the call, except cancellation,
     * is returned as Either.Error.
     */
    override suspend fun fetchTransferTickets(
        input: String
    ): Either<String, List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>> =
        try {
            Either.Data(service.getArchticsTransferTickets(input))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Either.Error("")
        }
}
