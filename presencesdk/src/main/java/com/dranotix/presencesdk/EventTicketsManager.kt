/*
 * Fetches one order's tickets for an event from the host backend and hands them to a caller's
 * listener. getOrderTickets stores the listener and queues a GET request made by
 * createEventTicketsRequest. Volley's callbacks then send the body to processTicketsFromServer or
 * the failure to processError, and each reports through that stored listener.
 */
package com.dranotix.presencesdk

import android.content.Context
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dranotix.presencesdk.entry.PresenceEntry
import com.dranotix.presencesdk.event_tickets.PSDKEventTicket
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody
import com.dranotix.presencesdk.eventlist.GetTicketsUrlBuilder
import com.dranotix.presencesdk.eventlist.PSDKEvent
import com.dranotix.presencesdk.eventlist.convertToPSDKEventTicket
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.login.TMLoginApi
import com.dranotix.presencesdk.login.TokenManager
import com.dranotix.presencesdk.network.RequestTag
import com.dranotix.presencesdk.network.TmxNetworkRequest
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.util.CommonUtils

class EventTicketsManager(val mContext: Context) {
    /**
     * Read only at construction, so this instance never sees a token refreshed later. An empty
     * value leaves out both auth headers and disables host mode.
     */
    private val mHostAccessToken: String = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST)
    private val mRequestQueue: TmxNetworkRequestQueue = TmxNetworkRequestQueue.getInstance(mContext)
    /**
     * Shared by all requests of this manager. Each getOrderTickets call replaces it, so replies to
     * earlier requests that are still pending reach the newest listener.
     */
    private lateinit var eventTicketsListener: EventTicketsListener

    fun getOrderTickets(mEventInfo: PSDKEvent, orderId: String, eventTicketsListener: EventTicketsListener) {
        this.eventTicketsListener = eventTicketsListener

        mRequestQueue.addNewRequest(createEventTicketsRequest(mEventInfo, orderId))
    }

    private fun createEventTicketsRequest(mEventInfo: PSDKEvent, orderId: String): TmxNetworkRequest {
        val mHostOrders = mEventInfo.mHostOrders
        val tapEventId = mEventInfo.tapEventId
        val seriesChild = mEventInfo.isSeriesChild
        val mBarcodeV2Enabled = ConfigManager.getInstance(mContext).mBarcodeV2Enabled
        val nfcSupported = PresenceEntry.shared.isNfcSupported(mContext)

        // Combines the event's host orders, tap event id and series flag with the order id, the
        // barcode v2 and NFC flags and the host environment.
        val ticketsUrl: String = GetTicketsUrlBuilder.buildCompleteEventTicketsUrl(true, "", mHostOrders, tapEventId,
                seriesChild, orderId, null, mBarcodeV2Enabled,nfcSupported, ConfigManager.getInstance(mContext).hostEnvironment)


        val responseListener: Response.Listener<String> = Response.Listener { response ->
            processTicketsFromServer(response, orderId)
        }

        val errorListener = Response.ErrorListener {
            error ->  processError(error, orderId)
        }

        val tmxEventTicketsRequest: TmxNetworkRequest =
            object : TmxNetworkRequest(mContext, Request.Method.GET,
                ticketsUrl, "", responseListener, errorListener) {
                override fun getHeaders(): MutableMap<String, String> {
                    val params = super.getHeaders() ?: HashMap()
                    if (!TextUtils.isEmpty(mHostAccessToken)) {
                        params["Access-Token-Host"] = mHostAccessToken
                        // Outside the TEST environment the same token is also sent as a bearer
                        // credential; for example, token abc gives Authorization: Bearer abc.
                        if (TmxGlobalConstants.getEnvironment() !=
                            PresenceSDK.SDKEnvironment.TEST) {
                            val authorizationValue = String.format("Bearer %s", mHostAccessToken)
                            params["Authorization"] = authorizationValue
                        }
                    }
                    return params
                }
            }

        // Host mode is on exactly when a token is present, which matches the headers added above.
        tmxEventTicketsRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken))
        tmxEventTicketsRequest.setTag(RequestTag.GET_EVENT_ORDER)
        return tmxEventTicketsRequest
    }

    private fun processTicketsFromServer(response: String, orderId: String) {
        // An empty body ends processing without calling either listener method. The same happens
        // when parsing yields null or no ticket list.
        if (TextUtils.isEmpty(response)) {
            return
        }

        val mEventTicketsList: ArrayList<PSDKEventTicket> = ArrayList()

        val body = TmxEventTicketsResponseBody.fromJson(response)
        if (body != null) {
            // Syncs the secure entry clock before conversion when the body reports a rotating
            // entry ticket.
            if (body.hasRotatingEntryTicket()) {
                CommonUtils.getSecureEntryClock(mContext).syncTime()
            }
            val tickets = body.getTickets()
            if (tickets != null) {
                for (eventTicket in tickets) {
                    mEventTicketsList.add(eventTicket.convertToPSDKEventTicket())
                }
                // Success is reported once with every converted ticket. The list is empty if the
                // server sent an empty ticket array.
                eventTicketsListener.onEventTicketsSuccess(mEventTicketsList)
            }
        }
    }

    private fun processError(error: VolleyError, orderId: String) {
        // Only the Volley error's message is passed on, and it can be null.
        eventTicketsListener.onEventTicketsFailure(error.message)
    }
}
