/*
 * Serves invites from a local cache, refilling it from the remote source when forced or when the
 * cache reports expiry; removal and the acceptance query go to the cache only.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.data

import com.dranotix.presencesdk.transfer.inapp.common.data.cache.InvitesCache
import com.dranotix.presencesdk.transfer.inapp.invites.data.mapper.mapToDomain
import com.dranotix.presencesdk.transfer.inapp.invites.data.remote.InvitesRemote
import com.dranotix.presencesdk.transfer.inapp.invites.domain.model.Invite
import com.dranotix.presencesdk.transfer.inapp.invites.domain.repository.InvitesRepository

class InvitesRepositoryImpl(
    private val remote: InvitesRemote,
    private val cache: InvitesCache
) : InvitesRepository {

    /**
     * Both branches read back through the cache, so fresh network data is returned in its cached
     * form.
     */
    override suspend fun getInvites(forceRefresh: Boolean): List<Invite> {
        val isCacheExpired = cache.isInvitesCacheExpired()

        return if (!forceRefresh && !isCacheExpired) {
            // Returns data from cache
            cache.getInvites().mapToDomain()
        } else {
            // Returns data from network
            val invitesFromNetwork = remote.fetchInvites()
            // Clearing first leaves only this fetch cached; a null network response is saved as an
            // empty list, and the time stamp restarts expiry.
            cache.clear()
            cache.saveInvites(invitesFromNetwork.orEmpty())
            cache.setLastCacheTime(System.currentTimeMillis())
            return cache.getInvites().mapToDomain()
        }
    }

    override suspend fun removeInvite(inviteId: String) {
        cache.removeInvite(inviteId)
    }

    override suspend fun areInvitesBeingAccepted(): Boolean {
        return cache.areInvitesBeignAccepted()
    }
}
