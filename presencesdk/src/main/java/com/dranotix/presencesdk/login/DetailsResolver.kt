/*
 * Converts a raw response body into a typed details object, using null for any failure. The
 * SportXR resolver maps JSON onto a wrapper holding one member record, matching keys by their
 * serialized names.
 */
package com.dranotix.presencesdk.login

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

internal interface DetailsResolver<out T> {

    fun resolve(responseBody: String): T?

    class SportXRDetailsResolver : DetailsResolver<SportXRDetailsResolver.SportXRDetails> {

        // Expected top-level JSON shape is an object whose sportXrMember key holds the member
        // fields.
        data class SportXRDetails(@SerializedName("sportXrMember") val sportXrMember: SportXRMember)

        data class SportXRMember(@SerializedName("id") val id: String,
                                 @SerializedName("firstName") val firstName: String,
                                 @SerializedName("lastName") val lastName: String,
                                 @SerializedName("email") val email: String,
                                 @SerializedName("postalCode") val postalCode: String,
                                 @SerializedName("country") val country: String)

        override fun resolve(responseBody: String): SportXRDetails? {
            /**
             * Any parsing exception, such as malformed JSON, becomes null, so callers cannot tell
             * bad input from absent details.
             */
            return try {
                val gson = GsonBuilder().create()
                gson.fromJson(responseBody, SportXRDetails::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
