/*
 * Mirrors system network events into the shared status flag, which holds the outcome of the most
 * recent available or lost event.
 */
package com.dranotix.presencesdk.network.monitoring

import android.net.ConnectivityManager
import android.net.Network

class PresenceSdkNetworkCallback(private val networkStatus: PresenceSdkNetworkStatus) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networkStatus.isConnected = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networkStatus.isConnected = false
    }
}
