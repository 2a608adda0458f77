/*
 * Fetches one event's details by building a JSON URL from the event id, queuing a network request,
 * and suspending the caller until that request's success or error callback resumes it. On success
 * the response text is parsed and mapped into the data model. Parse or mapping exceptions reach
 * the caller the same way as request errors.
 */
package com.dranotix.presencesdk.transfer.inapp.details.remote

import android.content.Context
import com.dranotix.presencesdk.TmxGlobalConstants
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.common.TransferInAppNetworkRequest
import com.dranotix.presencesdk.transfer.inapp.details.data.model.EventDetailsDataModel
import com.dranotix.presencesdk.transfer.inapp.details.data.remote.EventDetailsRemote
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class EventDetailsApi(
    private val context: Context,
    private val requestQueue: TmxNetworkRequestQueue
) : EventDetailsRemote {
    override suspend fun fetchEventDetails(eventId: String): EventDetailsDataModel {
        // The continuation is resumed once, by whichever callback the request calls.
        return suspendCoroutine {
            // For eventId "123" the path ends in "/events/eventDetails/123.json", appended to the
            // base and config parts.
            val jsonUrl = TmxGlobalConstants.TMX_BASE_URL +
                    TmxGlobalConstants.TMX_URL_CONFIG + "/events/eventDetails/" + eventId + ".json"

            requestQueue.addNewRequest(
                TransferInAppNetworkRequest(
                    context,
                    jsonUrl, { jsonResponse ->
                        it.resumeWith(runCatching {
                            // runCatching turns a parse or mapping exception into a failed result,
                            // so the caller's suspend call throws it instead of the callback
                            // crashing.
                            val eventDetailsJSON = jsonResponse.eventDetailsFromJson()
                            eventDetailsJSON.mapToData(context)
                        })
                    },
                    { error ->
                        it.resumeWithException(error)
                    }
                )
            )
        }
    }
}
