/*
 * Supplies supported locales for an Apigee locale string and device preferences.
 */
package com.dranotix.presencesdk.util.locale

import java.util.Locale

interface LocaleDelegate {
    fun loadSupportedWebLocales(locale: String): List<Locale>
    fun loadUsersPreferredLocales(): List<Locale>
}
