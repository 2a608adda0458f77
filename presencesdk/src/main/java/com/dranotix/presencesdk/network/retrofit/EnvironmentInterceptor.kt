/*
 * Adds shared headers to each outgoing request before passing it down the OkHttp chain: fixed JSON
 * content and accept types, the current accept-language, an SDK version tag, the consumer API key
 * from ConfigManager and a device id. The device id is added only when the request has none, so a
 * value set by the caller is kept.
 */
package com.dranotix.presencesdk.network.retrofit

import android.content.Context
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.util.CommonUtils
import com.dranotix.presencesdk.util.DeviceIdUtils
import com.dranotix.presencesdk.util.LocaleHelper
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class EnvironmentInterceptor(private val context: Context) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Builder.header replaces any existing value of the same name, so these headers override
        // whatever the caller set on them.
        val originalBuilder = originalRequest.newBuilder()
            .header("Content-Type", "application/json")
            .header("Accept", "application/vnd.amgr.v1.2+json")
            .header("Accept-Language", LocaleHelper.getAcceptLanguageHeader())
            .header("X-Tmx-Client-SDK", "Android v${CommonUtils.getPsdkVersionString()}")

        // The API key is read from the config on every request instead of being held by the
        // interceptor.
        val psdkConfig: ConfigManager = ConfigManager.getInstance(context)
        originalBuilder.header("X-API-Key", psdkConfig.consumerApiKey)

        // Keep a device id the caller already set
        if (originalRequest.header("x-tmx-device-id") == null) {
            originalBuilder.header("x-tmx-device-id", DeviceIdUtils.getUniqueUserId(context))
        }

        return chain.proceed(originalBuilder.build())
    }
}
