/*
 * Optional login values read by the URL creator and request resolver.
 */
package com.dranotix.presencesdk.login

data class SportsXRServiceSettings(
    val consumerKey: String?,
    val tenantId: String?,
    val redirectScheme: String?,
    val scope: String?,
    val host: String?
)
