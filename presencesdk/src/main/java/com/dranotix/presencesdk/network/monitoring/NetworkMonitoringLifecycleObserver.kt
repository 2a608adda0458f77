/*
 * Ties network-callback registration to a lifecycle: the callback is registered with the system
 * when the observed owner resumes and unregistered when it pauses, so updates arrive only while it
 * is resumed.
 */
package com.dranotix.presencesdk.network.monitoring

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class NetworkMonitoringLifecycleObserver(
    private val context: Context,
    private val connectivityManager: PresenceSdkConnectivityManager
) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResumed() {
        connectivityManager.registerNetworkCallback(context)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPaused() {
        connectivityManager.unRegisterNetworkCallback(context)
    }
}
