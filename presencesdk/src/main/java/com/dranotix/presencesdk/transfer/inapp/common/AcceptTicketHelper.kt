/*
 * Holds one process-wide stream of invite accept progress. The two setters emit LOADING or DONE
 * events for an invite id, and collectors read them through the read-only view.
 */
package com.dranotix.presencesdk.transfer.inapp.common

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object AcceptTicketHelper {
    /**
     * A late collector first receives the five most recent events. With no collector, older events
     * are dropped rather than making emit suspend.
     */
    private val _inviteBeingAccepted = MutableSharedFlow<AcceptTicketHelperModel>(replay = 5)
    val inviteBeingAccepted: SharedFlow<AcceptTicketHelperModel> = _inviteBeingAccepted.asSharedFlow()

    suspend fun setInviteBeingAccepted(inviteId: String) {
        _inviteBeingAccepted.emit(
            AcceptTicketHelperModel(
                inviteId,
                AcceptTicketHelperModel.LoadingType.LOADING
            )
        )
    }

    suspend fun setInviteAcceptingDone(inviteId: String) {
        _inviteBeingAccepted.emit(
            AcceptTicketHelperModel(
                inviteId,
                AcceptTicketHelperModel.LoadingType.DONE
            )
        )
    }
}
