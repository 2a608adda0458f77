/*
 * Saves an event's posting items to a local file through the list data storage, using a file name
 * derived from the event id.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.datastore.TmxListDataStorage
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody

internal class FilePostingTicketsLocalRepo(
    private val listDataStorage: TmxListDataStorage<TmxPostingDetailsResponseBody.TmxPostingItem>
) : PostingLocalRepository {

    override suspend fun persistTickets(
        tickets: List<TmxPostingDetailsResponseBody.TmxPostingItem>,
        eventId: String
    ) {
        // For event id abc this gives "abc_archtics_postingdetails.ser", and an empty id gives
        // "_archtics_postingdetails.ser".
        val fileName = String.format("%s_%s%s", eventId, "archtics_postingdetails", ".ser")
        listDataStorage.storeLatestDataToLocalFile(
            tickets,
            fileName
        )
    }
}
