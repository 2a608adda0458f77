/*
 * Connects a shared status holder to Android's ConnectivityManager: registering lets the callback
 * update the holder, and isConnectedToNetwork reads the holder's flag.
 */
package com.dranotix.presencesdk.network.monitoring

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest

class PresenceSdkConnectivityManager(
    private val networkStatus: PresenceSdkNetworkStatus,
    private val networkCallback: PresenceSdkNetworkCallback,
    private val networkRequest: NetworkRequest
) {

    fun isConnectedToNetwork(): Boolean {
        return networkStatus.isConnected
    }

    /**
     * Each register must be matched by one unregister; the platform throws on a double register or
     * an unmatched unregister.
     */
    fun registerNetworkCallback(context: Context) {
        getConnectivityManager(context).registerNetworkCallback(networkRequest, networkCallback)
    }

    fun unRegisterNetworkCallback(context: Context) {
        getConnectivityManager(context).unregisterNetworkCallback(networkCallback)
    }

    private fun getConnectivityManager(context: Context): ConnectivityManager {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}
