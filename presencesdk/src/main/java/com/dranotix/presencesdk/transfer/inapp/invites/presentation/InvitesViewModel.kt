/*
 * InvitesViewModelProviderFactory builds this with six interactors. It keeps one LiveData of
 * InvitesState and the list of invites now on screen. dispatch sends each screen event to a
 * coroutine in viewModelScope that collects its interactor's flow and maps the results to states.
 * A subscription started in init follows accept progress for all invites, and shownInvites, which
 * loading and dismissing update, decides which accept results are passed on.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicketResult
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicketResult
import com.dranotix.presencesdk.transfer.inapp.details.domain.interactors.EventDetailsResult
import com.dranotix.presencesdk.transfer.inapp.details.domain.interactors.GetEventDetails
import com.dranotix.presencesdk.transfer.inapp.details.ui.mapper.mapToUI
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.AreInvitesBeingAccepted
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.GetInvites
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.InviteResult
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.RemoveInvite
import com.dranotix.presencesdk.transfer.inapp.invites.domain.model.Invite
import com.dranotix.presencesdk.transfer.inapp.invites.ui.InvitesEvents
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Turns the invites screen's events into InvitesState. States that ask the screen to do something
 * once (open details, refresh events, show the accepted banner or an error) are followed by the
 * idle state, so an observer that comes later does not do it again.
 */
class InvitesViewModel internal constructor(
    private val getInvites: GetInvites,
    private val removeInvite: RemoveInvite,
    private val areInvitesBeingAccepted: AreInvitesBeingAccepted,
    private val getEventDetails: GetEventDetails,
    private val acceptTicket: AcceptTicket,
    private val subscribeAcceptTicket: SubscribeAcceptTicket
) : ViewModel() {

    private val _invites = MutableLiveData<InvitesState>()
    internal val invites: LiveData<InvitesState>
        get() = _invites

    // The invites last handed to the screen.
    private var shownInvites: List<InviteItem> = emptyList()

    init {
        // Accepts started here and on the details screen both arrive through this subscription.
        // It replays earlier accepts, so only invites on screen are followed.
        viewModelScope.launch {
            subscribeAcceptTicket().collect { result ->
                when (result) {
                    is SubscribeAcceptTicketResult.Loading -> if (isShown(result.inviteId)) {
                        // Set directly rather than through sendOnce, so the row's loading state
                        // stays until a later state replaces it.
                        _invites.value = InvitesState(loadingType = InvitesState.LoadingType.AcceptInvite(result.inviteId))
                    }
                    is SubscribeAcceptTicketResult.Success -> if (isShown(result.inviteId)) {
                        // For example, an invite accepted on the details screen shows its accepted
                        // banner here too, if it is in the list.
                        sendOnce(InvitesState(inviteAccepted = result.inviteId))
                    }
                }
            }
        }
    }

    /**
     * LoadEvents sets the LiveData value straight away, so dispatch must be called on the main
     * thread. The other events run their work in viewModelScope.
     */
    internal fun dispatch(event: InvitesEvents) {
        when (event) {
            InvitesEvents.LoadEvents -> sendOnce(InvitesState(loadEvents = true))
            is InvitesEvents.LoadInvites -> loadInvites(event.forceRefresh)
            is InvitesEvents.AcceptInvite -> accept(event.id)
            is InvitesEvents.DismissInvite -> dismiss(event.id)
            is InvitesEvents.ViewInviteDetails -> loadDetails(event.eventId, event.inviteId, event.senderName)
        }
    }

    private fun loadInvites(forceRefresh: Boolean) = viewModelScope.launch {
        // While an invite is being accepted the list stays as it is, so its row keeps the loading
        // state; the accepted invite refreshes the list afterwards.
        if (areInvitesBeingAccepted()) return@launch
        // Ignore results change nothing. Loading replaces the state but keeps shownInvites, so
        // accept results still match the last list.
        getInvites(forceRefresh).collect { result ->
            when (result) {
                InviteResult.Loading -> _invites.value = InvitesState(loadingType = InvitesState.LoadingType.Invites)
                is InviteResult.Success -> {
                    // shownInvites changes only on success, so an error keeps the previous list
                    // for isShown.
                    shownInvites = result.data.map { it.mapToItem() }
                    _invites.value = InvitesState(invites = shownInvites)
                }
                is InviteResult.Error -> sendOnce(InvitesState(errorType = InvitesState.ErrorInviteType.InvitesList(result.errorMsg)))
                InviteResult.Ignore -> Unit
            }
        }
    }

    private fun accept(inviteId: String) = viewModelScope.launch {
        // Loading and success come through the subscription above; only the error is shown here.
        acceptTicket(inviteId).collect { result ->
            if (result is AcceptTicketResult.Error) {
                // Sent once, so a screen that comes back later does not show the same accept error
                // again.
                sendOnce(InvitesState(errorType = InvitesState.ErrorInviteType.AcceptInvite(result.errorMsg)))
            }
        }
    }

    /**
     * The invite is removed from storage before the local list and the state change. The state
     * carries only the id, so the screen removes that row itself.
     */
    private fun dismiss(inviteId: String) = viewModelScope.launch {
        removeInvite(inviteId)
        shownInvites = shownInvites.filter { it.inviteId != inviteId }
        _invites.value = InvitesState(inviteToDismiss = inviteId)
    }

    /**
     * senderName is not fetched; it is passed straight through into the UI model.
     */
    private fun loadDetails(eventId: String, inviteId: String, senderName: String) = viewModelScope.launch {
        getEventDetails(eventId).collect { result ->
            when (result) {
                EventDetailsResult.Loading -> _invites.value = InvitesState(loadingType = InvitesState.LoadingType.InviteDetails)
                is EventDetailsResult.Success -> sendOnce(InvitesState(inviteDetails = result.data.mapToUI(eventId, inviteId, senderName)))
                is EventDetailsResult.Error -> sendOnce(InvitesState(errorType = InvitesState.ErrorInviteType.InviteDetails(result.errorMsg)))
            }
        }
    }

    /**
     * A linear scan over the list last shown; an empty list matches nothing, so accept results
     * that arrive before the first load are dropped.
     */
    private fun isShown(inviteId: String) = shownInvites.any { it.inviteId == inviteId }

    /**
     * setValue delivers to active observers at once. With two calls in a row, an active observer
     * gets the state and then the idle one, while an observer that becomes active later sees only
     * the idle state.
     */
    private fun sendOnce(state: InvitesState) {
        _invites.value = state
        _invites.value = InvitesState()
    }

    /**
     * Maps each of the three accept statuses one-to-one onto a row state: IDLE to NORMAL, LOADING
     * to ACCEPTING, DONE to ACCEPTED.
     */
    private fun Invite.mapToItem() = InviteItem(
        sender,
        inviteId,
        eventId,
        when (acceptedStatus) {
            Invite.AcceptedStatus.IDLE -> InviteItem.State.NORMAL
            Invite.AcceptedStatus.LOADING -> InviteItem.State.ACCEPTING
            Invite.AcceptedStatus.DONE -> InviteItem.State.ACCEPTED
        }
    )
}
