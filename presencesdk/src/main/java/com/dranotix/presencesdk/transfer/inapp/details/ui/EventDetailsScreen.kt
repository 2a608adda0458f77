/*
 * Connects the event-details view model to the screen's UI and flow actions. listenInvite observes
 * the view model's eventDetails state for the owner's lifecycle and routes each state to an
 * action. acceptTicket forwards the invite id, and the states that request produces come back
 * through that same observer.
 */
package com.dranotix.presencesdk.transfer.inapp.details.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.dranotix.presencesdk.transfer.inapp.details.presentation.EventDetailsScreenState
import com.dranotix.presencesdk.transfer.inapp.details.presentation.EventDetailsViewModel
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsFlowActions
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsUIActions

internal class EventDetailsScreen(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: EventDetailsViewModel,
    private val uiActions: EventDetailsUIActions,
    private val flowActions: EventDetailsFlowActions
) {
    fun listenInvite() {
        viewModel.eventDetails.observe(lifecycleOwner, Observer {
            // Accepted ends the flow, Error shows the message, and Loading shows loading. Any
            // other state is ignored here, so nothing in this class calls showDetails.
            when (it) {
                is EventDetailsScreenState.Accepted -> flowActions.onTicketAccepted()
                is EventDetailsScreenState.Error -> uiActions.showError(it.errorMsg)
                EventDetailsScreenState.Loading -> uiActions.showLoading()
                else -> {
                }
            }
        })
    }

    fun acceptTicket(inviteId: String) {
        viewModel.acceptTicket(inviteId)
    }
}
