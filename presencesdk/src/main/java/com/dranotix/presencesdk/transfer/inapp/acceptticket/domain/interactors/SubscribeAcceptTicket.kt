/*
 * Maps the repository's stream of accept updates into results that keep the invite id, so callers
 * can tell which invite is loading or done.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository.AcceptTicketRepository
import com.dranotix.presencesdk.transfer.inapp.common.AcceptTicketHelperModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest

class SubscribeAcceptTicket(private val repository: AcceptTicketRepository) {
    suspend operator fun invoke(): Flow<SubscribeAcceptTicketResult> {
        // mapLatest drops an unfinished mapping when a newer update arrives.
        return repository.subscribe().mapLatest {
            when (it.loadingType) {
                AcceptTicketHelperModel.LoadingType.LOADING -> SubscribeAcceptTicketResult.Loading(it.inviteId)
                AcceptTicketHelperModel.LoadingType.DONE -> SubscribeAcceptTicketResult.Success(it.inviteId)
            }
        }
    }
}
