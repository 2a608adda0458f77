/*
 * Watches the external images collection and, on each change, shows a warning dialog at once and
 * reports the image to analytics if it looks like a screenshot. The content observer runs on the
 * main looper, so the dialog and its alertShown flag stay on the main thread, while the media
 * lookup goes to a single-thread executor. The lookup needs the read permission, then queries the
 * changed URI for name and relative path on Q and later, or the file path before Q, matching
 * "screenshot" in any case. Nothing happens until startListeningForScreenshots is called;
 * stopListeningForScreenshots unregisters the observer.
 */
package com.dranotix.presencesdk.util

import android.annotation.SuppressLint
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi
import com.dranotix.presencesdk.permissions.ReadExternalPermissioner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ScreenshotObserver(
    private val context: AppCompatActivity,
    private val readExternalPermissioner: ReadExternalPermissioner
) {
    /**
     * Runs the checks one at a time off the main thread so media queries do not block the UI.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val contentObserver: ContentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            // The dialog appears for any image change, before and regardless of whether the later
            // check finds a screenshot.
            showScreeshotDialog()
            executor.submit(Runnable { checkIfIsAScreenshot(uri) })
        }
    }
    /**
     * Guards against stacking dialogs; only touched from the main thread in the shown code.
     */
    private var alertShown = false

    private fun checkFileData(cursor: Cursor) {
        try {
            val data = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            while (cursor.moveToNext()) {
                val path = cursor.getString(data)
                if (path.contains("screenshot", true)) {
                    sendScreenshotTakenToAnalytics()
                }
            }
        } catch (e: Exception) {
            Log.e("ScreenshotObserver", "Screenshot cannot be sent to analytics")
        }
    }

    @SuppressLint("InlinedApi")
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun checkFilePath(cursor: Cursor) {
        try {
            val relativePath = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
            val displayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val name = cursor.getString(displayName)
                val path = cursor.getString(relativePath)
                // Each matching row sends one event, e.g. a relative path of Pictures/Screenshots/
                // matches whatever the name.
                if (name.contains("screenshot", true) ||
                    path.contains("screenshot", true)) {
                    sendScreenshotTakenToAnalytics()
                }
            }
        } catch (e: Exception) {
            Log.e("ScreenshotObserver", "Screenshot cannot be sent to analytics")
        }
    }

    @SuppressLint("InlinedApi")
    internal fun checkIfIsAScreenshot(uri: Uri?) {
        if (uri == null) {
            return
        }
        // Without the permission the check ends silently; no request is launched here.
        if (!readExternalPermissioner.isReadPermissionsGranted()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryRelativeDataColumn(uri)
        } else {
            queryDataColumn(uri)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun queryRelativeDataColumn(uri: Uri) {
        val projection = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
        // A null cursor skips the check, and use closes the cursor afterwards.
        context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.use {
            checkFilePath(it)
        }
    }

    private fun queryDataColumn(uri: Uri) {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.use {
            checkFileData(it)
        }
    }

    fun startListeningForScreenshots() {
        // Passing true also delivers changes for individual item URIs under the collection.
        context.contentResolver
            .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
    }

    fun stopListeningForScreenshots() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    private fun sendScreenshotTakenToAnalytics() {
        TmxProxyAnalyticsApi.getInstance(context).screenshotTaken()
    }

    /**
     * Shows the screenshot warning dialog, at most one at a time.
     */

    internal fun showScreeshotDialog() {

        if (alertShown) {
            return
        }

        // Set before show so a change arriving while the dialog is up returns early.
        alertShown = true
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.trying_to_screenshot))
            .setMessage(context.getString(R.string.screenshot_message))
            .setPositiveButton(
                context.getString(R.string.presence_sdk_tickets_cannot_transfer_resale_button_label)
            ) { dialog, _ -> dialog.dismiss() }
            .setOnCancelListener { alertShown = false }
            .setOnDismissListener { alertShown = false }
            .create()
            .show()
    }

}
