/*
 * Adapts the storage's deleteFile call, given the file name unchanged, to the suspending
 * FileDeleter contract.
 */
package com.dranotix.presencesdk.event_tickets

import com.dranotix.presencesdk.datastore.TmxListDataStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class TicketsTempFileDeleter(
    private val listDataStorage: TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket>
) : FileDeleter {

    override suspend fun deleteFile(fileName: String) =
        suspendCoroutine<Unit> { continuation ->
            listDataStorage.deleteFile(fileName)
            // Resumes only after deleteFile has returned, so the caller continues once that call
            // ends.
            continuation.resume(Unit)
        }
}
