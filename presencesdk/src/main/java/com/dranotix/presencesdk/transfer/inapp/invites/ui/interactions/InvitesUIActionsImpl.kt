/*
 * Carries out the invite view operations on a TmxEventListView. Errors of all three kinds become
 * short toasts, and list loading toggles the presence_sdk_invites_loader progress bar. Per-invite
 * changes look up the item by id, change its acceptingState in place, and pass it to the
 * fragment's adapter.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.eventlist.TmxEventListView
import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem

internal class InvitesUIActionsImpl(private val fragment: TmxEventListView) : InvitesUIActions {

    override fun loadInvites(invites: List<InviteItem>) {
        // Hides the loader first, so the spinner shown by showLoadingForFetchingInvites does not
        // stay over the new list.
        hideLoadingForFetchingInvites()
        fragment.swapInvitesList(invites)
    }

    override fun showErrorForAcceptingInvite(errorMsg: String) {
        Toast.makeText(fragment.context, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorForFetchingInvites(errorMsg: String) {
        Toast.makeText(fragment.context, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorForFetchingDetails(errorMsg: String) {
        Toast.makeText(fragment.context, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingForFetchingInvites() {
        // If the fragment has no view, or the loader is not found in it, the call does nothing.
        val progressBar = fragment.view?.findViewById<ProgressBar>(R.id.presence_sdk_invites_loader)
        progressBar?.visibility = View.VISIBLE
    }

    override fun hideLoadingForFetchingInvites() {
        val progressBar = fragment.view?.findViewById<ProgressBar>(R.id.presence_sdk_invites_loader)
        progressBar?.visibility = View.GONE
    }

    override fun showLoadingForDetails() {

    }

    override fun showLoadingForInvite(inviteId: String) {
        // An id with no matching item is ignored. Otherwise the item is changed in place and
        // handed to the adapter so that row can be redrawn.
        fragment.getInviteAtPosition(inviteId)?.let { invite ->
            invite.acceptingState = InviteItem.State.ACCEPTING
            fragment.mAdapter.updateInviteStatus(invite)
        }
    }

    override fun showTransferCompleteBannerForInvite(inviteId: String) {
        // Same lookup as showLoadingForInvite but sets ACCEPTED; InvitesScreen removes this invite
        // 5000 ms after calling this.
        fragment.getInviteAtPosition(inviteId)?.let { invite ->
            invite.acceptingState = InviteItem.State.ACCEPTED
            fragment.mAdapter.updateInviteStatus(invite)
        }
    }

    override fun dismissInvite(inviteId: String) {
        // An id with no matching item is ignored; otherwise the adapter drops that item from the
        // list.
        fragment.getInviteAtPosition(inviteId)?.let { invite ->
            fragment.mAdapter.removeInvite(invite)
        }
    }
}
