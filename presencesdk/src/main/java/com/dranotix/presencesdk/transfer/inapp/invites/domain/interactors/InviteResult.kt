package com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.invites.domain.model.Invite

/**
 * Sealed, so a when over results must cover all four cases. GetInvites emits Ignore when the API
 * key is missing.
 */
sealed class InviteResult {
    // Represents the result of an operation that is still in progress.
    object Loading : InviteResult()

    // Represents a successful operation with data.
    data class Success(val data: List<Invite>) : InviteResult()

    // Represents an error that occurred during the operation.
    data class Error(val errorMsg: String) : InviteResult()

    // Represents an operation that was ignored or not applicable.
    object Ignore : InviteResult()
}
