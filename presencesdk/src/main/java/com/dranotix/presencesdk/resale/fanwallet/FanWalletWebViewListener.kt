/*
 * Callbacks an implementer receives for web view events, mostly as raw JSON strings.
 */
package com.dranotix.presencesdk.resale.fanwallet

internal interface FanWalletWebViewListener {

    fun onNoContent(json: String)

    fun onWalletItemChange(json: String)

    fun onError(json: String)

    fun didViewPage(pageView: MutableMap<String, String>)

    fun didPerformActionWith(action: String)

    /**
     * Both values arrive as strings, hasWalletItems included.
     */
    fun onGettingResult(hasWalletItems: String, selectedCard: String)

}
