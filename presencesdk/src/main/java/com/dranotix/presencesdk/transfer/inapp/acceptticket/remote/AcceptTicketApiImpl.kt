/*
 * Sends an invite's accept request as a PATCH whose JSON body marks it accepted, then suspends the
 * caller until the shared request queue reports back. The success listener resumes the coroutine
 * with the response text, and the error listener rethrows the error in the caller.
 */
package com.dranotix.presencesdk.transfer.inapp.acceptticket.remote

import android.content.Context
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dranotix.presencesdk.TmxGlobalConstants
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.common.TransferInAppNetworkRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class AcceptTicketApiImpl(
    private val context: Context,
    private val requestQueue: TmxNetworkRequestQueue
) : AcceptTicketApi {

    /**
     * suspendCoroutine cannot be cancelled, so the caller waits until one of the two listeners
     * fires.
     */
    override suspend fun acceptTicket(inviteId: String) = suspendCoroutine<String> {
        // For example, inviteId "abc" gives a path ending in /member/invites/abc.json.
        val url =
            TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                    "/member/invites/" + "${inviteId}.json"


        // The body serializes to {"status":"accepted"}.
        val body = Gson().toJson(JsonObject().apply { addProperty("status", "accepted") })

        val transferInAppNetworkRequest = TransferInAppNetworkRequest(
            context, url,
            { response ->
                it.resume(response)
            },
            { error ->
                it.resumeWithException(error)
            },
            body,
            Request.Method.PATCH
        )

        requestQueue.addNewRequest(transferInAppNetworkRequest)
    }
}
