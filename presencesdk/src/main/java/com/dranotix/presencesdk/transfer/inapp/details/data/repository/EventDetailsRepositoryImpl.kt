/*
 * Serves event details to the domain layer by pausing briefly, fetching them from the remote
 * source and mapping the result.
 */
package com.dranotix.presencesdk.transfer.inapp.details.data.repository

import com.dranotix.presencesdk.transfer.inapp.details.data.mapper.mapToDomain
import com.dranotix.presencesdk.transfer.inapp.details.data.remote.EventDetailsRemote
import com.dranotix.presencesdk.transfer.inapp.details.domain.model.EventDetails
import com.dranotix.presencesdk.transfer.inapp.details.domain.repository.EventDetailsRepository
import kotlinx.coroutines.delay

internal class EventDetailsRepositoryImpl(
    private val remote: EventDetailsRemote,
) : EventDetailsRepository {

    /**
     * The pause suspends the coroutine rather than blocking its thread, and it can be cancelled,
     * so a caller cancelled during the wait never reaches the fetch.
     */
    override suspend fun getEventDetails(eventId: String): EventDetails {
        // Wait 300 ms before fetching the details
        delay(300)
        // Any exception from the remote fetch reaches the caller unchanged, since nothing here
        // catches it.
        return remote.fetchEventDetails(eventId).mapToDomain()
    }
}
