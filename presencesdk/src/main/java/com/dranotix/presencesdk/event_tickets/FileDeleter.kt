/*
 * Declares a suspending operation that deletes a stored file by name.
 */
package com.dranotix.presencesdk.event_tickets

internal interface FileDeleter {
    suspend fun deleteFile(fileName: String)
}
