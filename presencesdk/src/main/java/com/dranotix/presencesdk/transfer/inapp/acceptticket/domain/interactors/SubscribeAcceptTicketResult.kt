/*
 * Holds the two states SubscribeAcceptTicket reports, each tagged with the invite id it concerns.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors

sealed class SubscribeAcceptTicketResult {
    data class Loading(val inviteId: String) : SubscribeAcceptTicketResult()
    data class Success(val inviteId: String) : SubscribeAcceptTicketResult()
}
