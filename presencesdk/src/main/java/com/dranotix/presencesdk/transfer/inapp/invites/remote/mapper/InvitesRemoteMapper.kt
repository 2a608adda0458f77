/*
 * Maps each parsed invite to the data model, keeping only the sender's email, the first event's id
 * and the invite id.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.remote.mapper

import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel
import com.dranotix.presencesdk.transfer.inapp.invites.remote.model.InvitesResponse

fun List<InvitesResponse>.mapToData(): List<InvitesDataModel> = this.map {
    // An invite with an empty events list makes first() throw NoSuchElementException, which fails
    // the whole list.
    InvitesDataModel(
        sender = it.sender.email,
        eventId = it.events.first().id,
        inviteId = it.id
    )
}
