/*
 * Contract for saving an event's posting items locally, keyed by its event id.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody

internal interface PostingLocalRepository {

    suspend fun persistTickets(
        tickets: List<TmxPostingDetailsResponseBody.TmxPostingItem>,
        eventId: String
    )
}
