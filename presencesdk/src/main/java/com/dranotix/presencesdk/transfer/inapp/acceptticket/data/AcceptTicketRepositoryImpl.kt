package com.dranotix.presencesdk.transfer.inapp.acceptticket.data

import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository.AcceptTicketRepository
import com.dranotix.presencesdk.transfer.inapp.acceptticket.remote.AcceptTicketApi
import com.dranotix.presencesdk.transfer.inapp.common.AcceptTicketHelper
import com.dranotix.presencesdk.transfer.inapp.common.AcceptTicketHelperModel
import com.dranotix.presencesdk.transfer.inapp.common.data.cache.InvitesCache
import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel
import kotlinx.coroutines.flow.SharedFlow

class AcceptTicketRepositoryImpl(
    private val remote: AcceptTicketApi,
    private val cache: InvitesCache
) : AcceptTicketRepository {

    /**
     * Returns the helper's shared flow, so subscribers see every invite being accepted.
     */
    override suspend fun subscribe(): SharedFlow<AcceptTicketHelperModel> {
        return AcceptTicketHelper.inviteBeingAccepted
    }

    /**
     * Sets loading state in the helper and cache before the network call, so observers see it
     * while waiting.
     */
    override suspend fun acceptTicket(inviteId: String): String {
        AcceptTicketHelper.setInviteBeingAccepted(inviteId)

        cache.updateAcceptedStatus(inviteId, InvitesDataModel.AcceptedStatus.LOADING)

        // If this throws, the invite goes back to IDLE, so the list can load it again, and the
        // error is passed on. The helper is not told DONE, as its subscribers read that as accepted.
        val response = try {
            remote.acceptTicket(inviteId)
        } catch (e: Throwable) {
            cache.updateAcceptedStatus(inviteId, InvitesDataModel.AcceptedStatus.IDLE)
            throw e
        }

        cache.updateAcceptedStatus(inviteId, InvitesDataModel.AcceptedStatus.DONE)

        AcceptTicketHelper.setInviteAcceptingDone(inviteId)
        return response
    }
}
