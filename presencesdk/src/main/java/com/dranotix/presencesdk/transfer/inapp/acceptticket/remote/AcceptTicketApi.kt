/*
 * Network contract for accepting an invite by id, suspending until a String response arrives.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.remote

interface AcceptTicketApi {
    suspend fun acceptTicket(inviteId: String): String
}
