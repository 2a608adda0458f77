/*
 * Converts invites between cache entities and data models field by field, building new objects
 * each time so the two layers never share instances. The status mappers are exhaustive whens with
 * no else branch, so adding a constant to either enum stops compilation until the mapper that
 * switches on that enum handles it.
 */
package com.dranotix.presencesdk.transfer.inapp.common.cache.mapper

import com.dranotix.presencesdk.transfer.inapp.common.cache.model.InviteEntity
import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel

fun List<InviteEntity>.mapToData() = map {
    InvitesDataModel(it.sender, it.eventId, it.inviteId, it.acceptedStatus.mapAcceptedStatusFromCacheToData())
}

fun List<InvitesDataModel>.mapToCache() = map {
    InviteEntity(it.sender, it.eventId, it.inviteId, it.acceptedStatus.mapAcceptedStatusFromDataToCache())
}

fun InviteEntity.AcceptedStatus.mapAcceptedStatusFromCacheToData() = when (this) {
    InviteEntity.AcceptedStatus.IDLE -> InvitesDataModel.AcceptedStatus.IDLE
    InviteEntity.AcceptedStatus.LOADING -> InvitesDataModel.AcceptedStatus.LOADING
    InviteEntity.AcceptedStatus.DONE -> InvitesDataModel.AcceptedStatus.DONE
}

fun InvitesDataModel.AcceptedStatus.mapAcceptedStatusFromDataToCache() = when (this) {
    InvitesDataModel.AcceptedStatus.IDLE -> InviteEntity.AcceptedStatus.IDLE
    InvitesDataModel.AcceptedStatus.LOADING -> InviteEntity.AcceptedStatus.LOADING
    InvitesDataModel.AcceptedStatus.DONE -> InviteEntity.AcceptedStatus.DONE
}
