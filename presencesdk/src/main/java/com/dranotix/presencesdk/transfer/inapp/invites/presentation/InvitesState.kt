/*
 * Immutable data class holding one snapshot of the invites screen: the invite list, one invite's
 * details, accepted and dismissed invite ids, two load flags, and separate loading and error
 * markers.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.presentation

import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem

internal data class InvitesState(
    val invites: List<InviteItem>? = null,
    val inviteDetails: EventDetailUIModel? = null,
    val inviteAccepted: String? = null,
    val inviteToDismiss: String? = null,
    val loadingType: LoadingType = LoadingType.Idle,
    val errorType: ErrorInviteType = ErrorInviteType.None,
    val loadEvents: Boolean = false,
    val loadInvites: Boolean = false
) {
    /**
     * Only one loading marker is held at a time; AcceptInvite keeps the invite id, so a pending
     * accept is tied to a specific invite.
     */
    sealed class LoadingType {
        object Idle : LoadingType()
        object Invites : LoadingType()
        object InviteDetails : LoadingType()
        data class AcceptInvite(val inviteId: String) : LoadingType()
    }

    /**
     * Each case except None carries a message string, with one case per operation, mirroring the
     * loading cases.
     */
    sealed class ErrorInviteType {
        object None : ErrorInviteType()
        data class InvitesList(val msg: String) : ErrorInviteType()
        data class InviteDetails(val msg: String) : ErrorInviteType()
        data class AcceptInvite(val msg: String) : ErrorInviteType()
    }
}
