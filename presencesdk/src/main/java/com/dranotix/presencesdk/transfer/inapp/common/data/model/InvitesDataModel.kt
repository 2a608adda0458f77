/*
 * Carries one invite between layers; acceptedStatus is mutable and defaults to IDLE when not
 * given.
 */
package com.dranotix.presencesdk.transfer.inapp.common.data.model

data class InvitesDataModel(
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
