package com.dranotix.presencesdk.util.locale

/**
 * The web login locales that String.getWebLocale recognises; NONE for any other string.
 */
enum class WebLocaleType {
    US, AU, NZ, UK, IE, MX, FR, NONE
}
