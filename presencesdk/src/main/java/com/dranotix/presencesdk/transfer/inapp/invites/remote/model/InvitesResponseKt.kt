/*
 * Parses a JSON array string into a list of invite responses with Gson.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.remote.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun String.invitesResponsefromJson(): List<InvitesResponse> {
    // The anonymous TypeToken subclass keeps the List element type, so Gson builds InvitesResponse
    // objects.
    val type = object : TypeToken<List<InvitesResponse>>() {}.type
    return Gson().fromJson(this, type)
}
