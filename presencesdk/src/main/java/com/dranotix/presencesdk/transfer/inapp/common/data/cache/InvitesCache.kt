package com.dranotix.presencesdk.transfer.inapp.common.data.cache

import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel

/**
 * The member's pending invites kept between fetches, with the time they were fetched.
 */
interface InvitesCache {
    fun clear()
    fun getInvites(): List<InvitesDataModel>
    fun saveInvites(invites: List<InvitesDataModel>)
    fun updateAcceptedStatus(inviteId: String, status: InvitesDataModel.AcceptedStatus)
    fun removeInvite(inviteId: String)
    fun areInvitesBeignAccepted(): Boolean
    fun setLastCacheTime(lastCache: Long)
    fun areInvitesCached(): Boolean
    fun isInvitesCacheExpired(): Boolean
}
