/*
 * Removes one invite by its id by handing it to the repository, returning nothing to the caller.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.invites.domain.repository.InvitesRepository

internal class RemoveInvite(private val repository: InvitesRepository) {
    suspend operator fun invoke(inviteId: String) {
        repository.removeInvite(inviteId)
    }
}
