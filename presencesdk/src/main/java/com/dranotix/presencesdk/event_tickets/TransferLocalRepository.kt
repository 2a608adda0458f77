/*
 * Contract for saving an event's transfer detail items locally, keyed by its event id.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody

interface TransferLocalRepository {
    suspend fun persistTickets(
        tickets: List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>,
        eventId: String
    )
}
