/*
 * Posts to the main looper to add this observer to the process lifecycle, since that must run on
 * the main thread; registration is therefore always deferred.
 */
@file:JvmName("LifecycleObserverKt")

package com.dranotix.presencesdk.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

fun LifecycleObserver.addObserverOnMainThread() {
    Handler(Looper.getMainLooper()).post {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }
}
