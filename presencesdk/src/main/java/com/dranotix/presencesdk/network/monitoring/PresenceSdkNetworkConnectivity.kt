/*
 * Builds one status, callback and request for the whole process and shares them through a single
 * connectivity manager and its observers.
 */
package com.dranotix.presencesdk.network.monitoring

import android.content.Context
import android.net.NetworkRequest

object PresenceSdkNetworkConnectivity {
    /**
     * Starts connected, so reads before any callback report online.
     */
    private val networkStatus = PresenceSdkNetworkStatus(true)
    private val networkCallback = PresenceSdkNetworkCallback(networkStatus)
    private val networkRequest: NetworkRequest = NetworkRequest.Builder().build()
    val connectivityManager: PresenceSdkConnectivityManager = PresenceSdkConnectivityManager(
        networkStatus,
        networkCallback,
        networkRequest
    )

    fun getNetworkMonitoringLifeCycleObserver(context: Context) =
        NetworkMonitoringLifecycleObserver(context, connectivityManager)
}
