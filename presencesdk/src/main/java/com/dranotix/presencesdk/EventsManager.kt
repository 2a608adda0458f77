/*
 * Fetches an event list through a repository backed by the shared network request queue, turns
 * each returned event into a PSDKEvent and passes the list to a caller-supplied EventsListener.
 * getEvents stores the listener, then starts the request with one shared network listener object
 * whose callbacks read that stored listener. So getEvents must run before any callback can arrive.
 */
package com.dranotix.presencesdk

import android.content.Context
import android.text.TextUtils
import com.dranotix.presencesdk.eventlist.TmxEventListRepo
import com.dranotix.presencesdk.eventlist.TmxEventListRepoImpl
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody
import com.dranotix.presencesdk.eventlist.PSDKEvent
import com.dranotix.presencesdk.eventlist.convertToPSDKEvent
import com.dranotix.presencesdk.network.TmxNetworkRequestListener
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.util.Log

class EventsManager(val mContext: Context) {

    private val TAG = EventsManager::class.java.simpleName
    private lateinit var eventsListener: EventsListener

    private val eventListRepo: TmxEventListRepo = TmxEventListRepoImpl(mContext, TmxNetworkRequestQueue.getInstance(mContext))

    private val mEventsNetworkListener = object : TmxNetworkRequestListener {
        override fun onResponse(response: String?) {
            Log.d(TAG, "onResponse() called with: response = [$response]")

            handleResponse(response)
        }

        override fun onError(statusCode: Int, error: String?) {
            Log.d(TAG, "onError() called with: statusCode = [$statusCode], error = [$error]")
            // A -1 status with an empty message is only logged here; the failure is still passed
            // to the listener below.
            if (statusCode == -1 && TextUtils.isEmpty(error)) {
                Log.d(TAG, "Volley reports an empty error")
            }

            eventsListener.onEventsFailure(error)
        }
    }

    fun getEvents(eventsListener: EventsListener) {
        // A later call replaces this listener, so a response to an earlier request reaches the
        // newest one.
        this.eventsListener = eventsListener

        eventListRepo.getEventList(mEventsNetworkListener)
    }

    private fun handleResponse(response: String?) {
        // When parsing yields null the method returns silently, and the caller receives neither
        // success nor failure.
        val eventListResponse = TmxEventListResponseBody.fromJson(response) ?: return

        val events = eventListResponse.events
        val mEventsList = ArrayList<PSDKEvent>()
        for (event in events) {
            // The filter is set on the parsed object itself before conversion, for every event.
            event.memberIdFilter = "*HOST*"
            mEventsList.add(event.convertToPSDKEvent())
        }

        eventsListener.onEventsSuccess(mEventsList)
    }
}
