/*
 * Contract for loading an event's posting items, resolved to either an error message or the list.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody
import com.dranotix.presencesdk.util.Either

internal interface TicketPostingsRepository {

    suspend fun fetchPostingTickets(
        eventId: String
    ): Either<String, List<TmxPostingDetailsResponseBody.TmxPostingItem>>
}
