/*
 * Turns a repository lookup of one event into a cold flow that emits loading, then exactly one
 * success or error, and repeats the lookup on each collection.
 */
package com.dranotix.presencesdk.transfer.inapp.details.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.details.domain.repository.EventDetailsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class GetEventDetails(
        private val repository: EventDetailsRepository
) {

    operator fun invoke(eventId: String): Flow<EventDetailsResult> = flow<EventDetailsResult> {

        emit(EventDetailsResult.Loading)

        val data = try {
            repository.getEventDetails(eventId)
        } catch (e: Throwable) {
            emit(EventDetailsResult.Error(e.toString()))
            // Returning here ends the flow, so no further result follows the error.
            return@flow
        }
        emit(data?.let { EventDetailsResult.Success(it) } ?: EventDetailsResult.Error("No details for event $eventId"))
    }
}
