package com.dranotix.presencesdk.transfer.inapp.details.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.details.domain.repository.EventDetailsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class GetEventDetails(
        private val repository: EventDetailsRepository
) {

    /**
     * Cold flow: each new collection emits Loading again and repeats the repository call.
     */
    operator fun invoke(inviteId: String): Flow<EventDetailsResult> = flow<EventDetailsResult> {

        emit(EventDetailsResult.Loading)

        try {
            val data = repository.getEventDetails(inviteId)
            emit(data?.let { EventDetailsResult.Success(it) } ?: EventDetailsResult.Error("No details for event $inviteId"))
        } catch (e: Throwable) {
            // The message is the throwable's toString(), so it includes its class name.
            emit(EventDetailsResult.Error(e.toString()))
        }
    }
}
