/*
 * Returns a random string whose length is the receiver, drawn from 62 letters and digits via
 * SecureRandom; zero or a negative receiver gives an empty string.
 */
package com.dranotix.presencesdk.util

import java.security.SecureRandom

internal fun Int.generateRandomString(): String {
    val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    val random = SecureRandom()
    return (1..this)
        .map { random.nextInt(charPool.size) }
        .map(charPool::get)
        .joinToString("")
}
