/*
 * Renders one invite row: bindItems sets the sender title, uses acceptingState to choose whether
 * the controls group or the accepted banner is visible and how the accept button looks, and wires
 * both buttons to the callback given at construction. Taps only report the bound item; the holder
 * never changes acceptingState, so a new state appears only after the row is bound again.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.transfer.inapp.common.widget.ButtonAcceptInvite

class InvitesViewHolder(v: View, private val viewCallback: InviteViewCallback) :
    RecyclerView.ViewHolder(v) {

    /**
     * Looked up once per holder; a missing id fails construction, since non-null properties reject
     * a null findViewById result.
     */
    private val tvSender: TextView = v.findViewById(R.id.presence_sdk_tv_transfer_inpp_sender)
    private val btnViewDetails: View = v.findViewById(R.id.presence_sdk_transfer_inapp_view_details_button)
    private val btnAcceptTicket: ButtonAcceptInvite = v.findViewById(R.id.presence_sdk_transfer_inapp_accept_button)
    private val group: Group = v.findViewById(R.id.presence_sdk_transfer_inapp_group)
    private val bannerTicketAccepted: View = v.findViewById(R.id.presence_sdk_transfer_inapp_banner_accepted)

    fun bindItems(data: InviteItem) {
        tvSender.text = tvSender.context.getString(R.string.presence_sdk_transfer_in_app_alert_title, data.senderName)
        when(data.acceptingState){
            InviteItem.State.NORMAL -> {
                group.visibility = View.VISIBLE
                bannerTicketAccepted.visibility = View.INVISIBLE
                btnAcceptTicket.setNormalState()
            }
            InviteItem.State.ACCEPTING -> {
                group.visibility = View.VISIBLE
                bannerTicketAccepted.visibility = View.INVISIBLE
                btnAcceptTicket.setLoadingState()
            }
            InviteItem.State.ACCEPTED -> {
                group.visibility = View.INVISIBLE
                bannerTicketAccepted.visibility = View.VISIBLE
            }
        }
        // Replaced on each bind so a recycled holder reports its current item.
        btnViewDetails.setOnClickListener {
            viewCallback.onDetails.invoke(data)
        }
        btnAcceptTicket.setOnClickListener {
            viewCallback.onAccept.invoke(data)
        }
    }
}
