/*
 * Converts data-layer invite models to domain Invites in the same order, copying sender, invite id
 * and event id unchanged.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.data.mapper

import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel
import com.dranotix.presencesdk.transfer.inapp.invites.domain.model.Invite

fun List<InvitesDataModel>.mapToDomain(): List<Invite> =
    map { invite ->
        Invite(
            invite.sender,
            invite.inviteId,
            invite.eventId,
            when (invite.acceptedStatus) {
                // There is no else branch, so any new data status must be mapped here before this
                // compiles.
                InvitesDataModel.AcceptedStatus.IDLE -> Invite.AcceptedStatus.IDLE
                InvitesDataModel.AcceptedStatus.LOADING -> Invite.AcceptedStatus.LOADING
                InvitesDataModel.AcceptedStatus.DONE -> Invite.AcceptedStatus.DONE
            }
        )
    }
