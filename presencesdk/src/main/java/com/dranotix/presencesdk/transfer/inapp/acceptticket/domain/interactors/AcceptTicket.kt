/*
 * Wraps one ticket-accept call in a cold flow: each collection emits Loading, runs the repository
 * call, then emits Success or an Error.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository.AcceptTicketRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AcceptTicket(private val repository: AcceptTicketRepository) {

    operator fun invoke(inviteId: String): Flow<AcceptTicketResult> = flow {
        emit(AcceptTicketResult.Loading)
        try {
            repository.acceptTicket(inviteId)
        } catch (e: Throwable) {
            emit(AcceptTicketResult.Error(e.toString()))
            // Stops the flow so no Success follows the Error.
            return@flow
        }
        emit(AcceptTicketResult.Success)
    }
}
