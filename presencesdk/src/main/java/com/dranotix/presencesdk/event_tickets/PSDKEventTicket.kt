/*
 * Holds one ticket's event, seat, order, delivery and transfer details; only the purchase date is
 * non-null.
 */
package com.dranotix.presencesdk.event_tickets

data class PSDKEventTicket(
    val mEventId : String?,
    val mEventName : String?,
    val mTicketId : String?,
    val mSeatLabel : String?,
    val mSectionLabel : String?,
    val mRowLabel : String?,
    val mOrderId : String?,
    val mOrderStatus : String?,
    val delivery: TmxEventTicketsResponseBody.Delivery?,
    val mTransferStatus: String?,
    val mPurchaseDate : String
)
