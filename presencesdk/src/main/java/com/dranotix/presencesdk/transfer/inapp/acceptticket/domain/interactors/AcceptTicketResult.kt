/*
 * Lists the three states AcceptTicket emits; Error carries the caught throwable's toString text.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors

sealed class AcceptTicketResult{
    object Loading : AcceptTicketResult()
    object Success : AcceptTicketResult()
    data class Error(val errorMsg:String) : AcceptTicketResult()
}
