package com.dranotix.presencesdk.transfer.inapp.invites.domain.interactors

import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.transfer.inapp.invites.domain.repository.InvitesRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class GetInvites(
    private val repository: InvitesRepository,
    private val configManager: ConfigManager
) {
    /**
     * Cold flow that runs per collection. It emits either Ignore alone, or Loading followed by
     * Success or Error.
     */
    suspend operator fun invoke(forceRefresh: Boolean): Flow<InviteResult> = flow {

        // With no usable Archtics API key, only Ignore is emitted and no repository call happens.
        if (configManager.getArchticsApiKey().isNullOrBlank()) {
            emit(InviteResult.Ignore)
            return@flow
        }

        emit(InviteResult.Loading)

        val invites = try {
            repository.getInvites(forceRefresh)
        } catch (e: Throwable) {
            emit(InviteResult.Error(e.toString()))
            return@flow
        }
        emit(InviteResult.Success(invites))
    }
}
