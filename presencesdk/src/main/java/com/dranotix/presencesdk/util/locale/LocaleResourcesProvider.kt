/*
 * Abstracts reading device locale preferences and the configured Apigee locale string.
 */
package com.dranotix.presencesdk.util.locale

import androidx.core.os.LocaleListCompat

interface LocaleResourcesProvider {
    fun getDevicePreferredLocales(): LocaleListCompat
    fun getApigeeCurrentLocale(): String
}
