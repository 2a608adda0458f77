/*
 * Wraps a single token string in a data class for value equality.
 */
package com.dranotix.presencesdk.resale.fanwallet

data class FanWalletToken(val token: String)
