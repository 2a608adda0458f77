/*
 * Holds the event, order id and listener for a ticket lookup. A nested Builder collects them, and
 * its setters return the builder so calls can chain before build().
 */
package com.dranotix.presencesdk

import com.dranotix.presencesdk.eventlist.PSDKEvent

class EventTicketsConfiguration  private constructor(
    var psdkEvent: PSDKEvent?,
    var orderId: String?,
    var eventTicketsListener: EventTicketsListener?) {
    data class Builder(
        var psdkEvent: PSDKEvent? = null,
        var orderId: String? = null,
        var eventTicketsListener: EventTicketsListener? = null) {

        fun psdkEvent(psdkEvent: PSDKEvent) = apply { this.psdkEvent = psdkEvent }
        fun orderId(orderId: String) = apply { this.orderId = orderId }
        fun eventTicketsListener(eventTicketsListener: EventTicketsListener) = apply { this.eventTicketsListener = eventTicketsListener }

        /**
         * Any value that was not set stays null, because the constructor accepts nullable fields.
         */
        fun build() = EventTicketsConfiguration(psdkEvent, orderId, eventTicketsListener)
    }
}
