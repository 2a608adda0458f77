/*
 * Gson maps these hyphenated and dotted JSON keys onto Kotlin property names, and all six fields
 * are declared non-null, including the two integers.
 */
package com.dranotix.presencesdk.resale.fanwallet

import com.google.gson.annotations.SerializedName

data class FanWalletAction(
    @SerializedName("data-event-action")
    val dataEventAction: String,
    @SerializedName("data-event-category")
    val dataEventCategory: String,
    @SerializedName("data-event-label")
    val dataEventLabel: String,
    @SerializedName("event")
    val event: String,
    @SerializedName("nonInteraction")
    val nonInteraction: Int,
    @SerializedName("gtm.uniqueEventId")
    val eventId: Int
)
