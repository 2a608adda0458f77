/*
 * Picks an access token, HOST first and ARCHTICS as fallback, turns it into an amsotc cookie for
 * the account manager host, and opens that host with an optional client suffix once any cookie
 * write has finished.
 */
package com.dranotix.presencesdk.orderupgrade

import android.content.Context
import android.webkit.CookieManager
import com.dranotix.presencesdk.TmxGlobalConstants
import com.dranotix.presencesdk.login.TMLoginApi
import com.dranotix.presencesdk.login.TokenManager
import com.dranotix.presencesdk.util.TmxWebUriHelper

class OrderUpgrade {

    /**
     * Sets the access token cookie for the account manager host when a token
     * is available, then opens the order upgrade page externally.
     */

    fun openOrderUpgradeWebView(context: Context, forClientID: String?) {

        // A blank HOST token becomes null so the elvis falls back to ARCHTICS; that fallback may
        // itself be null or blank, which leaves no cookie.
        var token = TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST)
            ?.let {
                if (it.isNotBlank()) {
                    it
                } else {
                    null
                }
            }
                ?: TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS)

        var cookieString = ""

        token?.let {
            if (it.isNotBlank()) {
                cookieString = getCookieString(it)
            }
        }

        val cookieManager = CookieManager.getInstance()

        if (cookieString.isNotBlank())  {
            // The launch runs in the setCookie callback, so the page opens only after the cookie
            // is stored.
            cookieManager.setCookie(TmxGlobalConstants.HOST_AM_TICKETMASTER, cookieString) { launchWebView(forClientID, context) }
            cookieManager.flush()
        } else {
            launchWebView(forClientID, context)
        }
    }

    private fun getCookieString(token: String) = "amsotc=$token;"

    private fun launchWebView(forVenue: String?, context: Context) {
        var webUrl = TmxGlobalConstants.HOST_AM_TICKETMASTER
        forVenue?.let {
            if (it.isNotBlank())
                // The non-blank client ID is appended as-is, with no separator added.
                webUrl += forVenue
        }

        webUrl.let {
            TmxWebUriHelper.openWebUriExternal(context, it)
        }
    }
}
