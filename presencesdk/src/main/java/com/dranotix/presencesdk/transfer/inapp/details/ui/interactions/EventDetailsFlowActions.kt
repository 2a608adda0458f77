package com.dranotix.presencesdk.transfer.inapp.details.ui.interactions

/**
 * Navigation requested by the event details screen.
 */
internal interface EventDetailsFlowActions {
    fun onTicketAccepted()
}
