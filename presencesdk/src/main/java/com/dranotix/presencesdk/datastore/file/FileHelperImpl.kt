/*
 * Reads, writes and copies files under a fixed presence_sdk_cache folder inside the app's internal
 * files directory. Both stream getters build that path, create the folder if needed and open the
 * named file directly under it, and the caller must close the returned stream. copyDirectory walks
 * a tree recursively through copyFileOrDirectory and copyFile, which copy bytes through a small
 * buffer.
 */
package com.dranotix.presencesdk.datastore.file

import android.content.Context

import com.dranotix.presencesdk.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Default implementation of file read write operations
 */
internal class FileHelperImpl(val context: Context) : FileHelper {

    override fun getFileInputStream(fileName: String) : FileInputStream {
        val sdkCacheDir = getPDSKCachePath()
        File(sdkCacheDir).mkdirs()
        val file = File(sdkCacheDir, fileName)
        return FileInputStream(file)
    }

    override fun getFileOutputStream(fileName: String) : FileOutputStream {
        val sdkCacheDir = getPDSKCachePath()
        File(sdkCacheDir).mkdirs()
        val file = File(sdkCacheDir, fileName)
        return FileOutputStream(file)
    }

    override fun getPDSKCachePath(): String {
        // With a files directory of /data/data/app/files, this gives
        // /data/data/app/files/presence_sdk_cache.
        return String.format("%s/%s", context.filesDir, "presence_sdk_cache")
    }

    @Throws(IOException::class)
    override fun copyDirectory(sourceDirectory: File, destinationDirectory: File) {
        if (!destinationDirectory.exists()) {
            // mkdir creates only the last level, so the destination's parent must already exist;
            // the recursion meets this because it creates each parent before its children.
            destinationDirectory.mkdir()
        }
        // list returns null when the source is not a readable directory; the destination has
        // already been created by then.
        val entries = sourceDirectory.list() ?: return
        for (f in entries) {
            Log.d("copy","copying $f")
            // skip the cache directory itself so it is not copied into itself
            if (f != "presence_sdk_cache") {
                copyFileOrDirectory(File(sourceDirectory, f), File(destinationDirectory, f))
            }
        }
    }

    @Throws(IOException::class)
    private fun copyFileOrDirectory(source: File, destination: File) {
        if (source.isDirectory) {
            copyDirectory(source, destination)
        } else {
            copyFile(source, destination)
        }
    }

    @Throws(IOException::class)
    private fun copyFile(sourceFile: File, destinationFile: File) {
        FileInputStream(sourceFile).use { `in` ->
            FileOutputStream(destinationFile).use { out ->
                val buf = ByteArray(1024)
                var length: Int
                // read returns -1 at end of stream, which ends the loop, and each write takes only
                // the bytes actually read.
                while (`in`.read(buf).also { length = it } > 0) {
                    out.write(buf, 0, length)
                }
            }
        }
    }
}
