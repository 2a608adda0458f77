/*
 * Builds EventDetailsViewModel for ViewModelProvider and hands it the two use-case instances this
 * factory was given.
 */
package com.dranotix.presencesdk.transfer.inapp.details.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicket

class EventDetailsViewModelProviderFactory(
    private val acceptTicketUseCase: AcceptTicket,
    private val subscribeAcceptTicket: SubscribeAcceptTicket
) : ViewModelProvider.Factory {

    /**
     * modelClass is not checked: every request yields an EventDetailsViewModel cast to T, so the
     * cast only holds when T is that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = EventDetailsViewModel(
        acceptTicketUseCase,
        subscribeAcceptTicket
    ) as T
}
