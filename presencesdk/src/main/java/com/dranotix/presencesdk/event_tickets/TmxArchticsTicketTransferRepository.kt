package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody
import com.dranotix.presencesdk.util.Either

internal class TmxArchticsTicketTransferRepository(
    private val service: TicketTransferRepository.Service
) : TicketTransferRepository<String> {

    /**
     * Input goes straight to the service; any exception thrown by the call is returned as
     * Either.Error.
     */
    override suspend fun fetchTransferTickets(
        input: String
    ): Either<String, List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>> =
        try {
            Either.Data(service.getArchticsTransferTickets(input))
        } catch (exception: Exception) {
            Either.Error("")
        }
}
