/*
 * Contract for looking up an event's details by id in a suspending call; implementations may
 * return null.
 */
package com.dranotix.presencesdk.transfer.inapp.details.domain.repository

import com.dranotix.presencesdk.transfer.inapp.details.domain.model.EventDetails

internal interface EventDetailsRepository {

    suspend fun getEventDetails(eventId: String): EventDetails?
}
