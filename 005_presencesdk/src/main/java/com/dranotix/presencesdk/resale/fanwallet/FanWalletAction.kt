/*
 * Models one analytics action record whose properties Gson maps to and from the JSON keys named in
 * each @SerializedName.
 */
package com.dranotix.presencesdk.resale.fanwallet

import com.google.gson.annotations.SerializedName

/**
 * Keys with hyphens or a dot can't be Kotlin names, so the annotations map them to camelCase
 * properties.
 */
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

    @SerializedName("gtm.uniqueEventId") val eventId: Int
)
