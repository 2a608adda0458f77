/*
 * Keeps invites in the process-wide in-memory list and timestamp held by InvitesLocalStorage,
 * translating between cache entities and data models on every read and write. Reads return freshly
 * built data models, so changing a returned model leaves the stored entity untouched, and status
 * changes must go through updateAcceptedStatus.
 */
package com.dranotix.presencesdk.transfer.inapp.common.cache

import com.dranotix.presencesdk.transfer.inapp.common.cache.mapper.mapAcceptedStatusFromDataToCache
import com.dranotix.presencesdk.transfer.inapp.common.cache.mapper.mapToCache
import com.dranotix.presencesdk.transfer.inapp.common.cache.mapper.mapToData
import com.dranotix.presencesdk.transfer.inapp.common.data.cache.InvitesCache
import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel
import java.util.concurrent.TimeUnit

class InvitesCacheImpl : InvitesCache {

    override fun clear() {
        InvitesLocalStorage.invitesList.clear()
    }

    override fun getInvites(): List<InvitesDataModel> {
        return InvitesLocalStorage.invitesList.mapToData()
    }

    override fun saveInvites(invites: List<InvitesDataModel>) {
        // Appends without clearing first, so invites with the same id can coexist, and the id
        // lookups below act only on the first match.
        InvitesLocalStorage.invitesList.addAll(invites.mapToCache())
    }

    override fun updateAcceptedStatus(inviteId: String, status: InvitesDataModel.AcceptedStatus) {
        val invite = InvitesLocalStorage.invitesList.firstOrNull { it.inviteId == inviteId }
        invite?.let {
            it.acceptedStatus = status.mapAcceptedStatusFromDataToCache()
        }
    }

    override fun removeInvite(inviteId: String) {
        val invite = InvitesLocalStorage.invitesList.firstOrNull { it.inviteId == inviteId }
        invite?.let {
            InvitesLocalStorage.invitesList.remove(it)
        }
    }

    override fun areInvitesBeignAccepted() = InvitesLocalStorage.invitesList.mapToData().find {
        it.acceptedStatus == InvitesDataModel.AcceptedStatus.LOADING
    } != null

    override fun setLastCacheTime(lastCache: Long) {
        InvitesLocalStorage.lastCacheTime = lastCache
    }

    override fun areInvitesCached(): Boolean {
        return InvitesLocalStorage.invitesList.isNotEmpty()
    }

    override fun isInvitesCacheExpired(): Boolean {
        val cacheExpiry = TimeUnit.SECONDS.toMillis(30)
        // lastCacheTime starts at 0, so this reports expired until setLastCacheTime runs; if the
        // time is set at 1000 ms, the cache is still fresh at 31000 and expired at 31001.
        return ((System.currentTimeMillis() - InvitesLocalStorage.lastCacheTime) > cacheExpiry)
    }
}
