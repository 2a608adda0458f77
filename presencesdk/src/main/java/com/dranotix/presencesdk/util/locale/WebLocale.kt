/*
 * Holds the supported locale lists per region and maps an Apigee locale tag onto the region that
 * selects one.
 */
package com.dranotix.presencesdk.util.locale

import java.util.Locale

/**
 * The first entry of each list is the default GetLocale returns when nothing matches.
 */
val US_LOCALES = listOf(Locale("en", "us"), Locale("en", "ca"), Locale("fr", "ca"), Locale("es", "us"))
val AU_LOCALES = listOf(Locale("en", "au"), Locale("en", "nz"))
val NZ_LOCALES = listOf(Locale("en", "nz"), Locale("en", "au"))
val UK_LOCALES = listOf(Locale("en", "gb"))
val IE_LOCALES = listOf(Locale("en", "ie"))
val MX_LOCALES = listOf(Locale("es", "mx"), Locale("en", "mx"))
val FR_LOCALES = listOf(Locale("fr", "ca"), Locale("en", "ca"))
val FALLBACK_LOCALE = Locale("en", "us")

/**
 * Matching compares the whole string without regard to case, so "en-us" gives US while "en_US" or
 * "en-CA" give NONE.
 */
fun String.getWebLocale(): WebLocaleType =
    when {
        this.equals("en-US", ignoreCase = true) -> WebLocaleType.US
        this.equals("en-AU", ignoreCase = true) -> WebLocaleType.AU
        this.equals("en-NZ", ignoreCase = true) -> WebLocaleType.NZ
        this.equals("en-GB", ignoreCase = true) -> WebLocaleType.UK
        this.equals("en-IE", ignoreCase = true) -> WebLocaleType.IE
        this.equals("es-MX", ignoreCase = true) -> WebLocaleType.MX
        this.equals("fr-CA", ignoreCase = true) -> WebLocaleType.FR
        else -> WebLocaleType.NONE
    }
