/*
 * Connects an InvitesViewModel's invite state to on-screen feedback and navigation, and turns user
 * requests into events dispatched to that view model. Nothing reaches the UI until listenEvents
 * registers its observer. Each emitted InvitesState is handled by only one branch, chosen in a
 * fixed priority order. Accepting an invite shows a banner and refreshes events without the cache.
 * Five seconds later, it dispatches a dismissal for the same invite.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.dranotix.presencesdk.transfer.inapp.invites.presentation.InvitesState
import com.dranotix.presencesdk.transfer.inapp.invites.presentation.InvitesViewModel
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesFlowActions
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesUIActions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InvitesScreen internal constructor(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: InvitesViewModel,
    private val uiAction: InvitesUIActions,
    private val flowAction: InvitesFlowActions
) {

    /**
     * Observation is bound to lifecycleOwner, so updates are delivered only while it is active and
     * stop once it is destroyed.
     */
    fun listenEvents() {
        viewModel.invites.observe(lifecycleOwner,
            Observer<InvitesState> { invitesState ->
                if (invitesState.invites != null) {
                    // Branches are tested top to bottom and only the first match runs. For
                    // example, a state carrying both a list and an error loads the list, and the
                    // error is not shown.
                    uiAction.loadInvites(invitesState.invites)
                } else if (invitesState.inviteDetails != null) {
                    flowAction.goToDetailsScreen(invitesState.inviteDetails)
                } else if (invitesState.inviteAccepted != null) {
                    // The coroutine lives in the owner's lifecycleScope. If the owner is destroyed
                    // during the delay, the dismissal below is never dispatched.
                    lifecycleOwner.lifecycleScope.launch {
                        uiAction.showTransferCompleteBannerForInvite(invitesState.inviteAccepted)
                        flowAction.loadEventsSkipCache()
                        // Keep the accepted banner visible for a while before dismissing the invite
                        delay(5000)
                        viewModel.dispatch(InvitesEvents.DismissInvite(invitesState.inviteAccepted))
                    }
                } else if (invitesState.inviteToDismiss != null) {
                    uiAction.dismissInvite(invitesState.inviteToDismiss)
                } else if (invitesState.loadingType != InvitesState.LoadingType.Idle) {
                    when (invitesState.loadingType) {
                        is InvitesState.LoadingType.AcceptInvite ->
                            uiAction.showLoadingForInvite(invitesState.loadingType.inviteId)
                        InvitesState.LoadingType.InviteDetails ->
                            uiAction.showLoadingForDetails()
                        InvitesState.LoadingType.Invites ->
                            uiAction.showLoadingForFetchingInvites()
                        // Unreachable here because the outer check already excludes Idle; it is
                        // listed so the when covers every case.
                        InvitesState.LoadingType.Idle -> Unit
                    }
                } else if (invitesState.errorType != InvitesState.ErrorInviteType.None) {
                    when (invitesState.errorType) {
                        is InvitesState.ErrorInviteType.AcceptInvite -> uiAction.showErrorForAcceptingInvite(invitesState.errorType.msg)
                        is InvitesState.ErrorInviteType.InviteDetails -> uiAction.showErrorForFetchingDetails(invitesState.errorType.msg)
                        is InvitesState.ErrorInviteType.InvitesList -> uiAction.showErrorForFetchingInvites(invitesState.errorType.msg)
                        // Unreachable for the same reason as the Idle case above; None is excluded
                        // by the outer check.
                        InvitesState.ErrorInviteType.None -> Unit
                    }
                } else if (invitesState.loadEvents) {
                    flowAction.loadEvents()
                } else if (invitesState.loadInvites) {
                    // This path passes true, while the public loadInvites passes false; what the
                    // flag changes is decided inside the view model.
                    viewModel.dispatch(InvitesEvents.LoadInvites(true))
                }
            })
    }

    fun loadEvents() {
        viewModel.dispatch(InvitesEvents.LoadEvents)
    }

    /**
     * Passes false, unlike the reload triggered from the observer, which passes true.
     */
    fun loadInvites() {
        viewModel.dispatch(InvitesEvents.LoadInvites(false))
    }

    /**
     * All three values are forwarded unchanged. The resulting details arrive later through the
     * observer's inviteDetails branch.
     */
    fun loadDetails(eventId: String, inviteId: String, senderName: String) {
        viewModel.dispatch(InvitesEvents.ViewInviteDetails(eventId, inviteId, senderName))
    }

    fun acceptInvite(id: String) {
        viewModel.dispatch(InvitesEvents.AcceptInvite(id))
    }
}
