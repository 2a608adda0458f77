/*
 * Maps the Apigee locale string to a fixed supported-locale list and copies the device's preferred
 * locales into an ordered list.
 */
package com.dranotix.presencesdk.util.locale

import java.util.Locale

class LocaleDelegateImpl(private val localeResourcesProvider: LocaleResourcesProvider) :
    LocaleDelegate {

    override fun loadSupportedWebLocales(locale: String): List<Locale> =
        when (locale.getWebLocale()) {
            WebLocaleType.US -> US_LOCALES
            WebLocaleType.AU -> AU_LOCALES
            WebLocaleType.NZ -> NZ_LOCALES
            WebLocaleType.UK -> UK_LOCALES
            WebLocaleType.IE -> IE_LOCALES
            WebLocaleType.MX -> MX_LOCALES
            WebLocaleType.FR -> FR_LOCALES
            // An unrecognised string yields only en-US, so the first element, which GetLocale
            // treats as the default, is en-US.
            WebLocaleType.NONE -> listOf(FALLBACK_LOCALE)
        }

    override fun loadUsersPreferredLocales(): List<Locale> {
        val preferredLanguages = mutableListOf<Locale>()
        val currentLocale = localeResourcesProvider.getDevicePreferredLocales()
        // Index order is kept, so index 0 stays the top preference.
        for (i in 0 until currentLocale.size()) {
            preferredLanguages.add(currentLocale.get(i))
        }
        return preferredLanguages
    }
}
