/*
 * Attaches one fixed set of session credentials and identities to each outgoing request. The host
 * token is used twice: once as Access-Token-Host and once inside a Bearer Authorization header.
 * Because header() replaces existing values, any caller-set value under these names is
 * overwritten.
 */
package com.dranotix.presencesdk.network.retrofit

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class SessionInterceptor(private val data: Data) : Interceptor {

    /**
     * All fields are read-only vals, so a new session needs a new interceptor.
     */
    data class Data(val hostToken: String, val archticsToken: String, val memberId: String, val hostEmail: String, val archticsEmail: String)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val originalBuilder: Request.Builder = originalRequest.newBuilder()

        /**
         * Blank tokens leave their header off rather than sending an empty value.
         */
        if (data.hostToken.isNotBlank()) {
            originalBuilder.header("Access-Token-Host", data.hostToken)
        }

        if (data.archticsToken.isNotBlank()) {
            originalBuilder.header("Access-Token-Archtics", data.archticsToken)
        }

        /**
         * Member id and both emails are sent on every request, even when empty.
         */
        originalBuilder.header("Member-Id", "" + data.memberId)
        originalBuilder.header("x-tmx-email-host", "" + data.hostEmail)
        originalBuilder.header("x-tmx-email-archtics", "" + data.archticsEmail)
        if (data.hostToken.isNotBlank()) {
            // For example, a host token of "abc" becomes "Bearer abc".
            originalBuilder.header("Authorization", "Bearer" + " " + data.hostToken)
        }
        return chain.proceed(originalBuilder.build())
    }
}
