/*
 * A suspending contract for reading invites, removing one by id, and checking whether an accept is
 * under way. Implementations decide what forceRefresh changes.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.domain.repository

import com.dranotix.presencesdk.transfer.inapp.invites.domain.model.Invite

/**
 * The member's pending in-app transfer invites.
 */
interface InvitesRepository {
    suspend fun getInvites(forceRefresh: Boolean): List<Invite>
    suspend fun removeInvite(inviteId: String)
    suspend fun areInvitesBeingAccepted(): Boolean
}
