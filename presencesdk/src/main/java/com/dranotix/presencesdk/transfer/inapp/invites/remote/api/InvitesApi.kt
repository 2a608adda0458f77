/*
 * Implements InvitesRemote by turning the queue's callback-style request into a suspend call.
 * fetchInvites builds the invites URL from the global base and config parts, queues a
 * TransferInAppNetworkRequest, and suspends until one of its two callbacks resumes the coroutine.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.remote.api

import android.content.Context
import com.dranotix.presencesdk.TmxGlobalConstants
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue
import com.dranotix.presencesdk.transfer.inapp.common.TransferInAppNetworkRequest
import com.dranotix.presencesdk.transfer.inapp.common.data.model.InvitesDataModel
import com.dranotix.presencesdk.transfer.inapp.invites.data.remote.InvitesRemote
import com.dranotix.presencesdk.transfer.inapp.invites.remote.mapper.mapToData
import com.dranotix.presencesdk.transfer.inapp.invites.remote.model.invitesResponsefromJson
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches the member's pending invites through the request queue. A body that does not parse, or
 * an invite with no event, resumes the caller with that exception.
 */
internal class InvitesApi(
    private val context: Context,
    private val requestQueue: TmxNetworkRequestQueue
) : InvitesRemote {

    /**
     * suspendCoroutine cannot be cancelled, so a cancelled caller still waits until the request
     * calls back.
     */
    override suspend fun fetchInvites(): List<InvitesDataModel>? = suspendCoroutine {
        val url = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                "/member/invites.json"

        requestQueue.addNewRequest(
            TransferInAppNetworkRequest(
                context, url,
                { response ->
                    it.resumeWith(runCatching { response.invitesResponsefromJson().mapToData() })
                },
                { error ->
                    it.resumeWithException(error)
                }
            )
        )
    }
}
