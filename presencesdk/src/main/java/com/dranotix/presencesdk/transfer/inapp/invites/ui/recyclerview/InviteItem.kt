/*
 * Describes one received invite row for the event list; its mutable acceptingState chooses which
 * controls InvitesViewHolder shows.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview

import androidx.recyclerview.widget.RecyclerView

import com.dranotix.presencesdk.eventlist.TmxEventListAdapter
import com.dranotix.presencesdk.transfer.EventListItemUI

data class InviteItem(
    val senderName: String,
    val inviteId: String,
    val eventId: String,
    var acceptingState: State = State.NORMAL
) : EventListItemUI {
    override val viewType: Int = TmxEventListAdapter.INVITE_SECTION

    /**
     * Both casts throw ClassCastException unless the adapter passes an InvitesViewHolder and an
     * InviteItem.
     */
    override fun bind(viewHolder: RecyclerView.ViewHolder, item: EventListItemUI) {
        (viewHolder as InvitesViewHolder).bindItems(item as InviteItem)
    }

    enum class State {
        NORMAL, ACCEPTING, ACCEPTED
    }
}
