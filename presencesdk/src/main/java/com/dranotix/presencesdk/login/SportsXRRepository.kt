/*
 * Sends token-exchange and token-refresh POSTs and a logout GET through the shared request queue,
 * and tracks in private shared preferences whether the current tokens came from this flow.
 * Exchange and refresh bodies are decoded into ResponseData; a usable body sets the flag and has
 * its id token, access and refresh tokens and expiry stored through TokenManager for the HOST
 * backend. A successful logout clears the flag. Exchange and logout report their outcome through a
 * Consumer<Boolean>, while refresh reports only through TmxLoginNotifier listeners.
 */
package com.dranotix.presencesdk.login

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils

import androidx.core.util.Consumer

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import com.dranotix.presencesdk.login.TMLoginApi.BackendName
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue

import java.net.HttpURLConnection
import java.nio.charset.Charset

class SportsXRRepository(private val context: Context) {

    /**
     * Posts the form-encoded requestBody to urlString. The consumer receives true only when a 200
     * body is non-empty and parses into ResponseData. A Volley error sends false, ends the HOST
     * refresh state and reports a login failure with the error's networkResponse, which can be
     * null when no response arrived.
     */
    fun exchangeToken(urlString: String, requestBody: String, responseConsumer: Consumer<Boolean>)
    {
        val request = object : JsonRequest<String>(Method.POST, urlString, requestBody, {
            responseConsumer.accept(handleExchangeSuccessResponse(it))
        }, {
            responseConsumer.accept(false)
            TokenManager.getInstance(context).tokensRefreshFinished(BackendName.HOST)
            TmxLoginNotifier.getInstance().notifyLoginFailed(
                context,
                BackendName.HOST,
                it.networkResponse
            )
        })
        {
            // Only HTTP 200 counts as success, so any other status, even another 2xx such as 204,
            // goes to the error listener. The body is decoded with the charset named in the
            // response headers, and a failure while decoding becomes a ParseError.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                response?.let {
                    if (it.statusCode == HttpURLConnection.HTTP_OK) {
                        return try {
                            val parsedString =
                                String(
                                    it.data,
                                    Charset.forName(HttpHeaderParser.parseCharset(it.headers))
                                )
                            Response.success(parsedString, HttpHeaderParser.parseCacheHeaders(it))
                        } catch (e: Exception) {
                            Response.error(ParseError(e))
                        }
                    } else {
                        return Response.error(NetworkError(it)) ?: Response.error(NetworkError())
                    }
                }
                return Response.error(NetworkError())
            }

            // The Content-Type header and getBodyContentType both declare form encoding, though
            // JsonRequest would otherwise label the body as JSON.
            override fun getHeaders(): MutableMap<String, String> = HashMap<String, String>().apply {
                put("Content-Type", "application/x-www-form-urlencoded")
            }

