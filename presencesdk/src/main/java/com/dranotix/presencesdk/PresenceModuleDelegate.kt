package com.dranotix.presencesdk

import androidx.lifecycle.LiveData
import com.dranotix.presencesdk.event_tickets.ModuleBase

interface PresenceModuleDelegate {

    /**
     * Plain holder of the event and venue ids; compared by reference, not by value.
     */
    class PresenceOrder(
        val eventId: String,
        val venueId: String)

    /**
     * The LiveData should return the custom modules for the specified event.
     */
    fun getCustomModulesLiveData(presenceOrder: PresenceOrder): LiveData<List<ModuleBase>>
}
