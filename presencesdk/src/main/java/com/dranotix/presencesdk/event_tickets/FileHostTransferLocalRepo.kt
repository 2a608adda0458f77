/*
 * Writes an event's host transfer detail items to a local file through the list data storage,
 * using a file name built from the event id.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.datastore.TmxListDataStorage
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody

internal class FileHostTransferLocalRepo(
    private val listDataStorage: TmxListDataStorage<TmxTransferDetailsResponseBody.TmxTransferDetailItem>
) : TransferLocalRepository {

    override suspend fun persistTickets(
        tickets: List<TmxTransferDetailsResponseBody.TmxTransferDetailItem>,
        eventId: String
    ) {
        // For event id 123 this gives "123_host_transferdetails.ser", and an empty id gives
        // "_host_transferdetails.ser".
        val fileName = String.format("%s_%s%s", eventId, "host_transferdetails", ".ser")
        listDataStorage.storeLatestDataToLocalFile(
            tickets,
            fileName
        )
    }
}
