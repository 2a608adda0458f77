/*
 * Wraps TmxNetworkRequest for in-app transfer calls, turning the Volley listeners into plain
 * Kotlin callbacks and adding the SDK's auth and client headers to every request. If the runtime's
 * HttpURLConnection rejects PATCH, a PATCH request goes out as a POST with an override header; one
 * probe connection per process decides this.
 */
package com.dranotix.presencesdk.transfer.inapp.common

import android.content.Context
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.Response
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.login.TMLoginApi
import com.dranotix.presencesdk.login.TokenManager
import com.dranotix.presencesdk.login.UserInfoManager
import com.dranotix.presencesdk.network.TmxNetworkRequest
import com.dranotix.presencesdk.util.CommonUtils
import com.dranotix.presencesdk.util.DeviceIdUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap

/**
 * requestBody defaults to empty and httpMethod to GET, so a call without them builds a body-less
 * GET.
 */
internal class TransferInAppNetworkRequest(
    private val context: Context,
    url: String,
    successCallback: (String) -> Unit,
    errorCallback: (Throwable) -> Unit,
    requestBody: String = "",
    httpMethod: Int = Request.Method.GET
) : TmxNetworkRequest(
    context,
    httpMethod,
    url,
    requestBody,
    true,
    true,
    Response.Listener {
        successCallback(it)
    },
    Response.ErrorListener {
        errorCallback(it)
    }
) {

    override fun getHeaders(): MutableMap<String, String> {
        val headerMap: MutableMap<String, String> = LinkedHashMap()
        val archticsAccessToken =
            TokenManager.getInstance(context)
                .getAccessToken(TMLoginApi.BackendName.ARCHTICS)
        // The Archtics token header is added only when the token is non-empty; the other headers
        // are always set.
        if (!TextUtils.isEmpty(
                archticsAccessToken
            )
        ) {
            headerMap["Access-Token-Archtics"] = archticsAccessToken
        }
        headerMap["Accept"] = "application/vnd.amgr.v1.2+json"
        headerMap["Accept-Language"] = "en-US;q=1.0, fr-CA;q=0.9"
        val apiKey: String = ConfigManager.getInstance(context).getConsumerApiKey()
        headerMap["X-API-Key"] = apiKey
        headerMap["X-Tmx-Client-SDK"] =
            "Android v" + CommonUtils.getPsdkVersionString()
        val deviceId: String = DeviceIdUtils.getUniqueUserId(context)
        headerMap["X-Tmx-Device-Id"] = deviceId
        val memberId: String = UserInfoManager.getInstance(context).getMemberId()
        headerMap["Member-Id"] = memberId
        // This check and getMethod both read tunnelsPatch, so the override header appears exactly
        // when the method becomes POST.
        if (tunnelsPatch()) headerMap["X-HTTP-Method-Override"] = "PATCH"
        return headerMap
    }

    // A JVM's HttpURLConnection (Robolectric's) refuses PATCH, which a device's accepts; there the
    // PATCH goes as a POST that names it in X-HTTP-Method-Override.
    override fun getMethod(): Int = if (tunnelsPatch()) Request.Method.POST else super.getMethod()

    // This reads super.getMethod to see the constructor's method; calling the overridden getMethod
    // here would recurse.
    private fun tunnelsPatch() = super.getMethod() == Request.Method.PATCH && !PATCH_SUPPORTED

    private companion object {
        /**
         * openConnection does not contact the host; only setting requestMethod runs, and it throws
         * for an unsupported method.
         */
        val PATCH_SUPPORTED = runCatching {
            (URL("http://localhost/").openConnection() as HttpURLConnection).requestMethod = "PATCH"
        }.isSuccess
    }
}
