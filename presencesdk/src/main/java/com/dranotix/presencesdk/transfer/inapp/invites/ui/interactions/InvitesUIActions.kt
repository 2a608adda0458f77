/*
 * Declares the view operations InvitesScreen drives from invite state. These cover swapping in the
 * list, loading and error feedback per operation, and updating or removing a single invite row by
 * its id.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions

import com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview.InviteItem

internal interface InvitesUIActions {
    fun loadInvites(invites: List<InviteItem>)
    fun showErrorForFetchingInvites(errorMsg: String)
    fun showErrorForFetchingDetails(errorMsg: String)
    fun showErrorForAcceptingInvite(errorMsg: String)
    fun showLoadingForFetchingInvites()
    /**
     * InvitesScreen never calls this directly; the implementation's loadInvites calls it before
     * swapping the list.
     */
    fun hideLoadingForFetchingInvites()
    fun showLoadingForDetails()
    fun showLoadingForInvite(inviteId: String)
    fun showTransferCompleteBannerForInvite(inviteId: String)
    fun dismissInvite(inviteId: String)
}
