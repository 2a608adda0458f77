/*
 * Receives calls from page JavaScript through the WebView bridge and passes each string payload
 * unchanged to the listener given at construction, except page views, which are dropped. Android
 * runs these methods on a background bridge thread, not the main thread.
 */
package com.dranotix.presencesdk.resale.fanwallet

import android.webkit.JavascriptInterface

internal class FanWalletJsInterface(listener: FanWalletWebViewListener) {
    /**
     * Set only in init and never cleared, so every call reaches the constructor's listener.
     */
    private var listener: FanWalletWebViewListener? = null

    init {
        this.listener = listener
    }

    @JavascriptInterface
    fun appviewLogPageView(json: String) {
        // Page views are not forwarded to the listener
    }

    @JavascriptInterface
    fun appViewLogAction(json: String) {
        listener?.didPerformActionWith(json)
    }

    @JavascriptInterface
    fun appViewOnNoContent(json: String) {
        listener?.onNoContent(json)
    }

    @JavascriptInterface
    fun appViewOnError(json: String) {
        listener?.onError(json)
    }

    @JavascriptInterface
    fun appViewOnWalletItemChange(json: String) {
        listener?.onWalletItemChange(json)
    }

    /**
     * The selection flag arrives from script as text and is passed on unparsed.
     */
    @JavascriptInterface
    fun onGettingResult(hasSeletedItem: String, json: String) {
        listener?.onGettingResult(hasSeletedItem, json)
    }
}
