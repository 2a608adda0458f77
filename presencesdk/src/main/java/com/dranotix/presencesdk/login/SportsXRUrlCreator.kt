/*
 * Builds the PKCE login URL. It generates a code verifier, derives an S256 challenge from it, adds
 * a fresh state and nonce, and nests the encoded authorize query inside the login page's
 * ReturnUrl. Data returns state and codeVerifier so the caller can match the callback and later
 * pass the verifier to the token exchange.
 */
package com.dranotix.presencesdk.login

import androidx.annotation.VisibleForTesting
import com.dranotix.presencesdk.util.buildUrlPath
import com.dranotix.presencesdk.util.generateCodeChallenge
import com.dranotix.presencesdk.util.generateCodeVerifier
import com.dranotix.presencesdk.util.generateRandomString
import java.net.URLEncoder
import java.util.LinkedHashMap

internal class SportsXRUrlCreator {


    internal data class Data(
        val url: String,
        val state: String,
        val codeVerifier: String
    )

    fun buildUrl(settings: SportsXRServiceSettings): Data {
        val codeVerifier: String = generateCodeVerifier()

        val pathMap: Map<String, String> = buildPathMap(settings, codeVerifier)

        val request: String = buildUrlPath(pathMap)

        /**
         * The prefix is an already percent-encoded authorize callback path, and the encoded query
         * follows its "?".
         */
        val url = "${settings.host}/Account/Login?ReturnUrl=%2Fconnect%2Fauthorize%2Fcallback%3F" +
                request
        /**
         * buildPathMap always inserts state, so the fallback is not reached.
         */
        val state = pathMap["state"] ?: ""
        return Data(
            url,
            state,
            codeVerifier,
        )
    }

    private fun buildPathMap(
        settings: SportsXRServiceSettings,
        codeVerifier: String
    ): Map<String, String> {
        return LinkedHashMap<String, String>().apply {
            put("response_type", "code")
            settings.consumerKey?.let { put("client_id", it) }
            // redirect_uri is added raw here because the whole query is encoded once in
            // buildUrlPath.
            settings.redirectScheme?.let { put("redirect_uri", it) }
            settings.scope?.let { put("scope", it) }
            put("state", 16.generateRandomString())
            put("code_challenge", codeVerifier.generateCodeChallenge())
            put("code_challenge_method", "S256")
            put("nonce", 16.generateRandomString())
            settings.tenantId?.let { put("acr_values", it) }
        }
    }

    // The query is nested inside the ReturnUrl parameter, so it is encoded once more.
    @VisibleForTesting
    fun buildUrlPath(pathMap: Map<String, String>): String {
        // URLEncoder form-encodes spaces as "+", so a scope such as "openid profile" would reach
        // the server wrong without the %20 replacement.
        return URLEncoder.encode(pathMap.buildUrlPath(), "utf-8").replace("+", "%20")
    }
}
