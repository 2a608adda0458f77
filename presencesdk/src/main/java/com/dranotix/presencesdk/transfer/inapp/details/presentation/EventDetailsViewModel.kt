/*
 * Runs the accept-ticket use case for an invite and turns its results into screen state.
 * acceptTicket collects the AcceptTicket flow on the IO dispatcher. It posts each Loading, Success
 * or Error result as the matching EventDetailsScreenState into a private MutableLiveData, which
 * the UI observes through the read-only eventDetails.
 */
package com.dranotix.presencesdk.transfer.inapp.details.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicket
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.AcceptTicketResult
import com.dranotix.presencesdk.transfer.inapp.acceptticket.domain.interactors.SubscribeAcceptTicket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class EventDetailsViewModel constructor(
    private val acceptTicketUseCase: AcceptTicket,
    private val subscribeAcceptTicket: SubscribeAcceptTicket
) : ViewModel() {

    private val _eventDetails: MutableLiveData<EventDetailsScreenState> =
        MutableLiveData<EventDetailsScreenState>()
    val eventDetails: LiveData<EventDetailsScreenState>
        get() = _eventDetails

    /**
     * NonCancellable keeps the collection running after viewModelScope is cancelled when the
     * ViewModel is cleared, so an accept already in flight still finishes.
     */
    fun acceptTicket(inviteId: String): Job = viewModelScope.launch(Dispatchers.IO + NonCancellable) {
        acceptTicketUseCase(inviteId).collect { result ->
            when(result) {
                is AcceptTicketResult.Error -> _eventDetails.postValue(EventDetailsScreenState.Error(result.errorMsg))
                // postValue is needed rather than setValue because this runs off the main thread;
                // posts made in quick succession may collapse into only the latest.
                AcceptTicketResult.Loading -> _eventDetails.postValue(EventDetailsScreenState.Loading)
                AcceptTicketResult.Success -> _eventDetails.postValue(EventDetailsScreenState.Accepted)
            }
        }
    }
}
