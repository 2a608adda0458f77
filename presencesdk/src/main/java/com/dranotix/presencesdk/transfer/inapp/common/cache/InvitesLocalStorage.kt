/*
 * Holds the cached invite entities and the last cache time in one process-wide singleton.
 */
package com.dranotix.presencesdk.transfer.inapp.common.cache

import com.dranotix.presencesdk.transfer.inapp.common.cache.model.InviteEntity

object InvitesLocalStorage {

    val invitesList = mutableListOf<InviteEntity>()

    var lastCacheTime: Long = 0
}
