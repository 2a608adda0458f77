/*
 * Moves SDK cache data once per install, keyed by an integer version kept in a private
 * SharedPreferences file named after the app package. At version 0, which is also the value when
 * the key is missing, the app's files directory is copied into the SDK cache folder and version 1
 * is stored, so later calls do nothing.
 */
package com.dranotix.presencesdk.datastore.file

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.io.IOException

internal class CacheMigrationImpl : CacheMigration {
    companion object {
        private const val PSDK_CACHE_VERSION = "psdk_cache_version"
    }

    override fun migrate(context: Context) {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)

        val currentVersion: Int = sharedPreferences.getInt(PSDK_CACHE_VERSION, 0)

        if (currentVersion == 0) {
            migrateToVersionOne(context, sharedPreferences)
        }
    }

    private fun migrateToVersionOne(context: Context, sharedPreferences: SharedPreferences) {
        val fileHelper: FileHelper = FileHelperImpl(context)
        val oldPath: String = context.getFilesDir().path
        val newPath: String = fileHelper.getPDSKCachePath()

        val source = File(oldPath)
        val destination = File(newPath)
        try {
            fileHelper.copyDirectory(source, destination)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached even after an IOException, so a failed copy is not retried.
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putInt(PSDK_CACHE_VERSION, 1)
        editor.apply()
    }

}
