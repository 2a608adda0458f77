/*
 * Builds the object graph behind the in-app transfer event details screen from one activity and
 * one network request queue. It creates the network source, repository, invite cache, UI and flow
 * actions, the accept-ticket use cases and the view model, then finally the screen controller that
 * joins them to the activity's lifecycle. Every dependency is created eagerly while the factory is
 * being constructed.
 */
package com.dranotix.presencesdk.transfer.inapp.details.di

import androidx.lifecycle.ViewModelProvider
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.acceptticket.data.AcceptTicketRepositoryImpl
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.repository.AcceptTicketRepository
import com.dranotix.presencesdk.transfer.inapp.acceptticket.remote.AcceptTicketApiImpl
import com.dranotix.presencesdk.transfer.inapp.common.cache.InvitesCacheImpl
import com.dranotix.presencesdk.transfer.inapp.common.data.cache.InvitesCache
import com.dranotix.presencesdk.transfer.inapp.details.TransferInAppDetailsActivity
import com.dranotix.presencesdk.transfer.inapp.details.data.remote.EventDetailsRemote
import com.dranotix.presencesdk.transfer.inapp.details.data.repository.EventDetailsRepositoryImpl
import com.dranotix.presencesdk.transfer.inapp.details.domain.repository.EventDetailsRepository
import com.dranotix.presencesdk.transfer.inapp.details.presentation.EventDetailsViewModel
import com.dranotix.presencesdk.transfer.inapp.details.presentation.EventDetailsViewModelProviderFactory
import com.dranotix.presencesdk.transfer.inapp.details.remote.EventDetailsApi
import com.dranotix.presencesdk.transfer.inapp.details.ui.EventDetailsScreen
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsFlowActions
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsFlowActionsImpl
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsUIActions
import com.dranotix.presencesdk.transfer.inapp.details.ui.interactions.EventDetailsUIActionsImpl

internal class EventDetailsDIFactory(
        activity: TransferInAppDetailsActivity,
        requestQueue: TmxNetworkRequestQueue
) {
    val remote: EventDetailsRemote = EventDetailsApi(activity, requestQueue)

    /**
     * One cache instance is created per factory, and the accept-ticket repository below receives
     * this same object, so both refer to one cache.
     */
    val cache: InvitesCache = InvitesCacheImpl()

    val repository: EventDetailsRepository = EventDetailsRepositoryImpl(remote)

    val uiActions: EventDetailsUIActions = EventDetailsUIActionsImpl(activity)

    private val flowActions: EventDetailsFlowActions = EventDetailsFlowActionsImpl(activity)

    /**
     * Kotlin runs property initializers from top to bottom, so this must stay after cache; if it
     * were moved above, cache would still be null here. Both accept-ticket use cases below share
     * this single repository instance.
     */
    private val acceptTicketRepository: AcceptTicketRepository = AcceptTicketRepositoryImpl(
            AcceptTicketApiImpl(activity, requestQueue),
            cache
    )

    private val acceptTicketUseCase = AcceptTicket(acceptTicketRepository)

    private val subscribeAcceptTicketUseCase = SubscribeAcceptTicket(acceptTicketRepository)

    /**
     * ViewModelProvider keyed on the activity returns any view model already held in the
     * activity's ViewModelStore, for example after a rotation. It calls the factory only when none
     * exists, so a reused view model keeps the use cases it was first built with.
     */
    val screenController = EventDetailsScreen(
            lifecycleOwner = activity,
            viewModel = ViewModelProvider(
                    activity,
                    EventDetailsViewModelProviderFactory(
                            acceptTicketUseCase,
                            subscribeAcceptTicketUseCase
                    )
            ).get(EventDetailsViewModel::class.java),
            uiActions = uiActions,
            flowActions = flowActions
    )
}
