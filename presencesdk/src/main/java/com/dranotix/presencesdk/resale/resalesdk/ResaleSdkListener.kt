package com.dranotix.presencesdk.resale.resalesdk

/**
 * Told by [ResaleSdkDelegate] when the fan finishes a resale in the resale SDK's screens, so the
 * tickets shown can be reloaded.
 */
interface ResaleSdkListener {
    fun done()
}
