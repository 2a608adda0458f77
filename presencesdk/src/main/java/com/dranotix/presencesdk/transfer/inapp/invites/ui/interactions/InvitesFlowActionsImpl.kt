/*
 * Implements the invite flow callbacks on a TmxEventListView. Details open
 * TransferInAppDetailsActivity from that view, and both refresh calls reuse refreshEventList,
 * differing only in the flag passed.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.interactions

import com.dranotix.presencesdk.eventlist.TmxEventListView
import com.dranotix.presencesdk.transfer.inapp.details.TransferInAppDetailsActivity
import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

internal class InvitesFlowActionsImpl(private val fragment: TmxEventListView) : InvitesFlowActions {

    override fun goToDetailsScreen(event: EventDetailUIModel) {
        TransferInAppDetailsActivity.newInstance(fragment, event)
    }

    override fun loadEvents() {
        fragment.refreshEventList(false)
    }

    /**
     * Passes true where loadEvents passes false; InvitesScreen calls this variant right after an
     * invite is accepted.
     */
    override fun loadEventsSkipCache() {
        fragment.refreshEventList(true)
    }
}
