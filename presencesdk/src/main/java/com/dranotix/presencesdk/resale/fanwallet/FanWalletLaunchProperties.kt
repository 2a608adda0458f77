/*
 * Gathers credentials, locale, boolean flags and list filters into one object that toJsonString
 * turns into indented JSON, nested classes included.
 */
package com.dranotix.presencesdk.resale.fanwallet

import com.google.gson.GsonBuilder

data class FanWalletLaunchProperties(

    val apiKey: String,
    val authorization: String,
    val accessToken: String,
    val locale: String,
    val flags: FanWalletFlags,
    val filters: FanWalletFilters
) {
    data class FanWalletFlags(

        val disableAddMode: Boolean,
        val hideHeader: Boolean,
        val disableStoredCardCvv: Boolean,
        val hideVerification: Boolean,
        val preselectClawbackCard: Boolean,
        val hideDeletion: Boolean,
        val enableAndHideClawback: Boolean,
        val enableAndHideSaveCard: Boolean
    )

    data class FanWalletFilters(
        val allowedFundingSources: List<String>,
        val supportedCountries: List<String>
    )

    /**
     * A new Gson is built on each call, and keys follow property names because none are annotated,
     * for example "disableAddMode".
     */
    fun toJsonString(): String {
        return GsonBuilder().setPrettyPrinting().create().toJson(this)
    }
}
