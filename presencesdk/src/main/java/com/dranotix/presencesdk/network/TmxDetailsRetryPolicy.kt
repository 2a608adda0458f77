/*
 * Volley retry policy for one StringRequest, with a 30-second timeout, one retry and a backoff
 * multiplier of 0.
 */
package com.dranotix.presencesdk.network

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import java.net.HttpURLConnection

class TmxDetailsRetryPolicy(
    private val context: Context,
    private val request: StringRequest
) :
    DefaultRetryPolicy(30000, 1, 0f) {

    // Re-queues the request when the server answered with status 500
    override fun retry(error: VolleyError?) {
        // super.retry counts the attempt and throws once retries are spent, so the 500 re-queue
        // below only happens while one remains.
        super.retry(error)
        error?.let {
            if (error.networkResponse?.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                TmxNetworkRequestQueue.getInstance(context).addNewRequest(request)
            }
        }
    }
}
