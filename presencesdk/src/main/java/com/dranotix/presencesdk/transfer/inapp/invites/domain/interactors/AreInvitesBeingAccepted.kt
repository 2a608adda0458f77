/*
 * Wraps the repository's check of whether invites are being accepted as a suspending,
 * function-like use case.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.invites.domain.repository.InvitesRepository

internal class AreInvitesBeingAccepted(private val repository: InvitesRepository) {
    suspend operator fun invoke() = repository.areInvitesBeingAccepted()
}
