/*
 * Builds one EventTicket marked as a voided order. The ticket takes the event's third-party resale
 * value and the ids of the host's voided orders.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.HostVoidedOrder
import com.dranotix.presencesdk.eventlist.TmxEventListModel

class VoidTicketMapper {
    fun map(
        voidedOrders: List<HostVoidedOrder>?,
        eventInfo: TmxEventListModel.EventInfo
    ): EventTicket {
        val voidIdList = mutableListOf<String>()
        return EventTicket().apply {
            isVoidedOrder = true
            mThirdPartyResale = eventInfo.mThirdPartyResale
            // A null list leaves voidedOrderIds unset, and an empty list sets it to empty. Each
            // null order id becomes an empty string, so orders A and null give [A, ""].
            voidedOrders?.let { hostVoidedOrderList ->
                hostVoidedOrderList.forEach { hostVoidedOrder ->
                    voidIdList.add(hostVoidedOrder.mOrderId ?: "")
                }
                voidedOrderIds = voidIdList
            }

        }
    }
}
