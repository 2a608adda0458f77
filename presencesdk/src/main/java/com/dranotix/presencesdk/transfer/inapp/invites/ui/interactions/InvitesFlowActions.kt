/*
 * Navigation and event-list refresh callbacks that InvitesScreen invokes in response to invite
 * state.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions

import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

interface InvitesFlowActions {
    fun goToDetailsScreen(event: EventDetailUIModel)
    fun loadEvents()
    fun loadEventsSkipCache()
}
