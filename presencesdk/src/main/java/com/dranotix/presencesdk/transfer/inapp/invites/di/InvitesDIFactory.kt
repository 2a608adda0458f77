/*
 * Builds the whole invites feature for one event-list fragment: APIs on a shared request queue,
 * repositories, use cases, the view model, a screen controller and row view holders. Properties
 * initialize top to bottom, so each may only use those declared above it; viewModel must precede
 * screenController. A single InvitesCache instance backs both the invites repository and the
 * accept-ticket repository, so state written through one is seen by the other. The constructor
 * calls requireContext and viewLifecycleOwner on the fragment, so both must be available when the
 * factory is built.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.di

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.dranotix.presencesdk.eventlist.TmxEventListView
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.acceptticket.data.AcceptTicketRepositoryImpl
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository.AcceptTicketRepository
import com.dranotix.presencesdk.transfer.inapp.acceptticket.remote.AcceptTicketApiImpl
import com.dranotix.presencesdk.transfer.inapp.common.cache.InvitesCacheImpl
import com.dranotix.presencesdk.transfer.inapp.common.data.cache.InvitesCache
import com.dranotix.presencesdk.transfer.inapp.details.data.remote.EventDetailsRemote
import com.dranotix.presencesdk.transfer.inapp.details.data.repository.EventDetailsRepositoryImpl
import com.dranotix.presencesdk.transfer.inapp.details.domain.interactors.GetEventDetails
import com.dranotix.presencesdk.transfer.inapp.details.domain.repository.EventDetailsRepository
import com.dranotix.presencesdk.transfer.inapp.details.remote.EventDetailsApi
import com.dranotix.presencesdk.transfer.inapp.invites.data.InvitesRepositoryImpl
import com.dranotix.presencesdk.transfer.inapp.invites.data.remote.InvitesRemote
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.AreInvitesBeingAccepted
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.GetInvites
import com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors.RemoveInvite
import com.dranotix.presencesdk.transfer.inapp.invites.domain.repository.InvitesRepository
import com.dranotix.presencesdk.transfer.inapp.invites.presentation.InvitesViewModel
import com.dranotix.presencesdk.transfer.inapp.invites.presentation.InvitesViewModelProviderFactory
import com.dranotix.presencesdk.transfer.inapp.invites.remote.api.InvitesApi
import com.dranotix.presencesdk.transfer.inapp.invites.ui.InvitesScreen
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesFlowActions
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesFlowActionsImpl
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesUIActions
import com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions.InvitesUIActionsImpl
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteViewCallback
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InvitesViewHolder

class InvitesDIFactory(
    fragment: TmxEventListView,
    requestQueue: TmxNetworkRequestQueue
) {
    /**
     * Built from the fragment's context and the request queue passed in, which the event-details
     * and accept-ticket APIs below also use.
     */
    val api: InvitesRemote = InvitesApi(
        fragment.requireContext(),
        requestQueue
    )

    /**
     * This one instance is also handed to AcceptTicketRepositoryImpl; creating a second cache
     * would leave the two repositories with nothing shared.
     */
    val cache: InvitesCache = InvitesCacheImpl()

    val repository: InvitesRepository =
        InvitesRepositoryImpl(
            api,
            cache
        )

    private val uiActions: InvitesUIActions =
        InvitesUIActionsImpl(
            fragment
        )

    private val flowActions: InvitesFlowActions =
        InvitesFlowActionsImpl(
            fragment
        )

    private val getInvitesUseCase =
        GetInvites(
            repository,
            ConfigManager.getInstance(fragment.requireContext())
        )

    private val removeInviteUseCase =
        RemoveInvite(
            repository
        )

    private val areInvitesBeignAcceptedUseCase =
        AreInvitesBeingAccepted(
            repository
        )

    private val eventDetailsRemote: EventDetailsRemote =
        EventDetailsApi(
            fragment.requireContext(),
            requestQueue
        )

    private val eventDetailsRepository: EventDetailsRepository =
        EventDetailsRepositoryImpl(
            eventDetailsRemote
        )

    private val eventDetailsUseCase =
        GetEventDetails(
            eventDetailsRepository
        )

    /**
     * Receives the same cache as repository, so accepting a ticket and listing invites work on one
     * shared store.
     */
    private val acceptTicketRepository: AcceptTicketRepository =
        AcceptTicketRepositoryImpl(
            AcceptTicketApiImpl(
                fragment.requireContext(),
                requestQueue
            ),
            cache
        )

    private val acceptTicketUseCase =
        AcceptTicket(
            acceptTicketRepository
        )

    private val subscribeAcceptTicketUseCase =
        SubscribeAcceptTicket(
            acceptTicketRepository
        )

    /**
     * ViewModelProvider returns the InvitesViewModel already stored for this fragment if one
     * exists; the provider factory, and with it the use cases built above, is only used when the
     * view model is first created.
     */
    val viewModel = ViewModelProvider(
        fragment, InvitesViewModelProviderFactory(
            getInvitesUseCase,
            removeInviteUseCase,
            areInvitesBeignAcceptedUseCase,
            eventDetailsUseCase,
            acceptTicketUseCase,
            subscribeAcceptTicketUseCase
        )
    ).get(
        InvitesViewModel::class.java
    )

    /**
     * Bound to the fragment's view lifecycle owner rather than the fragment itself; it must stay
     * below viewModel because initializers run in declaration order.
     */
    val screenController =
        InvitesScreen(
            fragment.viewLifecycleOwner,
            viewModel,
            uiActions,
            flowActions
        )

    /**
     * Creates a row view holder whose callbacks pass the row's InviteItem on to screenController;
     * each holder gets its own anonymous callback object.
     */
    fun newViewHolder(
        v: View
    ) = InvitesViewHolder(
        v,
        object : InviteViewCallback {
            // The getter builds a new lambda on each read; it passes event id, invite id and
            // sender name to loadDetails.
            override val onDetails: (InviteItem) -> Unit
                get() = {
                    screenController.loadDetails(it.eventId, it.inviteId, it.senderName)
                }
            // Only the invite id is passed on to accept an invite.
            override val onAccept: (InviteItem) -> Unit
                get() = {
                    screenController.acceptInvite(it.inviteId)
                }
        }
    )
}
