package com.dranotix.presencesdk.transfer.inapp.common.cache.model

/**
 * An invite as InvitesLocalStorage keeps it; acceptedStatus changes in place while it is accepted.
 */
data class InviteEntity(
    val sender: String,
    val eventId: String,
    val inviteId: String,
    var acceptedStatus: AcceptedStatus = AcceptedStatus.IDLE
) {
    enum class AcceptedStatus {
        IDLE,
        LOADING,
        DONE
    }
}
