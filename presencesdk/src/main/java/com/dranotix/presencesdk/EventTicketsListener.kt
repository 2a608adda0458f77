/*
 * Receives converted tickets on success, or a possibly null error message.
 */
package com.dranotix.presencesdk

import com.dranotix.presencesdk.event_tickets.PSDKEventTicket

interface EventTicketsListener {
    fun onEventTicketsSuccess(tickets: List<PSDKEventTicket>)
    fun onEventTicketsFailure(error: String?)
}
