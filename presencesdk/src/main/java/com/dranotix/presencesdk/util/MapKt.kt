/*
 * Joins entries as key=value pairs separated by '&' in iteration order, without encoding, e.g.
 * {a=1, b=2} gives "a=1&b=2"; an empty map gives an empty string.
 */
package com.dranotix.presencesdk.util

fun Map<String, String>.buildUrlPath() = buildString {
    entries.forEachIndexed { index, entry ->
        if (index > 0) {
            append('&')
        }
        append(entry.key)
        append('=')
        append(entry.value)
    }
}
