/*
 * Produces PKCE values: a random verifier and its S256 challenge.
 */
package com.dranotix.presencesdk.util

import android.util.Base64
import java.security.MessageDigest

/**
 * Hashes the string's UTF-8 bytes with SHA-256 and encodes the 32-byte digest as unpadded URL-safe
 * Base64, giving 43 characters.
 */
internal fun String.generateCodeChallenge(): String {
    val bytes = this.toByteArray()
    val messageDigest = MessageDigest.getInstance("SHA-256")
    messageDigest.update(bytes)
    return Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
}

/**
 * PKCE code verifier: 32 random bytes, Base64url without padding (43 characters, RFC 7636).
 */
internal fun generateCodeVerifier(): String {
    val bytes = ByteArray(32)
    java.security.SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
}
