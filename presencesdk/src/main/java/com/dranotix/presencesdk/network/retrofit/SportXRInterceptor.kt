/*
 * Adds the access-token-sportxr header from the shared session data to each request. The header is
 * left out when the token is blank or only whitespace.
 */
package com.dranotix.presencesdk.network.retrofit

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class SportXRInterceptor(private val data: SessionInterceptor.Data) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val originalBuilder: Request.Builder = originalRequest.newBuilder()

        if (data.hostToken.isNotBlank()) {
            originalBuilder.header("access-token-sportxr", data.hostToken)
        }

        return chain.proceed(originalBuilder.build())
    }
}
