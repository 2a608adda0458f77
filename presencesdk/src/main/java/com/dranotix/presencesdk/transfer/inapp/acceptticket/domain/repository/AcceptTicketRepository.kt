/*
 * Declares the accept-ticket repository contract: accepting an invite by id returns a String, and
 * subscribe returns a stream of accept progress events.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository

import com.dranotix.presencesdk.transfer.inapp.common.AcceptTicketHelperModel
import kotlinx.coroutines.flow.SharedFlow

interface AcceptTicketRepository {
    suspend fun acceptTicket(inviteId: String): String
    suspend fun subscribe(): SharedFlow<AcceptTicketHelperModel>
}
