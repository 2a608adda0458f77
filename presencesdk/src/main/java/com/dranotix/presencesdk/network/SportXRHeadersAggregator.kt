/*
 * Adds the HOST backend access token to the caller's header map under "access-token-sportxr",
 * leaving the map untouched when the SportXR consumer key is null or blank.
 */
package com.dranotix.presencesdk.network

import android.content.Context
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.login.TMLoginApi
import com.dranotix.presencesdk.login.TokenManager

class SportXRHeadersAggregator(private val context: Context) {
    fun addHeaders(headers: MutableMap<String, String>) {
        ConfigManager.getInstance(context).let {
            val sportsXRConsumerKey = it.sportsXRServiceSettings.consumerKey
            // This return leaves addHeaders itself, not just the let block.
            if (sportsXRConsumerKey.isNullOrBlank()) return
        }
        val accessTokenSportXR = TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST)
        headers["access-token-sportxr"] = accessTokenSportXR
    }
}
