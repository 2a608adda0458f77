/*
 * Lists the actions the invites screen can send, each carrying the ids or flags it needs.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui

/**
 * Being sealed lets a when over these events be exhaustive with no else branch.
 */
sealed class InvitesEvents {
    object LoadEvents : InvitesEvents()
    data class LoadInvites(val forceRefresh: Boolean) : InvitesEvents()
    data class AcceptInvite(val id: String) : InvitesEvents()
    data class DismissInvite(val id: String) : InvitesEvents()
    data class ViewInviteDetails(
        val eventId: String,
        val inviteId: String,
        val senderName: String
    ) : InvitesEvents()
}
