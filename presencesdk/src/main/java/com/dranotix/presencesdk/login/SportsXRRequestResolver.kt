/*
 * Builds the OAuth requests for the token exchange, token refresh and logout against settings.host
 * and passes them to SportsXRRepository, which carries out the calls. Each request's parameters
 * are collected in a LinkedHashMap, so buildUrlPath sees them in insertion order. Optional
 * settings that are null leave their parameter out.
 */
package com.dranotix.presencesdk.login

import androidx.core.util.Consumer
import com.dranotix.presencesdk.util.buildUrlPath
import java.net.URLEncoder
import java.util.LinkedHashMap

internal class SportsXRRequestResolver(
    private val repository: SportsXRRepository,
    private val settings: SportsXRServiceSettings
) {

    /**
     * The code and codeVerifier must come from the same login attempt, which
     * SportsXRUrlCreator.buildUrl produces.
     */
    fun exchangeTokenRequest(
        code: String,
        codeVerifier: String,
        consumer: Consumer<Boolean>
    ) {
        val bodyMap = LinkedHashMap<String, String>().apply {
            put("grant_type", "authorization_code")
            put("code", code)
            settings.redirectScheme?.let { redirectScheme ->
                val encodedRedirectScheme = URLEncoder.encode(redirectScheme, "utf-8")
                put("redirect_uri", encodedRedirectScheme)
            }
            settings.consumerKey?.let { put("client_id", it) }
            put("code_verifier", codeVerifier)
        }
        val url = "${settings.host}/connect/token"
        createRequest(url, bodyMap, consumer)
    }

    private fun createRequest(
        url: String,
        bodyMap: Map<String, String>,
        consumer: Consumer<Boolean>
    ) {
        val request = bodyMap.buildUrlPath()
        repository.exchangeToken(url, request, consumer)
    }

    /**
     * This uses neither settings nor repository; the call is handed to the manager with the HOST
     * backend.
     */
    fun requestUserInfo(userInfoManager: UserInfoManager, consumer: Consumer<Boolean>) {
        userInfoManager.requestUserInfo(TMLoginApi.BackendName.HOST, consumer)
    }

    /**
     * No consumer is taken, so this method reports no result to its caller.
     */
    fun refreshToken(refreshToken: String) {
        val bodyMap = LinkedHashMap<String, String>().apply {
            put("grant_type", "refresh_token")
            put("refresh_token", refreshToken)
            settings.consumerKey?.let { put("client_id", it) }
        }
        val request = bodyMap.buildUrlPath()
        val url = "${settings.host}/connect/token"
        repository.refreshToken(url, request)
    }

    fun logoutRequest(idToken: String, consumer: Consumer<Boolean>) {
        val bodyMap = LinkedHashMap<String, String>().apply {
            put("id_token_hint", idToken)
            settings.redirectScheme?.let { redirectScheme ->
                val encodedRedirectScheme = URLEncoder.encode(redirectScheme, "utf-8")
                put("post_logout_redirect_uri", encodedRedirectScheme)
            }
        }
        val request = bodyMap.buildUrlPath()
        // Logout sends its parameters in the query string, not as a request body.
        val url = "${settings.host}/connect/endsession?$request"
        repository.logout(url, consumer)
    }
}
