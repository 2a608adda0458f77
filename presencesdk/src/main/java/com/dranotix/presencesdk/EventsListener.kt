/*
 * Receives the loaded events on success, or a possibly null error message.
 */
package com.dranotix.presencesdk

import com.dranotix.presencesdk.eventlist.PSDKEvent

interface EventsListener  {
    fun onEventsSuccess(events: List<PSDKEvent>)
    fun onEventsFailure(error: String?)
}
