/*
 * Mutable connection flag, written by the callback and read by others.
 */
package com.dranotix.presencesdk.network.monitoring

data class PresenceSdkNetworkStatus(var isConnected: Boolean)
