/*
 * Closed set of states for an event details request: loading, success carrying the details, or an
 * error message.
 */
package com.dranotix.presencesdk.transfer.inapp.details.domain.interactors

import com.dranotix.presencesdk.transfer.inapp.details.domain.model.EventDetails

internal sealed class EventDetailsResult {
    object Loading : EventDetailsResult()
    data class Success(val data: EventDetails) : EventDetailsResult()
    data class Error(val errorMsg: String) : EventDetailsResult()
}
