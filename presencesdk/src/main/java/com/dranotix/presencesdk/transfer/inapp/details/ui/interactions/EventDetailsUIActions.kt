/*
 * Declares the three screen updates the details flow can request: event details, a loading state,
 * or an error message.
 */
package com.dranotix.presencesdk.transfer.inapp.details.ui.interactions

import com.dranotix.presencesdk.transfer.inapp.details.ui.model.EventDetailUIModel

internal interface EventDetailsUIActions {
    fun showDetails(event: EventDetailUIModel)
    fun showLoading()
    fun showError(errorMsg: String)
}
