package com.dranotix.presencesdk.datastore.file

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Common interface for file helper which will be used to carry out dedicated tasks
 * related to writing and reading file data in the SDK cache directory.
 */
internal interface FileHelper {

    /**
     * Gets file read stream for specified file
     */
    fun getFileInputStream(fileName: String): FileInputStream

    /**
     * Gets file write stream for specified file
     */
    fun getFileOutputStream(fileName: String): FileOutputStream

    /**
     * Path of the SDK cache folder inside the app's files directory.
     */
    fun getPDSKCachePath(): String

    /**
     * Copies the source contents recursively and throws IOException when a file cannot be read or
     * written.
     */
    @Throws(IOException::class)
    fun copyDirectory(sourceDirectory: File, destinationDirectory: File)
}
