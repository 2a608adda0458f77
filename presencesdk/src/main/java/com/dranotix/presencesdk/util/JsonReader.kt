/*
 * Reads a raw resource fully into a String, returning an empty string when reading fails with an
 * IOException.
 */
package com.dranotix.presencesdk.util

import android.content.Context
import androidx.annotation.RawRes
import java.io.IOException

class JsonReader internal constructor(private val context: Context) {
    fun loadJSONFromAsset(@RawRes resource: Int): String {
        return try {
            val inputStream = context.resources.openRawResource(resource)

            // use closes the reader and the underlying stream even if readText throws.
            inputStream.bufferedReader().use {
                it.readText()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            ""
        }
    }
}
