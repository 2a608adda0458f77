/*
 * Picks the locale to use from the supported list chosen for the Apigee locale string, comparing
 * it with the device's ordered preferred locales and falling back to the list's first entry.
 */
package com.dranotix.presencesdk.util.locale

import java.util.Locale

class GetLocale(private val localeResourcesProvider: LocaleResourcesProvider,
                private val localeDelegate: LocaleDelegate) {

    fun determineValidLocale(): Locale {
        val apigeeCurrentLocaleOfDevice = localeResourcesProvider.getApigeeCurrentLocale()
        val supportedWebLocales = localeDelegate.loadSupportedWebLocales(apigeeCurrentLocaleOfDevice)
        val defaultLocale = supportedWebLocales.first()

        val userPreferredLocales = localeDelegate.loadUsersPreferredLocales()
        // With no preferences, en-US is used for the exact pass only, and the language pass then
        // scans nothing.
        val currentLocale = userPreferredLocales.firstOrNull() ?: FALLBACK_LOCALE

        // Exact match on language and country of the top preferred locale
        supportedWebLocales.forEach { supportedLocale ->
            if (currentLocale.language == supportedLocale.language && currentLocale.country == supportedLocale.country) {
                return supportedLocale
            }
        }

        // Otherwise the first supported locale sharing a language with any preferred locale
        userPreferredLocales.forEach { userPreferredLocale ->
            supportedWebLocales.forEach { webLocale ->
                if (userPreferredLocale.language == webLocale.language) {
                    // Preferences are tried in order, so with [fr-FR, en-GB] against the US list,
                    // fr matches fr-CA before en-GB is considered.
                    return webLocale
                }
            }
        }

        return defaultLocale
    }
}
