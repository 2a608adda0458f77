/*
 * Parses a JSON string into a single event object with Gson, taking the target type from the
 * TypeToken; malformed JSON throws from fromJson.
 */
package com.dranotix.presencesdk.transfer.inapp.details.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody

internal fun String.eventDetailsFromJson(): TmxEventListResponseBody.TmEvent {
    val gson = Gson()
    val type = object : TypeToken<TmxEventListResponseBody.TmEvent>() {}.type
    return gson.fromJson(this, type)
}