            override fun getBodyContentType(): String =
                "application/x-www-form-urlencoded; charset=UTF-8"
        }

        TmxNetworkRequestQueue.getInstance(context).addNewRequest(request)
    }

    /**
     * Unlike exchangeToken, this takes no consumer, so callers learn the result only through the
     * login listeners. On a Volley error it ends the refresh, reports REFRESH_TOKEN_FAILED and
     * passes the error to checkForRelogin.
     */
    fun refreshToken(urlString: String, requestBody: String) {
        val refreshRequest = object : JsonRequest<String>(Method.POST, urlString,
                requestBody, { response -> handleRefreshSuccessResponse(response) },
            {
                TokenManager.getInstance(context).tokensRefreshFinished(BackendName.HOST)
                TmxLoginNotifier.getInstance().notifyLoginListeners(
                    PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, BackendName.HOST)
                TMLoginApi.getInstance(context).checkForRelogin(BackendName.HOST, it, context)
            }) {

            override fun getHeaders(): MutableMap<String, String> = HashMap<String, String>().apply {
                put("Content-Type", "application/x-www-form-urlencoded")
            }

            override fun getBodyContentType(): String =
                    "application/x-www-form-urlencoded; charset=UTF-8"

            // Same status rule as the exchange request: a non-200 or missing response reaches the
            // error listener above and triggers the relogin check.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                response?.let {
                    if (it.statusCode == HttpURLConnection.HTTP_OK) {
                        return try {
                            val parsedString =
                                    String(it.data,
                                            Charset.forName(HttpHeaderParser.parseCharset(it.headers)))
                            Response.success(parsedString, HttpHeaderParser.parseCacheHeaders(it))
                        } catch (e: Exception) {
                            Response.error(ParseError(e))
                        }
                    } else {
                        return Response.error(NetworkError(it)) ?: Response.error(NetworkError())
                    }
                }
                return Response.error(NetworkError())
            }

        }

        // Of the three requests built here, only the refresh request is given an explicit timeout,
        // retry count and backoff; the others are queued without one.
        refreshRequest.retryPolicy = DefaultRetryPolicy(TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS, TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES, TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER)

        TmxNetworkRequestQueue.getInstance(
            context
        ).addNewRequest(refreshRequest)
    }

    /**
     * Sends a GET with an empty body. On success the consumer gets true before the SportsXR flag
     * is cleared. On error the consumer gets false and the flag keeps its old value.
     */
    fun logout(urlString: String, consumer: Consumer<Boolean>)
    {
            val request = object : JsonRequest<String>(Method.GET, urlString, "",
                {
                    consumer.accept(true)
                    clearTokenisFromSportsXR()
                },
                {
                    consumer.accept(false)
                }) {
                override fun getHeaders(): MutableMap<String, String> = mutableMapOf(
                    "Accept" to "application/json"
                )

                override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                    response?.let {
                        if (it.statusCode == HttpURLConnection.HTTP_OK) {
                            return try {
                                // The response body is ignored; any 200 yields the fixed string
                                // "Success", which the listener above does not read.
                                Response.success("Success", HttpHeaderParser.parseCacheHeaders(it))
                            } catch (e: Exception) {
                                Response.error(ParseError(e))
                            }
                        } else {
                            return Response.error(NetworkError(it)) ?: Response.error(NetworkError())
                        }
                    }
                    return Response.error(NetworkError())
                }
            }

            TmxNetworkRequestQueue.getInstance(context).addNewRequest(request)

    }

    /**
     * An empty body or one that Gson cannot parse returns false and stores nothing. Unlike the
     * refresh path, a false result here does not end the refresh state or notify listeners.
     */
    private fun handleExchangeSuccessResponse(response: String): Boolean {
        if (response.isEmpty()) return false
        ResponseData.fromJson(response)?.let { loginBody ->
            handleSuccessfulTokenResponse(loginBody)
            return true
        }
        return false
    }

    /**
     * Shared by the exchange and refresh paths; sets the flag, then stores the id token, then the
     * auth tokens. With expires_in of 3600 the stored expiry is now + 3600 × 1000 / 2 = now +
     * 1,800,000 ms, which is thirty minutes.
     */
    private fun handleSuccessfulTokenResponse(response: ResponseData) {
        saveTokenIsFromSportXR()
        saveResponseData(BackendName.HOST, response)
        writeAuthTokens(BackendName.HOST, response)
    }

    /**
     * Returns false when the flag has never been written, and after a successful logout.
     */
    fun isTokenFromSportsXR(): Boolean {
        val sharedPreferences: SharedPreferences =
            this.context.getSharedPreferences(SPORTSXR_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(TOKEN_IS_FROM_SPORTS_XR, false)
    }

    private fun saveTokenIsFromSportXR() {
        val sharedPreferences: SharedPreferences =
            this.context.getSharedPreferences(SPORTSXR_PREFERENCES, Context.MODE_PRIVATE)
        // apply() writes asynchronously, but later reads through SharedPreferences in this process
        // see the new value at once.
        sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_SPORTS_XR, true)
            .apply()
    }

    private fun clearTokenisFromSportsXR() {
        val sharedPreferences: SharedPreferences =
            this.context.getSharedPreferences(SPORTSXR_PREFERENCES, Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_SPORTS_XR, false)
            .apply()
    }

    /**
     * Every caller in this class passes HOST, so only the host id token is set from here; the
     * other branch stores into archticsIdToken.
     */
    private fun saveResponseData(backendName: BackendName, response: ResponseData) {
        if (backendName == BackendName.HOST)
            TokenManager.getInstance(context).setHostIdToken(response.idToken)
        else
            TokenManager.getInstance(context).archticsIdToken = response.idToken
    }

    // The stored expiry is set to half of the token lifetime so it is refreshed early
    private fun writeAuthTokens(backendName: BackendName, response: ResponseData) =
        TokenManager.getInstance(context).writeAuthorizationTokens(backendName, response.accessToken,
            response.refreshToken, System.currentTimeMillis() + (response.expiresIn * DateUtils.SECOND_IN_MILLIS / 2),
            UserInfoManager.getInstance(context).memberId)

    private fun handleRefreshSuccessResponse(response: String?) {
        // A null, blank or unparseable body saves no tokens, ends the refresh and notifies
        // listeners that the refresh failed.
        val refreshBody = if (response.isNullOrBlank()) null else ResponseData.fromJson(response)
        if (refreshBody == null) {
            TokenManager.getInstance(context).tokensRefreshFinished(BackendName.HOST)
            TmxLoginNotifier.getInstance().notifyLoginListeners(
                PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, BackendName.HOST)
            return
        }
        // Tokens are saved before listeners hear TOKEN_REFRESHED, so a listener that reads
        // TokenManager sees the new values.
        handleSuccessfulTokenResponse(refreshBody)
        notifyRefreshListeners(refreshBody)
    }

    private fun notifyRefreshListeners(response: ResponseData) {
        // The refresh state is ended before listeners run, matching the order used on each failure
        // path.
        TokenManager.getInstance(context).tokensRefreshFinished(BackendName.HOST)
        TmxLoginNotifier.getInstance().notifyLoginListeners(
            PresenceLoginListener.Method.TOKEN_REFRESHED,
            BackendName.HOST,
            response.accessToken
        )
    }

    /**
     * Holds the token JSON, with fields mapped from snake_case keys. expires_in is in seconds,
     * since writeAuthTokens multiplies it by SECOND_IN_MILLIS.
     */
    data class ResponseData(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("id_token") val idToken: String,
        @SerializedName("expires_in") val expiresIn: Long,
        @SerializedName("refresh_token") val refreshToken: String
    ) {
        companion object {
            /**
             * Any exception Gson throws, such as malformed JSON, becomes null, so callers treat
             * the body as unusable.
             */
            fun fromJson(response: String): ResponseData? = try {
                GsonBuilder().create()
                    .fromJson(response, ResponseData::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * The flag lives in its own private preferences file, under a single boolean key.
     */
    companion object {
        private const val SPORTSXR_PREFERENCES: String = "SPORTSXR_PREFERENCES"
        private const val TOKEN_IS_FROM_SPORTS_XR: String = "TOKEN_IS_FROM_SPORTS_XR"
    }
}
